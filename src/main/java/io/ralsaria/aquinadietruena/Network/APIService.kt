/*
 * Declares Retrofit POST calls that each send a JSON content type and return the raw response
 * body, which callers must parse themselves. getCurp takes extra headers from a map and serializes
 * a UserInfo as the body.
 */
package io.ralsaria.aquinadietruena.Network

import com.dorsanex.tramites_mx.Models.UserInfo

import java.util.HashMap

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.Headers
import retrofit2.http.POST

interface APIService {
    /**
     * The path is relative to the Retrofit base URL, and mapHeader adds per-call headers.
     */
    @Headers("Content-Type: application/json")
    @POST("api/v1/")
    fun getCurp(@HeaderMap mapHeader: HashMap<String, String>, @Body userInfo: UserInfo) : Call<ResponseBody>

    /**
     * Unlike getCurp, this path has no trailing slash, so Retrofit resolves it to a different URL
     * against the base.
     */
    @Headers("Content-Type: application/json")
    @POST("api/v1")
    fun getCurptmp(@Header("Authorization") token : String, @Body curp: String) : Call<ResponseBody>
}
