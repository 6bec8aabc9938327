package com.example.bluetoothsample.model

/**
 * URL
 */
class UrlPath {
    companion object {
        /**
         * Protocol, host and port are separate pieces that are joined with one of the paths below
         * to form a full request URL. Each reads a system property (fsc.web.protocol, fsc.web.host,
         * fsc.web.port) that the tests and the start set to the stand-in in stubs/; unset, as on a
         * phone, the real service's values below are used.
         */
        val FSC_WEB_PROTOCOL :String = System.getProperty("fsc.web.protocol", "https://")           //プロトコル
        val FSC_WEB_HOST_NAME :String = System.getProperty("fsc.web.host", "api.sensorhub.example")        //ホスト名
        /**
         * The port is kept as a String so it can be joined without conversion.
         */
        val FSC_WEB_PORT_NO :String = System.getProperty("fsc.web.port", "8444")                   //ポート番号
        const val FSC_WEB_LOGIN_PATH :String = "/fsc-Login"         //パス
        const val FSC_WEB_URINE_SENSOR_DATA_LIST_API = "/fsc/urineSensorDataList" //尿センサーデータリスト登録API
        const val FSC_WEB_PAIRING_API = "/fsc/pairing"               //ペアリングAPI
        const val GLOBAL_KITCHEN_URL :String = "https://www.recipes.example" //WebサイトURL
        const val GLOBAL_KITCHEN_MENU_URL :String = "https://www.recipes.example/menu/energy" //Webサイト 下部 URL
    }
}
