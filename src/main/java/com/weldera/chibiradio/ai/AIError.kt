package com.weldera.chibiradio.ai

/** Коды ошибок AI — UI транслирует в локализованные сообщения. */
class AIError(val kind: String, detail: String = "") : Exception(if (detail.isEmpty()) kind else "$kind: $detail") {
    /**
     * The UI turns kind into a localized message, so these strings are matched by value and
     * renaming one breaks that lookup. The exception message is the kind alone when detail is
     * empty, otherwise "kind: detail".
     */
    companion object {
        const val NO_MODEL = "no_model"            // нет модели
        const val NO_NET = "no_net"                // узел недоступен по сети
        const val NO_ADDRESS = "no_address"        // адрес узла не задан
        const val NO_CONSENT = "no_consent"        // нужно согласие на отправку в облако
        const val CLOUD_NO_KEY = "cloud_no_key"    // нет API-ключа облака
        const val CLOUD_AUTH = "cloud_auth"        // неверный ключ облака
        const val CLOUD_DOWN = "cloud_down"        // облако недоступно / ошибка сервера
        const val LOCAL_DOWN = "local_down"        // локальный узел ИИ недоступен
        const val AI_OFF = "ai_off"                // ИИ отключён
        const val LIMIT = "limit"                  // дневной лимит запросов
        const val BAD_ANSWER = "bad_answer"        // модель вернула не JSON
        const val DEVICE_TIMEOUT = "device_timeout" // on-device модель слишком долго думает
        const val DEVICE_FAIL = "device_fail"      // ошибка on-device генерации
        const val DEVICE_SEARCH_ONLY = "device_search_only" // on-device модель годится только для поиска
        const val DEVICE_NA = "device_na"          // on-device недоступен на устройстве
    }
}
