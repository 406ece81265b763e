package com.weldera.chibiradio.ui

/**
 * The screens the keypad can land on.
 */
enum class KScreen {
    /**
     * Besides MENU and PLAYER, only screens in KeypadKeys.LISTS get keys beyond menu and back.
     */
    MENU,
    STATIONS, CATALOG,
    PICK_COUNTRY, PICK_GENRE, PICK_LANGUAGE, PICK_HOME,
    FAVORITES, EDIT_STATION, RECORDS,
    ASSISTANT, SETTINGS, AI_SETTINGS, AI_LOG, ABOUT,
    PLAYER,
}
