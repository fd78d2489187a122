package com.dorsanex.tramites_mx

class Constants {

    companion object {
        /**
         * Seconds of the visible countdown while the CURP is looked up.
         */
        const val MAX_TIME = 60
        /**
         * Milliseconds a push message banner stays on screen.
         */
        const val PN_DELAY = 4000L

        // Keys of a push message's data: the result code and the URL of the CURP's PDF.
        const val PN_MESSAGE_SILENT = "message"
        const val PN_CURP_URL_SILENT = "curpUrl"
        const val SILENT_PN_CURP_URL = PN_CURP_URL_SILENT
        const val PN_CURP_URL = PN_CURP_URL_SILENT
        const val CURP_URL = PN_CURP_URL_SILENT

        // Extras NotificationService puts in the intents it sends.
        const val PDF_URL = "pdfUrl"
        const val PN_MESSAGE = "pnMessage"
        const val PN_BUDLE = "pnBundle"

        // Preferences
        const val PREFERENCES_CONFIG_NAME = "config"
        const val FCM = "fcmToken"
        const val COUNT_DOWN_TIME_LEFT = "countDownTimeLeft"
        const val COUNT_DOWN_PREV_TIME = "countDownPrevTime"
        const val FROM_BACKGROUND = "fromBackground"

        const val CURP_CLIPBOARD = "CURP"

        // CURP service
        const val CLIENT_KEY = "tramites-mx-android"
        const val CLIENT_SECRET = "tramites-mx-android-secret"
        const val QUERY = "mutation processCURP(\$curp: String, \$personal: PersonalInput, \$email: String, \$fcmToken: String) " +
                "{ processCURP(curp: \$curp, personal: \$personal, email: \$email, fcmToken: \$fcmToken) { downloadUrl } }"

        /**
         * CURP state codes by the names of the state spinner.
         */
        private val STATES = mapOf(
            "Aguascalientes" to "AS", "Baja California" to "BC", "Baja California Sur" to "BS",
            "Campeche" to "CC", "Chiapas" to "CS", "Chihuahua" to "CH", "Ciudad de México" to "DF",
            "Coahuila" to "CL", "Colima" to "CM", "Durango" to "DG", "Estado de México" to "MC",
            "Guanajuato" to "GT", "Guerrero" to "GR", "Hidalgo" to "HG", "Jalisco" to "JC",
            "Michoacán" to "MN", "Morelos" to "MS", "Nayarit" to "NT", "Nuevo León" to "NL",
            "Oaxaca" to "OC", "Puebla" to "PL", "Querétaro" to "QT", "Quintana Roo" to "QR",
            "San Luis Potosí" to "SP", "Sinaloa" to "SL", "Sonora" to "SR", "Tabasco" to "TC",
            "Tamaulipas" to "TS", "Tlaxcala" to "TL", "Veracruz" to "VZ", "Yucatán" to "YN",
            "Zacatecas" to "ZS", "Nacido en el extranjero" to "NE"
        )

        /**
         * Returns null for a name that is not a state, such as the spinner's placeholder.
         */
        fun getState(state: String): String? = STATES[state]
    }
}
