package io.ralsaria.aquinadietruena.Network

import android.os.Handler
import android.os.Looper

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class DataManager private constructor() {

    /**
     * Callbacks run on the main thread, where the activities update their views.
     */
    val apiService: APIService = Retrofit.Builder()
        .baseUrl(System.getProperty("api.url") ?: BASE_URL)
        .addConverterFactory(GsonConverterFactory.create())
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .build()
        .create(APIService::class.java)

    companion object {
        private const val BASE_URL = "https://api.example/"

        private var instance: DataManager? = null

        /**
         * Built on first use, so a base URL set before the first request applies.
         */
        val sharedInstance: DataManager?
            get() {
                if (instance == null) instance = DataManager()
                return instance
            }
    }
}
