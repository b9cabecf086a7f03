/*
 * Stand-in for the app's two servers, www.shop.example (the product feed) and www.app-web.example
 * (version.txt and app.apk), which can't be reached here. stubs/hosts points both names at this
 * machine; this server answers on 127.0.0.1:443 over TLS with the certificate in stubs/server.p12
 * (trusted through stubs/truststore.p12), serving each request's path from the content that the
 * caller gives it and 404 for any other path. Built on okhttp's mockwebserver.
 */
package stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

object StubServer {

    /** Path (such as "/wp-content/uploads/2025/05/version.txt") -> body. */
    @Volatile
    private var content: Map<String, ByteArray> = emptyMap()

    private val server: MockWebServer by lazy {
        MockWebServer().apply {
            useHttps(sslContext().socketFactory, false)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    val body = content[request.requestUrl?.encodedPath]
                        ?: return MockResponse().setResponseCode(404)
                    return MockResponse().setBody(Buffer().write(body))
                }
            }
            start(InetAddress.getByName("127.0.0.1"), 443)
        }
    }

    /** Serves [paths] from now on, in place of what was served before. */
    fun serve(paths: Map<String, ByteArray>) {
        content = paths
        server
    }

    private fun sslContext(): SSLContext {
        val password = "stubpass".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File("stubs/server.p12").inputStream().use { keyStore.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, password) }.keyManagers
        return SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
    }
}
