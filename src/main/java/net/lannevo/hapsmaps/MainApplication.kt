/*
 * Holds app-wide concurrency objects: a pool of four worker threads and an asynchronous Handler on
 * the main looper for posting work back to the UI thread.
 */
package net.lannevo.hapsmaps

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.core.os.HandlerCompat
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainApplication : Application() {
    val executorService: ExecutorService = Executors.newFixedThreadPool(4)

    /**
     * Messages from an async handler are not held back by the looper's synchronization barriers.
     */
    private val mainThreadHandler: Handler = HandlerCompat.createAsync(Looper.getMainLooper())

    fun getMainHandler(): Handler {
        return mainThreadHandler
    }
}
