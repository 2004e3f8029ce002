package com.evvirix.adnavplayer.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * STAND-IN web host for the layout's web widget, which loads only https pages on the widget's own
 * host: serves `web/` of [dataDir] over HTTPS on 127.0.0.1 with a self-signed certificate made by
 * the JDK's keytool once per run. [clientContext] trusts that certificate, for the host-side
 * WebView stand-in ([HostWebView]); the app's TLS checks are left as they are. Tests and the start
 * runner only.
 */
class HttpsPages(private val dataDir: File) {
    private val server: HttpsServer =
        HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(serverContext)
            createContext("/web/") { ex ->
                val name = ex.requestURI.path.removePrefix("/web/")
                val file = File(dataDir, "web/$name").takeIf { it.isFile && it.parentFile == File(dataDir, "web") }
                if (file == null) ex.sendResponseHeaders(404, -1) else {
                    ex.responseHeaders["Content-Type"] = "text/html; charset=utf-8"
                    val bytes = file.readBytes()
                    ex.sendResponseHeaders(200, bytes.size.toLong())
                    ex.responseBody.write(bytes)
                }
                ex.close()
            }
            start()
        }

    val baseUrl: String get() = "https://127.0.0.1:${server.address.port}/"

    fun stop() = server.stop(0)

    companion object {
        private const val PASS = "standin"

        /** The self-signed key pair for 127.0.0.1, made once per JVM. */
        private val keyStore: KeyStore by lazy {
            val file = Files.createTempDirectory("standin-tls").resolve("standin.p12").toFile()
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val p = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "standin", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
                "-keystore", file.path, "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS,
            ).redirectErrorStream(true).start()
            val out = p.inputStream.readBytes().toString(Charsets.UTF_8)
            check(p.waitFor() == 0) { "keytool failed: $out" }
            KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASS.toCharArray()) } }
        }

        private val serverContext: SSLContext by lazy {
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            kmf.init(keyStore, PASS.toCharArray())
            SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        }

        /** A client context that trusts the stand-in's certificate (and nothing else). */
        val clientContext: SSLContext by lazy {
            val trust = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                load(null, null)
                setCertificateEntry("standin", keyStore.getCertificate("standin"))
            }
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            tmf.init(trust)
            SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }
        }
    }
}
