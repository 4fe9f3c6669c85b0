/*
 * Provides two network helpers around an optional Context: a coroutine HTTP GET that returns the
 * response body as one string, and a check of whether the active network is connected. httpGet
 * runs on the IO dispatcher, connects an HttpURLConnection and reads its stream line by line.
 */
package com.dalratia.video.internet

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class InternetHelper(val context: Context?) {
    /**
     * Line terminators are dropped, so the lines are joined with no separator; for example "a\nb"
     * becomes "ab".
     */
    private fun convertInputStreamToString(inputStream: InputStream): String {
        val reader = BufferedReader(InputStreamReader(inputStream))
        var line: String? = reader.readLine()
        var result = ""
        while (line != null) {
            result += line
            line = reader.readLine()
        }
        inputStream.close()
        return result
    }

    /**
     * Any exception thrown while connecting or reading is caught, so the result is an empty
     * string.
     */
    suspend fun httpGet(myURL: String): String = withContext(Dispatchers.IO) {
        println("InternetHelper -> httpGet -> myURL=$myURL")
        var result = ""
        try {
            val url = URL(myURL)
            val request: HttpURLConnection = url.openConnection() as HttpURLConnection
            request.connect()

            val stream: InputStream = request.inputStream

            result = convertInputStreamToString(stream)
        } catch (e: Exception) {
        }
        result
    }

    /**
     * Returns false when context is null or when there is no active network.
     */
    fun isConnectedToNetwork(): Boolean {
        val cm: ConnectivityManager? =
            context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val activeNetwork: NetworkInfo? = cm?.activeNetworkInfo
        val isConnected: Boolean = activeNetwork?.isConnected ?: false
        return isConnected
    }
}
