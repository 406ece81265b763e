/*
 * Holds every user-interface string in one in-memory table keyed by string id, with one column per
 * supported language, and resolves entries at display time. A language code comes either from
 * current(context), which prefers the saved setting and otherwise narrows the device locale, or is
 * passed in directly. That code goes with a key and optional name-value pairs to t, which picks
 * the column through IDX and fills named placeholders. LANGS, IDX and the column order of every
 * array all follow the order en, uk, ru and must stay aligned when a language is added. All state
 * is read-only vals built once, on first access to the object.
 */
package com.weldera.chibiradio.ui

import android.content.Context
import java.util.Locale

/**
 * Мини-локализация UI на три языка: en | uk | ru. Строка берётся через
 * t(lang, key, args...). Язык приложения — настройка settings.language;
 * пустое значение (или нет) = как на телефоне (сужено до uk/ru/en).
 * Неизвестный язык берёт английский, неизвестный ключ возвращается как есть.
 */
object L {

    /**
     * Pairs a language code with that language's own name, in the same en, uk, ru order used by
     * IDX and by every row of the table. Nothing in this object reads LANGS, so adding an entry
     * here does not make t serve the new language. Its code also needs a slot in IDX and an extra
     * string at that position in every array. Until then, IDX lookups for the new code return null
     * and t falls back to column 0.
     */
    val LANGS: List<Pair<String, String>> = listOf(
        "en" to "English",
        "uk" to "Українська",
        "ru" to "Русский",
    )

    /** язык -> индекс в строке таблицы */
    private val IDX: Map<String, Int> = mapOf("en" to 0, "uk" to 1, "ru" to 2)

    /** ключ -> [en, uk, ru] */
    private val strings: Map<String, Array<String>> = mapOf(
        "stations" to arrayOf("Stations", "Станції", "Станции"),
        "favorites" to arrayOf("Favorites", "Обране", "Избранное"),
        "records" to arrayOf("Recordings", "Записи", "Записи"),
        "assistant" to arrayOf("Assistant", "Помічник", "Помощник"),
        "settings" to arrayOf("Settings", "Налаштування", "Настройки"),
        "search" to arrayOf("Search by station name", "Пошук за назвою станції", "Поиск по названию станции"),
        "all_genres" to arrayOf("All genres", "Усі жанри", "Все жанры"),
        "genres" to arrayOf("Genres", "Жанри", "Жанры"),
        "more_genres" to arrayOf("More…", "Ще…", "Ещё…"),
        "count" to arrayOf("{n} stations", "Станцій: {n}", "Станций: {n}"),
        "updated" to arrayOf("updated {t}", "оновлено {t}", "обновлено {t}"),
        "loading" to arrayOf("Loading the station list…", "Завантажуємо список станцій…", "Загружаем список станций…"),
        "offline_cache" to arrayOf("No connection to the station catalog. Showing the saved list from {t}.", "Немає зв'язку з каталогом станцій. Показано збережений список від {t}.", "Нет связи с каталогом станций. Показан сохранённый список от {t}."),
        "offline_empty" to arrayOf("No internet connection, so the station list could not be loaded. Pull down to try again.", "Немає з'єднання з інтернетом, тому список станцій не завантажено. Потягніть униз, щоб спробувати знову.", "Нет подключения к интернету, поэтому список станций не загружен. Потяните вниз, чтобы попробовать снова."),
        "refresh" to arrayOf("Refresh list", "Оновити список", "Обновить список"),
        "nothing" to arrayOf("Nothing found. Try another name or genre.", "Нічого не знайдено. Спробуйте іншу назву чи жанр.", "Ничего не найдено. Попробуйте другое название или жанр."),
        "kbps" to arrayOf("kbps", "кбіт/с", "кбит/с"),
        "now" to arrayOf("Now playing", "Зараз грає", "Сейчас играет"),
        "playing" to arrayOf("Playing", "Грає", "Играет"),
        "connecting" to arrayOf("Connecting…", "Підключення…", "Подключение…"),
        "paused" to arrayOf("Paused", "Пауза", "Пауза"),
        "stopped" to arrayOf("Stopped", "Зупинено", "Остановлено"),
        "st_error" to arrayOf("This station is not responding. Try again later or pick another one.", "Станція не відповідає. Спробуйте пізніше або оберіть іншу.", "Станция не отвечает. Попробуйте позже или выберите другую."),
        "play" to arrayOf("Play", "Грати", "Играть"),
        "pause" to arrayOf("Pause", "Пауза", "Пауза"),
        "stop" to arrayOf("Stop", "Стоп", "Стоп"),
        "record" to arrayOf("Record", "Запис", "Запись"),
        "stop_rec" to arrayOf("Stop recording", "Зупинити запис", "Остановить запись"),
        "rec_now" to arrayOf("Recording now", "Іде запис", "Идёт запись"),
        "rec" to arrayOf("recording", "запис", "запись"),
        "rec_personal" to arrayOf("Recordings are for personal listening only.", "Записи — лише для особистого прослуховування.", "Записи — только для личного прослушивания."),
        "rec_saved" to arrayOf("Recording saved: {f}", "Запис збережено: {f}", "Запись сохранена: {f}"),
        "reconnecting" to arrayOf("connection lost, reconnecting…", "зв'язок перервався, підключаємося знову…", "связь прервалась, подключаемся снова…"),
        "schedule" to arrayOf("Scheduled", "За розкладом", "По расписанию"),
        "add_schedule" to arrayOf("Add a scheduled recording", "Додати запис за розкладом", "Добавить запись по расписанию"),
        "files" to arrayOf("Saved recordings", "Збережені записи", "Сохранённые записи"),
        "folder" to arrayOf("Folder: Music/ChibiRadio", "Папка: Music/ChibiRadio", "Папка: Music/ChibiRadio"),
        "no_files" to arrayOf("No recordings yet. Press Record on the player.", "Записів поки немає. Натисніть «Запис» у плеєрі.", "Записей пока нет. Нажмите «Запись» в плеере."),
        "split" to arrayOf("Cut into tracks", "Нарізати на треки", "Нарезать на треки"),
        "split_done" to arrayOf("Tracks created: {n}", "Створено треків: {n}", "Создано треков: {n}"),
        "split_none" to arrayOf("This recording has no song titles.", "У цьому записі немає назв пісень.", "В этой записи нет названий песен."),
        "listen" to arrayOf("Listen", "Слухати", "Слушать"),
        "share" to arrayOf("Share", "Поділитися", "Поделиться"),
        "delete" to arrayOf("Delete", "Видалити", "Удалить"),
        "station" to arrayOf("Station", "Станція", "Станция"),
        "start_time" to arrayOf("Start", "Початок", "Начало"),
        "minutes" to arrayOf("Minutes", "Хвилин", "Минут"),
        "add" to arrayOf("Add", "Додати", "Добавить"),
        "cancel" to arrayOf("Cancel", "Скасувати", "Отмена"),
        "save" to arrayOf("Save", "Зберегти", "Сохранить"),
        "ok" to arrayOf("OK", "OK", "OK"),
        "today" to arrayOf("Today", "Сьогодні", "Сегодня"),
        "tomorrow" to arrayOf("Tomorrow", "Завтра", "Завтра"),
        "min" to arrayOf("{n} min", "{n} хв", "{n} мин"),
        "job_pending" to arrayOf("Waiting", "Очікує", "Ожидает"),
        "job_running" to arrayOf("Recording", "Записується", "Записывается"),
        "job_done" to arrayOf("Done", "Готово", "Готово"),
        "job_missed" to arrayOf("Missed", "Пропущено", "Пропущено"),
        "job_failed" to arrayOf("Failed", "Не вдалося", "Не удалось"),
        "job_no_wifi" to arrayOf("Skipped: no Wi-Fi", "Пропущено: немає Wi-Fi", "Пропущено: нет Wi-Fi"),
        "active_secs" to arrayOf("Duration", "Тривалість", "Длительность"),
        "exact_alarm" to arrayOf("To start exactly on time, allow “Alarms & reminders” for ChibiRadio.", "Щоб запис починався точно вчасно, дозвольте ChibiRadio «Будильники й нагадування».", "Чтобы запись начиналась точно вовремя, разрешите ChibiRadio «Будильники и напоминания»."),
        "allow" to arrayOf("Allow", "Дозволити", "Разрешить"),
        "sleep" to arrayOf("Sleep timer", "Таймер сну", "Таймер сна"),
        "custom" to arrayOf("Custom…", "Свій час…", "Своё время…"),
        "sleep_off" to arrayOf("Turn off timer", "Вимкнути таймер", "Выключить таймер"),
        "sleep_left" to arrayOf("Radio turns off in {t}", "Радіо вимкнеться через {t}", "Радио выключится через {t}"),
        "sleep_fade" to arrayOf("The sound fades out smoothly in the last 30 seconds.", "Останні 30 секунд звук плавно затихає.", "Последние 30 секунд звук плавно затихает."),
        "sleep_done" to arrayOf("Sleep timer turned the radio off", "Таймер сну вимкнув радіо", "Таймер сна выключил радио"),
        "fav_empty" to arrayOf("Tap the star next to a station to add it here.", "Натисніть зірочку біля станції, щоб додати її сюди.", "Нажмите звёздочку рядом со станцией, чтобы добавить её сюда."),
        "ai_local_note" to arrayOf("Works through Ollama on your computer ({h}). Nothing goes to the internet.", "Працює через Ollama на вашому комп'ютері ({h}). Нічого не йде в інтернет.", "Работает через Ollama на вашем компьютере ({h}). Ничего не уходит в интернет."),
        "ai_cloud_note" to arrayOf("Cloud mode: your requests and texts are sent to {h}.", "Хмарний режим: ваші запити й тексти надсилаються на {h}.", "Облачный режим: ваши запросы и тексты отправляются на {h}."),
        "ai_off_note" to arrayOf("The assistant is off. Turn it on in Settings.", "Помічник вимкнений. Увімкніть його в налаштуваннях.", "Помощник выключен. Включите его в настройках."),
        "ai_ph" to arrayOf("Say or type what to play", "Скажіть або напишіть, що ввімкнути", "Скажите или напишите, что включить"),
        "ai_found" to arrayOf("Found for “{q}”", "Знайдено для «{q}»", "Найдено для «{q}»"),
        "ai_none" to arrayOf("No matching stations. Try other words.", "Не знайшлося відповідних станцій. Спробуйте інші слова.", "Подходящих станций не нашлось. Попробуйте другие слова."),
        "ai_now_btn" to arrayOf("What is playing?", "Що зараз грає?", "Что сейчас играет?"),
        "ai_recs_btn" to arrayOf("Suggest stations", "Підібрати станції", "Подобрать станции"),
        "ai_now_icy" to arrayOf("Now on {s}: {t}", "Зараз на {s}: {t}", "Сейчас на {s}: {t}"),
        "ai_now_none" to arrayOf("The station does not send the song title. Recognizing songs by sound is not available.", "Станція не передає назву пісні. Розпізнавання пісні за звуком недоступне.", "Станция не передаёт название песни. Распознавание песни по звуку недоступно."),
        "ai_recs_none" to arrayOf("Add a few stations to favorites or listen a bit, then try again.", "Додайте кілька станцій в обране або трохи послухайте, потім спробуйте знову.", "Добавьте несколько станций в избранное или немного послушайте, затем попробуйте снова."),
        "ai_translate" to arrayOf("Translate", "Перекласти", "Перевести"),
        "ai_thinking" to arrayOf("Thinking…", "Думаємо…", "Думаем…"),
        "ai_text_ph" to arrayOf("Text to translate", "Текст для перекладу", "Текст для перевода"),
        "ai_err_local_down" to arrayOf("The assistant does not answer (Ollama at {u}). Check that the computer is on and Ollama is open for the home network, or switch to Cloud mode in Settings.", "Помічник не відповідає (Ollama за адресою {u}). Перевірте, що комп'ютер увімкнено й Ollama доступна в домашній мережі, або увімкніть режим «Хмара» в налаштуваннях.", "Помощник не отвечает (Ollama по адресу {u}). Проверьте, что компьютер включён и Ollama доступна в домашней сети, или включите режим «Облако» в настройках."),
        "ai_err_no_address" to arrayOf("Enter the Ollama address of your computer in Settings → AI assistant.", "Введіть адресу Ollama вашого комп'ютера в Налаштування → ШІ-помічник.", "Введите адрес Ollama вашего компьютера в Настройки → ИИ-помощник."),
        "ai_err_no_model" to arrayOf("Choose a model for the assistant in Settings.", "Оберіть модель для помічника в налаштуваннях.", "Выберите модель для помощника в настройках."),
        "ai_err_cloud_no_key" to arrayOf("Enter the cloud service key in Settings.", "Введіть ключ хмарного сервісу в налаштуваннях.", "Введите ключ облачного сервиса в настройках."),
        "ai_err_cloud_auth" to arrayOf("The cloud service did not accept the key.", "Хмарний сервіс не прийняв ключ.", "Облачный сервис не принял ключ."),
        "ai_err_cloud_down" to arrayOf("The cloud service does not answer. Try again later.", "Хмарний сервіс не відповідає. Спробуйте пізніше.", "Облачный сервис не отвечает. Попробуйте позже."),
        "ai_err_bad_answer" to arrayOf("The assistant gave an unclear answer. Try again or choose another model.", "Помічник відповів незрозуміло. Спробуйте ще раз або оберіть іншу модель.", "Помощник ответил непонятно. Попробуйте ещё раз или выберите другую модель."),
        "ai_err_ai_off" to arrayOf("The assistant is off. Turn it on in Settings.", "Помічник вимкнений. Увімкніть його в налаштуваннях.", "Помощник выключен. Включите его в настройках."),
        "ai_err_error" to arrayOf("Something went wrong. Try again.", "Щось пішло не так. Спробуйте ще раз.", "Что-то пошло не так. Попробуйте ещё раз."),
        "ai_settings" to arrayOf("AI assistant", "ШІ-помічник", "ИИ-помощник"),
        "mode_local" to arrayOf("Ollama on my computer", "Ollama на моєму комп'ютері", "Ollama на моём компьютере"),
        "mode_cloud" to arrayOf("Cloud", "Хмара", "Облако"),
        "mode_off" to arrayOf("Off", "Вимкнено", "Выключен"),
        "ollama_addr" to arrayOf("Ollama address in your home network", "Адреса Ollama у домашній мережі", "Адрес Ollama в домашней сети"),
        "extra_addr" to arrayOf("Another server (optional)", "Ще один сервер (необов'язково)", "Ещё один сервер (необязательно)"),
        "model" to arrayOf("Model", "Модель", "Модель"),
        "load_models" to arrayOf("Load list", "Завантажити список", "Загрузить список"),
        "models_found" to arrayOf("Models found: {n}", "Знайдено моделей: {n}", "Найдено моделей: {n}"),
        "service" to arrayOf("Service", "Сервіс", "Сервис"),
        "other_service" to arrayOf("Other (OpenAI-compatible)", "Інший (сумісний з OpenAI)", "Другой (совместимый с OpenAI)"),
        "address" to arrayOf("Address", "Адреса", "Адрес"),
        "key" to arrayOf("Key", "Ключ", "Ключ"),
        "key_saved" to arrayOf("Saved in Android Keystore (encrypted). Enter a new one to replace.", "Збережено в Android Keystore (зашифровано). Введіть новий, щоб замінити.", "Сохранён в Android Keystore (зашифрован). Введите новый, чтобы заменить."),
        "save_key" to arrayOf("Save key", "Зберегти ключ", "Сохранить ключ"),
        "delete_key" to arrayOf("Delete key", "Видалити ключ", "Удалить ключ"),
        "speech" to arrayOf("Voice: recognized on this phone when possible", "Голос: розпізнається на цьому телефоні, коли можливо", "Голос: распознаётся на этом телефоне, когда возможно"),
        "language" to arrayOf("Language", "Мова", "Язык"),
        "general" to arrayOf("General", "Загальні", "Общие"),
        "bg_play" to arrayOf("Keeps playing when the screen is off (always on)", "Грає, коли екран вимкнено (завжди)", "Играет при выключенном экране (всегда)"),
        "autoplay" to arrayOf("Play the last station on start", "Вмикати останню станцію під час запуску", "Включать последнюю станцию при запуске"),
        "wifi_rec" to arrayOf("Scheduled recordings only on Wi-Fi", "Запис за розкладом лише через Wi-Fi", "Запись по расписанию только по Wi-Fi"),
        "logos" to arrayOf("Show station logos", "Показувати логотипи станцій", "Показывать логотипы станций"),
        "set_visualizer" to arrayOf("Show a music visualizer under the player (bars moving with the sound)", "Показувати візуалізацію музики під плеєром (смужки рухаються в такт звуку)", "Показывать визуализацию музыки под плеером (полоски двигаются в такт звука)"),
        "riskchek_banner" to arrayOf("RiskChek — check a person or company before a deal", "RiskChek — перевірте контрагента перед угодою", "RiskChek — проверь контрагента перед сделкой"),
        "riskchek_short" to arrayOf("RiskChek: check before a deal", "RiskChek: перевірка контрагента", "RiskChek: проверка контрагента"),
        "riskchek_hide" to arrayOf("Hide", "Сховати", "Скрыть"),
        "riskchek_hide_hint" to arrayOf("Hide this banner for 14 days", "Сховати цей банер на 14 днів", "Скрыть этот баннер на 14 дней"),
        "riskchek_setting" to arrayOf("Show the RiskChek banner", "Показувати банер RiskChek", "Показывать баннер RiskChek"),
        "riskchek_no_browser" to arrayOf("No browser to open verify.example", "Немає браузера, щоб відкрити verify.example", "Нет браузера, чтобы открыть verify.example"),
        "upd_section" to arrayOf("Updates", "Оновлення", "Обновления"),
        "upd_check" to arrayOf("Check for updates", "Перевірити оновлення", "Проверить обновления"),
        "upd_checking" to arrayOf("Checking…", "Перевіряємо…", "Проверяем…"),
        "upd_latest" to arrayOf("You have the latest version ({v}).", "У вас остання версія ({v}).", "У вас последняя версия ({v})."),
        "upd_available" to arrayOf("Update available: ChibiRadio {v}", "Є оновлення: ChibiRadio {v}", "Есть обновление: ChibiRadio {v}"),
        "upd_chip" to arrayOf("Update available", "Є оновлення", "Есть обновление"),
        "upd_whats_new" to arrayOf("What's new", "Що нового", "Что нового"),
        "upd_install" to arrayOf("Download and update", "Завантажити й оновити", "Скачать и обновить"),
        "upd_downloading" to arrayOf("Downloading… {p}%", "Завантаження… {p}%", "Загрузка… {p}%"),
        "upd_err_check" to arrayOf("Could not check for updates. Try again later.", "Не вдалося перевірити оновлення. Спробуйте пізніше.", "Не удалось проверить обновления. Попробуйте позже."),
        "upd_err_download" to arrayOf("Could not download the update. Try again later.", "Не вдалося завантажити оновлення. Спробуйте пізніше.", "Не удалось скачать обновление. Попробуйте позже."),
        "upd_err_hash" to arrayOf("The downloaded file did not pass the check (SHA-256 does not match). It was deleted.", "Завантажений файл не пройшов перевірку (SHA-256 не збігається). Його видалено.", "Скачанный файл не прошёл проверку (SHA-256 не совпал). Он удалён."),
        "upd_err_sign" to arrayOf("The downloaded app is signed by someone else. It was deleted, nothing was installed.", "Завантажений застосунок підписано чужим ключем. Його видалено, нічого не встановлено.", "Скачанное приложение подписано чужим ключом. Оно удалено, ничего не установлено."),
        "upd_offline" to arrayOf("No internet connection.", "Немає з'єднання з інтернетом.", "Нет подключения к интернету."),
        "upd_need_permission" to arrayOf("Allow ChibiRadio to install apps in the screen that opened, then tap “Download and update” again.", "Дозвольте ChibiRadio встановлювати застосунки на екрані, що відкрився, і натисніть «Завантажити й оновити» ще раз.", "Разрешите ChibiRadio устанавливать приложения на открывшемся экране и нажмите «Скачать и обновить» ещё раз."),
        "upd_installing" to arrayOf("Checked. The system installer is open.", "Перевірено. Відкрито системне встановлення.", "Проверено. Открыто системное окно установки."),
        "upd_play_note" to arrayOf("Updates of this version come from Google Play.", "Оновлення цієї версії приходять із Google Play.", "Обновления этой версии приходят из Google Play."),
        "now_playing" to arrayOf("Now playing: {title}", "Зараз грає: {title}", "Сейчас играет: {title}"),
        "rec_folder" to arrayOf("Folder for recordings", "Папка для записів", "Папка для записей"),
        "clear_history" to arrayOf("Clear listening history", "Очистити історію прослуховування", "Очистить историю прослушивания"),
        "history_cleared" to arrayOf("Listening history cleared.", "Історію прослуховування очищено.", "История прослушивания очищена."),
        "privacy" to arrayOf("No ad networks, no tracking. ChibiRadio connects only to the station catalog, the stations you play and the AI service you choose. Once a day ChibiRadio asks studio.example (our site) for the pictures of our projects at the bottom and, in the build from our site, whether there is a new version; nothing about you is sent. Without an answer the built-in RiskChek picture is shown.", "Без рекламних мереж і стеження. ChibiRadio з'єднується лише з каталогом станцій, станціями, які ви слухаєте, і обраним ШІ-сервісом. Раз на добу ChibiRadio запитує в studio.example (наш сайт) картинки наших проєктів унизу, а у версії з нашого сайту — чи є нова версія; нічого про вас не передається. Без відповіді показується вбудована картинка RiskChek.", "Без рекламных сетей и слежки. ChibiRadio обращается только к каталогу станций, станциям, которые вы слушаете, и выбранному ИИ-сервису. Раз в сутки ChibiRadio спрашивает у studio.example (наш сайт) картинки наших проектов внизу, а в версии с нашего сайта — есть ли новая версия; ничего о вас не передаётся. Без ответа показывается встроенная картинка RiskChek."),
        "about" to arrayOf("About", "Про програму", "О программе"),
        "version" to arrayOf("Version {v} (Android)", "Версія {v} (Android)", "Версия {v} (Android)"),
        "about_text" to arrayOf("Ukrainian internet radio: no ads, no tracking.", "Українське інтернет-радіо: без реклами й стеження.", "Украинское интернет-радио: без рекламы и слежки."),
        "about_catalog" to arrayOf("The station catalog comes from radio-browser.info, an open community directory of internet radio.", "Каталог станцій береться з radio-browser.info — відкритого довідника інтернет-радіо.", "Каталог станций берётся из radio-browser.info — открытого справочника интернет-радио."),
        "about_lic" to arrayOf("ChibiRadio: MIT license. Playback: AndroidX Media3 (Apache 2.0).", "ChibiRadio: ліцензія MIT. Відтворення: AndroidX Media3 (Apache 2.0).", "ChibiRadio: лицензия MIT. Воспроизведение: AndroidX Media3 (Apache 2.0)."),
        "dead" to arrayOf("{s} does not answer. Similar: {o}", "{s} не відповідає. Схожа: {o}", "{s} не отвечает. Похожая: {o}"),
        "dead_play" to arrayOf("Play", "Увімкнути", "Включить"),
        "mb" to arrayOf("MB", "МБ", "МБ"),
        "kb" to arrayOf("KB", "КБ", "КБ"),
        "notif_perm" to arrayOf("Allow notifications to control the radio from the lock screen.", "Дозвольте сповіщення, щоб керувати радіо з екрана блокування.", "Разрешите уведомления, чтобы управлять радио с экрана блокировки."),
        "tags_tip" to arrayOf("Tags from the catalog: {t}", "Мітки з каталогу: {t}", "Метки из каталога: {t}"),
        "catalog" to arrayOf("Catalog", "Каталог", "Каталог"),
        "cat_name" to arrayOf("Station name", "Назва станції", "Название станции"),
        "cat_country" to arrayOf("Country", "Країна", "Страна"),
        "cat_genre" to arrayOf("Genre", "Жанр", "Жанр"),
        "cat_language" to arrayOf("Language", "Мова", "Язык"),
        "cat_any" to arrayOf("Any", "Будь-яка", "Любая"),
        "cat_reset" to arrayOf("Reset", "Скинути", "Сбросить"),
        "cat_search" to arrayOf("Search", "Шукати", "Искать"),
        "cat_more" to arrayOf("More stations", "Ще станції", "Ещё станции"),
        "cat_hint" to arrayOf("Type a name or choose a country, genre or language. The whole world catalog is searched.", "Введіть назву або оберіть країну, жанр чи мову. Пошук іде по всьому світовому каталогу.", "Введите название или выберите страну, жанр или язык. Поиск идёт по всему мировому каталогу."),
        "cat_loading" to arrayOf("Searching…", "Шукаємо…", "Ищем…"),
        "cat_empty" to arrayOf("Nothing found. Try fewer filters.", "Нічого не знайдено. Спробуйте менше фільтрів.", "Ничего не найдено. Попробуйте меньше фильтров."),
        "cat_offline" to arrayOf("No connection to the catalog. Favorites and the saved list still work.", "Немає зв'язку з каталогом. Обране та збережений список працюють.", "Нет связи с каталогом. Избранное и сохранённый список работают."),
        "cat_found" to arrayOf("Found: {n}", "Знайдено: {n}", "Найдено: {n}"),
        "cat_n" to arrayOf("{n} stations", "станцій: {n}", "станций: {n}"),
        "home_country" to arrayOf("My country (Stations tab)", "Моя країна (вкладка «Станції»)", "Моя страна (вкладка «Станции»)"),
        "theme_mode" to arrayOf("Theme", "Тема", "Тема"),
        "theme_system" to arrayOf("As in the system", "Як у системі", "Как в системе"),
        "theme_light" to arrayOf("Light", "Світла", "Светлая"),
        "theme_dark" to arrayOf("Dark", "Темна", "Тёмная"),
        "festive_setting" to arrayOf("Holiday themes", "Святкові теми", "Праздничные темы"),
        "festive_preview" to arrayOf("Debug preview: New Year theme until restart", "Налагоджувальний перегляд: новорічна тема до перезапуску", "Отладочный показ: новогодняя тема до перезапуска"),
        "https_only" to arrayOf("Catalog: only HTTPS streams", "Каталог: лише HTTPS-потоки", "Каталог: только HTTPS-потоки"),
        "fav_catalog" to arrayOf("Favorite stations", "Обрані станції", "Избранные станции"),
        "fav_add" to arrayOf("Add to favorites", "Додати в обране", "Добавить в избранное"),
        "fav_remove" to arrayOf("Remove from favorites", "Прибрати з обраного", "Убрать из избранного"),
        "my_stations" to arrayOf("My stations", "Мої станції", "Мои станции"),
        "my_add" to arrayOf("Add a station by URL", "Додати станцію за адресою", "Добавить станцию по адресу"),
        "my_edit" to arrayOf("Edit station", "Змінити станцію", "Изменить станцию"),
        "my_edit_hint" to arrayOf("OK: play · in the player: edit", "OK: грати · у плеєрі: змінити", "OK: играть · в плеере: изменить"),
        "my_empty" to arrayOf("No own stations yet. Add one by its stream address.", "Своїх станцій поки немає. Додайте за адресою потоку.", "Своих станций пока нет. Добавьте по адресу потока."),
        "my_url" to arrayOf("Stream address (URL)", "Адреса потоку (URL)", "Адрес потока (URL)"),
        "my_paste" to arrayOf("Paste from clipboard", "Вставити з буфера", "Вставить из буфера"),
        "my_name" to arrayOf("Name", "Назва", "Название"),
        "my_tags" to arrayOf("Genre / tags (optional)", "Жанр / теги (необов'язково)", "Жанр / теги (необязательно)"),
        "my_logo" to arrayOf("Logo URL (optional, only from the station's site)", "Логотип URL (необов'язково, лише з сайту станції)", "Логотип URL (необязательно, только с сайта станции)"),
        "my_check" to arrayOf("Check", "Перевірити", "Проверить"),
        "my_checking" to arrayOf("Checking…", "Перевіряємо…", "Проверяем…"),
        "my_ok" to arrayOf("Plays", "Грає", "Играет"),
        "my_fail" to arrayOf("Could not check (you can still save it)", "Не вдалося перевірити (але зберегти можна)", "Не удалось проверить (но сохранить можно)"),
        "my_bad_url" to arrayOf("Only http:// or https:// addresses with a host are accepted.", "Приймаються лише адреси http:// або https:// з хостом.", "Принимаются только адреса http:// или https:// с хостом."),
        "my_save" to arrayOf("Save", "Зберегти", "Сохранить"),
        "my_saved" to arrayOf("Station saved", "Станцію збережено", "Станция сохранена"),
        "my_delete_confirm" to arrayOf("Press again to delete", "Натисніть ще раз, щоб видалити", "Нажмите ещё раз, чтобы удалить"),
        "my_direct" to arrayOf("Own stations connect directly to the address you entered.", "Свої станції підключаються напряму до адреси, яку ви вказали.", "Свои станции подключаются напрямую к адресу, который вы указали."),
        "kp_menu" to arrayOf("Menu", "Меню", "Меню"),
        "kp_select" to arrayOf("Select", "Вибір", "Выбор"),
        "kp_back" to arrayOf("Back", "Назад", "Назад"),
        "kp_filter" to arrayOf("Filter (or digit keys: first letter)", "Фільтр (або цифри: перша літера)", "Фильтр (или цифры: первая буква)"),
        "kp_country" to arrayOf("Choose a country", "Оберіть країну", "Выберите страну"),
        "kp_home" to arrayOf("My country", "Моя країна", "Моя страна"),
        "kp_language" to arrayOf("Choose a language", "Оберіть мову", "Выберите язык"),
        "kp_genre" to arrayOf("Choose a genre", "Оберіть жанр", "Выберите жанр"),
        "kp_player_keys" to arrayOf("5/OK pause · 4/6 previous/next · * # volume · 0 sleep timer", "5/OK пауза · 4/6 попередня/наступна · * # гучність · 0 таймер сну", "5/OK пауза · 4/6 предыдущая/следующая · * # громкость · 0 таймер сна"),
        "ui_profile" to arrayOf("Interface", "Інтерфейс", "Интерфейс"),
        "ui_auto" to arrayOf("Auto", "Авто", "Авто"),
        "ui_phone" to arrayOf("Phone (touch)", "Телефон (дотик)", "Телефон (касания)"),
        "ui_keypad" to arrayOf("Keys (keypad phone)", "Кнопки (кнопковий телефон)", "Кнопки (кнопочный телефон)"),
        "on" to arrayOf("on", "увімк.", "вкл."),
        "off" to arrayOf("off", "вимк.", "выкл."),
        "battery_opt" to arrayOf("Background play: battery exception", "Фонова гра: виняток з економії батареї", "Фоновая игра: исключение из экономии батареи"),
        "battery_none" to arrayOf("This phone has no such settings screen.", "На цьому телефоні немає такого екрана налаштувань.", "На этом телефоне нет такого экрана настроек."),
        "ai_find" to arrayOf("Find stations", "Знайти станції", "Найти станции"),
        "ai_no_ai" to arrayOf("Without AI", "Без ШІ", "Без ИИ"),
        "ai_fallback" to arrayOf("{e} Showing results without AI.", "{e} Показано результати без ШІ.", "{e} Показаны результаты без ИИ."),
        "ai_found_noai" to arrayOf("Found without AI for “{q}”:", "Знайдено без ШІ за «{q}»:", "Найдено без ИИ по «{q}»:"),
        "ai_mode" to arrayOf("Where the AI works", "Де працює ШІ", "Где работает ИИ"),
        "mode_device" to arrayOf("On the phone", "На телефоні", "На телефоне"),
        "dev_na_keypad" to arrayOf("Not available on keypad phones: too little memory.", "Недоступно на кнопкових телефонах: замало пам'яті.", "Недоступно на кнопочных телефонах: мало памяти."),
        "dev_na_no_arm64" to arrayOf("Needs a 64-bit ARM phone.", "Потрібен 64-бітний телефон ARM.", "Нужен 64-битный телефон ARM."),
        "dev_na_no_dotprod" to arrayOf("The processor is too old for the model (no dot product, ARMv8.2).", "Процесор застарий для моделі (немає dot product, ARMv8.2).", "Процессор слишком старый для модели (нет dot product, ARMv8.2)."),
        "dev_na_low_ram" to arrayOf("Needs at least 4 GB of RAM.", "Потрібно щонайменше 4 ГБ оперативної пам'яті.", "Нужно не меньше 4 ГБ оперативной памяти."),
        "dev_na_no_lib" to arrayOf("This build has no on-phone AI engine.", "У цій збірці немає рушія ШІ на телефоні.", "В этой сборке нет движка ИИ на телефоне."),
        "dev_na_no_space" to arrayOf("Needs 1.5 GB of free space.", "Потрібно 1,5 ГБ вільного місця.", "Нужно 1,5 ГБ свободного места."),
        "dev_model" to arrayOf("Model: {m}", "Модель: {m}", "Модель: {m}"),
        "dev_model_sub" to arrayOf("{s} MB · {l} · free space {f} MB", "{s} МБ · {l} · вільно {f} МБ", "{s} МБ · {l} · свободно {f} МБ"),
        "dev_installed" to arrayOf("Downloaded. Requests stay on the phone.", "Завантажено. Запити лишаються на телефоні.", "Загружено. Запросы остаются на телефоне."),
        "dev_not_installed" to arrayOf("Not downloaded yet.", "Ще не завантажено.", "Ещё не загружено."),
        "dev_download" to arrayOf("Download", "Завантажити", "Скачать"),
        "dev_cancel" to arrayOf("Cancel", "Скасувати", "Отмена"),
        "dev_delete" to arrayOf("Delete", "Видалити", "Удалить"),
        "dev_check" to arrayOf("Check", "Перевірити", "Проверить"),
        "dev_mobile" to arrayOf("Allow download over mobile data", "Дозволити завантаження через мобільний інтернет", "Разрешить загрузку через мобильный интернет"),
        "dev_wait_wifi" to arrayOf("Waiting for Wi-Fi…", "Чекаю на Wi-Fi…", "Жду Wi-Fi…"),
        "dev_progress" to arrayOf("Downloading: {d} of {t} MB", "Завантаження: {d} з {t} МБ", "Загрузка: {d} из {t} МБ"),
        "dev_err_checksum" to arrayOf("The file is damaged (checksum). It was deleted, try again.", "Файл пошкоджений (контрольна сума). Його видалено, спробуйте ще раз.", "Файл повреждён (контрольная сумма). Он удалён, попробуйте ещё раз."),
        "dev_err_other" to arrayOf("Download failed ({e}). Try again.", "Завантаження не вдалося ({e}). Спробуйте ще раз.", "Загрузка не удалась ({e}). Попробуйте ещё раз."),
        "dev_check_ok" to arrayOf("Works: {s} s, {v} tokens/s. Understood: {w}", "Працює: {s} с, {v} токенів/с. Зрозумів: {w}", "Работает: {s} с, {v} токенов/с. Понял: {w}"),
        "ai_device_note" to arrayOf("The assistant works on the phone: the request does not leave it, only the station search goes to radio-browser.info.", "Помічник працює на телефоні: запит не виходить назовні, лише пошук станцій іде на radio-browser.info.", "Помощник работает на телефоне: запрос не уходит наружу, только поиск станций идёт на radio-browser.info."),
        "priv_device" to arrayOf("📱 On the phone: the request stays on the device.", "📱 На телефоні: запит лишається на пристрої.", "📱 На телефоне: запрос остаётся на устройстве."),
        "ai_err_device_na" to arrayOf("The AI on the phone is not available on this device.", "ШІ на телефоні недоступний на цьому пристрої.", "ИИ на телефоне недоступен на этом устройстве."),
        "ai_err_device_fail" to arrayOf("The model on the phone did not start. Delete it and download again.", "Модель на телефоні не запустилася. Видаліть її та завантажте знову.", "Модель на телефоне не запустилась. Удалите её и скачайте заново."),
        "ai_err_device_search_only" to arrayOf("The AI on the phone only helps with station search. For this, use your own server.", "ШІ на телефоні допомагає лише з пошуком станцій. Для цього використовуйте свій сервер.", "ИИ на телефоне помогает только с поиском станций. Для этого используйте свой сервер."),
        "ai_err_device_timeout" to arrayOf("The model on the phone did not answer in 20 seconds.", "Модель на телефоні не відповіла за 20 секунд.", "Модель на телефоне не ответила за 20 секунд."),
        "mode_server" to arrayOf("My own server (home network)", "Свій сервер (домашня мережа)", "Свой сервер (домашняя сеть)"),
        "server_kind" to arrayOf("Server type", "Тип сервера", "Тип сервера"),
        "server_openai" to arrayOf("OpenAI-compatible (llama.cpp, LM Studio, vLLM)", "OpenAI-сумісний (llama.cpp, LM Studio, vLLM)", "OpenAI-совместимый (llama.cpp, LM Studio, vLLM)"),
        "not_chosen" to arrayOf("Not chosen", "Не обрано", "Не выбран"),
        "priv_phone" to arrayOf("Stays on the phone: the AI is off, search works without it.", "Лишається на телефоні: ШІ вимкнений, пошук працює без нього.", "Остаётся на телефоне: ИИ выключен, поиск работает без него."),
        "priv_server" to arrayOf("Own server {h}: requests stay in your network.", "Свій сервер {h}: запити лишаються у вашій мережі.", "Свой сервер {h}: запросы остаются в вашей сети."),
        "priv_cloud" to arrayOf("Data leaves the phone: request text goes to {h}.", "Дані йдуть назовні: текст запиту надсилається на {h}.", "Данные уходят наружу: текст запроса отправляется на {h}."),
        "priv_cloud_off" to arrayOf("Cloud is chosen but not allowed yet: nothing is sent. Search works without AI.", "Хмару обрано, але ще не дозволено: нічого не надсилається. Пошук працює без ШІ.", "Облако выбрано, но ещё не разрешено: ничего не отправляется. Поиск работает без ИИ."),
        "consent_switch" to arrayOf("Allow sending requests to the cloud", "Дозволити надсилати запити в хмару", "Разрешить отправлять запросы в облако"),
        "consent_title" to arrayOf("What goes to the cloud", "Що йде в хмару", "Что уходит в облако"),
        "consent_text" to arrayOf("Only the words you type in the assistant and a short instruction are sent to {h}, with your key in the request header. Not sent: favorites, history, recordings, own station addresses, location, phone IDs. The song title (“what is playing”) is sent only when you press its button. The service's own rules apply to the data.", "На {h} надсилаються лише слова, які ви вводите в помічнику, і коротка інструкція; ваш ключ — у заголовку запиту. Не надсилаються: обране, історія, записи, адреси своїх станцій, місцезнаходження, ідентифікатори телефону. Назва пісні («що грає») — лише після натискання кнопки. До даних застосовуються правила самого сервісу.", "На {h} отправляются только слова, которые вы вводите в помощнике, и короткая инструкция; ваш ключ — в заголовке запроса. Не отправляются: избранное, история, записи, адреса своих станций, местоположение, идентификаторы телефона. Название песни («что играет») — только по нажатию кнопки. К данным применяются правила самого сервиса."),
        "consent_tick" to arrayOf("I agree that my request text is sent to this service", "Я згоден, що текст запиту надсилається цьому сервісу", "Я согласен, что текст запроса отправляется этому сервису"),
        "consent_on" to arrayOf("Allow", "Дозволити", "Разрешить"),
        "cloud_limit" to arrayOf("Cloud requests per day (limit)", "Запитів у хмару на день (ліміт)", "Запросов в облако в день (лимит)"),
        "cloud_today" to arrayOf("Today: {n} of {m}", "Сьогодні: {n} з {m}", "Сегодня: {n} из {m}"),
        "preview_btn" to arrayOf("Preview: what will be sent", "Попередній перегляд: що буде надіслано", "Предпросмотр: что будет отправлено"),
        "preview_title" to arrayOf("What will be sent", "Що буде надіслано", "Что будет отправлено"),
        "preview_intro" to arrayOf("This exact request goes to the cloud service (the key is hidden here):", "Саме цей запит піде до хмарного сервісу (ключ тут приховано):", "Именно этот запрос уйдёт в облачный сервис (ключ здесь скрыт):"),
        "preview_not_sent" to arrayOf("Favorites, history, recordings and own stations are not sent.", "Обране, історія, записи та свої станції не надсилаються.", "Избранное, история, записи и свои станции не отправляются."),
        "preview_send" to arrayOf("Send", "Надіслати", "Отправить"),
        "preview_send_local" to arrayOf("Send to my server", "Надіслати на свій сервер", "Отправить на свой сервер"),
        "keep_editing" to arrayOf("Keep editing", "Редагувати далі", "Продолжить правку"),
        "close" to arrayOf("Close", "Закрити", "Закрыть"),
        "test_conn" to arrayOf("Check the connection", "Перевірити зв'язок", "Проверить связь"),
        "ai_log" to arrayOf("AI request log", "Журнал запитів до ШІ", "Журнал запросов к ИИ"),
        "ai_log_sub" to arrayOf("Time, provider, sizes. Stays on the phone.", "Час, провайдер, розміри. Лишається на телефоні.", "Время, провайдер, размеры. Остаётся на телефоне."),
        "ai_log_text" to arrayOf("Keep request texts in the log", "Зберігати тексти запитів у журналі", "Сохранять тексты запросов в журнале"),
        "ai_log_note" to arrayOf("Cloud requests today: {n} of {m}.", "Запитів у хмару сьогодні: {n} з {m}.", "Запросов в облако сегодня: {n} из {m}."),
        "ai_log_clear" to arrayOf("Clear the log", "Очистити журнал", "Очистить журнал"),
        "ai_log_empty" to arrayOf("No AI requests yet.", "Запитів до ШІ ще не було.", "Запросов к ИИ ещё не было."),
        "ai_log_sizes" to arrayOf("sent {q} chars · got {r} chars", "надіслано {q} симв. · отримано {r} симв.", "отправлено {q} симв. · получено {r} симв."),
        "ai_ok" to arrayOf("OK", "OK", "OK"),
        "ai_err" to arrayOf("Error", "Помилка", "Ошибка"),
        "ai_min_data" to arrayOf("The AI only turns your words into a short search wish. It cannot add stations, change settings or open addresses.", "ШІ лише перетворює ваші слова на коротке побажання для пошуку. Він не може додавати станції, змінювати налаштування чи відкривати адреси.", "ИИ только превращает ваши слова в короткое пожелание для поиска. Он не может добавлять станции, менять настройки или открывать адреса."),
        "ai_err_no_consent" to arrayOf("The cloud is not allowed yet (no consent tick).", "Хмару ще не дозволено (немає галочки згоди).", "Облако ещё не разрешено (нет галочки согласия)."),
        "ai_err_limit" to arrayOf("The daily limit of cloud requests is reached.", "Денний ліміт запитів у хмару вичерпано.", "Дневной лимит запросов в облако исчерпан."),
        "ai_err_no_net" to arrayOf("No internet connection.", "Немає з'єднання з інтернетом.", "Нет подключения к интернету."),
        "genre_pop" to arrayOf("Pop", "Поп", "Поп"),
        "genre_rock" to arrayOf("Rock", "Рок", "Рок"),
        "genre_dance" to arrayOf("Dance / Electronic", "Танцювальна / Електронна", "Танцевальная / Электронная"),
        "genre_hiphop" to arrayOf("Hip-hop", "Хіп-хоп", "Хип-хоп"),
        "genre_jazz" to arrayOf("Jazz", "Джаз", "Джаз"),
        "genre_classical" to arrayOf("Classical", "Класика", "Классика"),
        "genre_chanson" to arrayOf("Chanson", "Шансон", "Шансон"),
        "genre_retro" to arrayOf("Retro / Hits of the 80s-90s", "Ретро / Хіти 80-90-х", "Ретро / Хиты 80-90-х"),
        "genre_news" to arrayOf("News / Talk", "Новини / Розмовні", "Новости / Разговорные"),
        "genre_kids" to arrayOf("Kids", "Дитячі", "Детские"),
        "genre_christian" to arrayOf("Christian / Spiritual", "Християнські / Духовні", "Христианские / Духовные"),
        "genre_folk" to arrayOf("Folk", "Народна / Фолк", "Народная / Фолк"),
        "genre_metal" to arrayOf("Metal", "Метал", "Метал"),
        "genre_lounge" to arrayOf("Lounge / Chillout", "Лаунж / Чилаут", "Лаунж / Чилаут"),
        "genre_other" to arrayOf("Other", "Інше", "Другое"),
    )

    /** Строка по ключу на нужном языке; {имя} заменяется значением пары с этим именем. */
    fun t(lang: String, key: String, vararg kv: Pair<String, Any>): String {
        // Resolves the template in two null-safe steps. If the key is absent, the elvis returns
        // the key text itself. If the key is present but the language code is not one of the three
        // exact, case-sensitive IDX entries ("EN", "uk-UA" or "de", for example), index 0 is used.
        // For example, t("uk", "count") finds column 1 and yields "Станцій: {n}", while t("de",
        // "count") yields "{n} stations". Array.get throws if a row were ever shorter than the
        // index, so every row must keep all three columns.
        var s = strings[key]?.get(IDX[lang] ?: 0) ?: key
        // Applies the pairs one by one in argument order, replacing the whole template each time.
        // Text inserted by an earlier pair is therefore searched again by later pairs. Pairs whose
        // name has no matching placeholder change nothing, and placeholders without a matching
        // pair stay in the result literally. For example, t("en", "min") with no pairs returns
        // "{n} min" unchanged.
        for ((name, value) in kv) {
            // Replaces every occurrence of the exact token, braces included, with the value's
            // toString(). t("en", "min", "n" to 5) gives "5 min". t("en", "dev_progress", "d" to
            // 12, "t" to 40) gives "Downloading: 12 of 40 MB". Numbers are not formatted for the
            // chosen language: a Double such as 1.5 is always inserted as "1.5", so callers that
            // need a local decimal separator must pass an already formatted String.
            s = s.replace("{$name}", value.toString())
        }
        // The result is never null and never throws for unknown keys or languages. Because of
        // that, a missing entry surfaces on screen as its raw key rather than as an error.
        return s
    }

    /**
     * Reports whether the key exists in the table. This is the only way to tell a missing entry
     * apart, because t returns the key text itself for unknown keys and never signals the miss.
     */
    fun has(key: String): Boolean = strings.containsKey(key)

    /**
     * Returns the key set of the table. Because mapOf with several pairs builds an
     * insertion-ordered map, iteration follows the order in which entries are declared above. If a
     * key were declared twice in that mapOf call, only the later row would be kept, and the set
     * would list the key once.
     */
    fun keys(): Set<String> = strings.keys

    /**
     * Returns the whole row for a key, or null when the key is absent. The row is the same array
     * the table holds, not a copy, and its elements are in column order en, uk, ru. Callers
     * therefore index it the way IDX does, for example row("save")?.get(1) for Ukrainian.
     */
    fun row(key: String): Array<String>? = strings[key]

    /**
     * Narrows the JVM default locale's language code to one of the three IDX keys, so t never
     * needs its own fallback for this value. A default locale of uk_UA gives "uk" and ru_RU gives
     * "ru". Any other language, such as de_DE or be_BY, gives "en". The locale is read on every
     * call, so a change of the device language is picked up the next time this runs.
     */
    fun systemLang(): String = when (Locale.getDefault().language) {
        "uk" -> "uk"
        "ru" -> "ru"
        else -> "en"
    }

    /**
     * Reads the "language" string from the private "settings" SharedPreferences, using "" when it
     * is absent. Both null and an empty value fall through to systemLang(). A non-empty stored
     * value is returned without checking it against IDX. A stored "de", for instance, comes back
     * as "de", and t then shows the English column for it. Android's getString throws
     * ClassCastException if a non-String value was saved under the same key.
     */
    fun current(context: Context): String =
        context.getSharedPreferences("settings", Context.MODE_PRIVATE)
            .getString("language", "")
            ?.takeIf { it.isNotEmpty() }
            ?: systemLang()
}
