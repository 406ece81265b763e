package com.weldera.chibiradio.ai

/** Чистое решение: можно ли сейчас идти к модели. null = можно, иначе код причины.
 *  В режиме device причину (или null) передаёт вызывающий через параметр device. */
object AiPolicy {
    const val OFF = "off"
    const val CLOUD = "cloud"
    const val SERVER = "local"
    const val DEVICE = "device"      // локально на телефоне

    /**
     * If the caller gives no reason, device mode reports DEVICE_NA.
     */
    fun check(mode: String, consent: Boolean, hasKey: Boolean,
              cloudUrl: String, cloudToday: Int, dailyLimit: Int,
              device: String? = AIError.DEVICE_NA): String? = when (mode) {
        OFF -> AIError.AI_OFF
        SERVER -> null
        DEVICE -> device
        // The order of checks decides which reason is shown. The limit is hit once cloudToday
        // equals dailyLimit, so a limit of 0 blocks every cloud call.
        CLOUD -> when {
            !consent -> AIError.NO_CONSENT
            !hasKey -> AIError.CLOUD_NO_KEY
            cloudUrl.isBlank() -> AIError.NO_ADDRESS
            cloudToday >= dailyLimit -> AIError.LIMIT
            else -> null
        }
        else -> AIError.AI_OFF
    }
}
