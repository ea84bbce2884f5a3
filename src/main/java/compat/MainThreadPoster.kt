package compat

import android.os.Handler

/** Holds the handler that posts work to the main thread. */
class MainThreadPoster(val handler: Handler)
