package com.dalratia.video.internet

import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class InternetCheck(consumer: Consumer) {

    fun interface Consumer {
        fun accept(internet: Boolean?)
    }

    init {
        GlobalScope.launch(Dispatchers.Main) {
            val internet = withContext(Dispatchers.IO) {
                try {
                    val url = URL(serverUrl)
                    val port = if (url.port == -1) url.defaultPort else url.port
                    Socket().use { it.connect(InetSocketAddress(url.host, port), 1500) }
                    true
                } catch (e: Exception) {
                    println("InternetCheck -> ex: ${e.message}")
                    false
                }
            }
            println("InternetCheck -> internet=$internet")
            consumer.accept(internet)
        }
    }

    companion object {
        var serverUrl = "http://localhost:8765/"
    }
}
