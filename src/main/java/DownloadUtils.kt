import android.content.Context

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URL

/**
 * Pomocné metody pro stahování a správu APK souborů.
 */
object DownloadUtils {

    /**
     * Získá velikost APK v bytech. Pokud nelze získat, vrátí -1.
     */
    fun getApkSize(url: String): Long {
        return try {
            val connection = URL(url).openConnection()
            // connect() runs on the calling thread, so this must not be called on the main thread;
            // any failure, including that one, yields -1.
            connection.connect()
            // Returns -1 when the server sends no Content-Length, the same value as a failed
            // request.
            connection.contentLengthLong
        } catch (e: Exception) {
            -1
        }
    }

    /**
     * Stáhne APK soubor do vnitřní cache složky a vrátí soubor.
     */
    fun downloadApk(context: Context, url: String): File? {
        return try {
            // The fixed name means each download overwrites the previous APK in the cache
            // directory.
            val apkFile = File(context.cacheDir, "downloadedApp.apk")

            val connection = URL(url).openConnection()
            connection.connect()

            val inputStream = BufferedInputStream(connection.getInputStream())
            val outputStream = FileOutputStream(apkFile)

            val buffer = ByteArray(1024)
            var bytesRead: Int

            inputStream.use { outputStream.use {
                // read() returns -1 only at end of stream; bytesRead tells how much of the 1024-byte
                // buffer is valid.
                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    outputStream.write(buffer, 0, bytesRead)
                }

                outputStream.flush()
            } }

            apkFile
        } catch (e: Exception) {
            // On any exception the method returns null, and a partly written file may remain in
            // the cache.
            null
        }
    }
}
