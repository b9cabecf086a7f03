/*
 * Exercises DownloadUtils against StubServer, which serves byte arrays by path. A 3000-byte body
 * checks the reported size and that the download is written to the cache directory as
 * downloadedApp.apk. An empty map and a localhost URL on port 1 check the values returned on
 * failure.
 */
package cz.prisatec.app

import DownloadUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class DownloadUtilsTest {

    private val apkUrl = "https://www.app-web.example$APK_PATH"

    @Test
    fun sizeAndDownloadOfAnApk() {
        // The values 0 to 2999 wrap modulo 256, so the byte-by-byte comparison also checks their
        // order.
        val apk = ByteArray(3000) { it.toByte() }
        StubServer.serve(mapOf(APK_PATH to apk))
        assertEquals(3000L, DownloadUtils.getApkSize(apkUrl))
        val file = DownloadUtils.downloadApk(app, apkUrl)!!
        assertEquals(java.io.File(app.cacheDir, "downloadedApp.apk"), file)
        assertArrayEquals(apk, file.readBytes())
    }

    @Test
    fun failuresGiveMinusOneAndNull() {
        StubServer.serve(emptyMap())
        // A size lookup that fails returns -1, and a download that fails returns null instead of
        // throwing.
        assertEquals(-1L, DownloadUtils.getApkSize("https://localhost:1/app.apk"))
        assertNull(DownloadUtils.downloadApk(app, apkUrl))
    }
}
