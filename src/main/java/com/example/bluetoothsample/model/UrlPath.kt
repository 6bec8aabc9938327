package com.example.bluetoothsample.model

/**
 * URL
 */
class UrlPath {
    companion object {
        /**
         * Protocol, host and port are separate pieces that are joined with one of the paths below
         * to form a full request URL.
         */
        val FSC_WEB_PROTOCOL :String = "https://"              //プロトコル
        val FSC_WEB_HOST_NAME :String = "api.sensorhub.example"        //ホスト名
        /**
         * The port is kept as a String so it can be joined without conversion.
         */
        val FSC_WEB_PORT_NO :String = "8444"                   //ポート番号
        const val FSC_WEB_LOGIN_PATH :String = "/fsc-Login"         //パス
        const val FSC_WEB_URINE_SENSOR_DATA_LIST_API = "/fsc/urineSensorDataList" //尿センサーデータリスト登録API
        const val FSC_WEB_PAIRING_API = "/fsc/pairing"               //ペアリングAPI
        const val GLOBAL_KITCHEN_URL :String = "https://www.recipes.example" //WebサイトURL
        const val GLOBAL_KITCHEN_MENU_URL :String = "https://www.recipes.example/menu/energy" //Webサイト 下部 URL
    }
}
