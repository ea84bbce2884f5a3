/*
 * Builds Handlers whose messages are asynchronous, so the looper's sync barriers do not hold them
 * back. It uses the public factory on newer Android levels and a reflected constructor on older
 * ones.
 */
package compat

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher

object AsyncHandlers {

    @Volatile
    private var choreographer: Choreographer? = null

    init {
        val mainLooper = Looper.getMainLooper()
        // A failure to build the main-thread dispatcher is swallowed
        val dispatcher: HandlerDispatcher? = runCatching { createHandler(mainLooper).asCoroutineDispatcher() }.getOrNull()
    }

    /**
     * From API 28 the static Handler.createAsync is called through reflection. Below that, the
     * three-argument constructor (Looper, Callback, boolean) is looked up and called with a null
     * callback and true for async. If that constructor is absent, a plain synchronous Handler on
     * the same looper is returned instead.
     */
    fun createHandler(looper: Looper): Handler {
        if (Build.VERSION.SDK_INT >= 28) {
            // Handler.createAsync(Looper)
            val createAsync = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
            return createAsync.invoke(null, looper) as Handler
        }
        val constructor = try {
            Handler::class.java.getDeclaredConstructor(
                Looper::class.java,
                Handler.Callback::class.java,
                java.lang.Boolean.TYPE,
            )
        } catch (_: NoSuchMethodException) {
            return Handler(looper)
        }
        return constructor.newInstance(looper, null, true)
    }
}
