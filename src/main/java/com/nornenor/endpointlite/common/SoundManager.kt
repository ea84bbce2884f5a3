package com.nornenor.endpointlite.common

import android.content.Context
import android.media.SoundPool
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import com.nornenor.endpointlite.R

object SoundManager {

    /** Null before [init] and after [release], when the play calls do nothing. */
    private var pool: SoundPool? = null

    private var okSound = 0

    private var ngSound = 0

    /** Loads the OK and NG sounds; loading is asynchronous, so a play right after may be silent. */
    fun init(ctx: Context) {
        val p = SoundPool.Builder().setMaxStreams(2).build()
        okSound = p.load(ctx, R.raw.sound_ok, 1)
        ngSound = p.load(ctx, R.raw.sound_ng, 1)
        pool = p
    }

    fun playOk() {
        pool?.play(okSound, 1f, 1f, 1, 0, 1f)
    }

    fun playNg() {
        pool?.play(ngSound, 1f, 1f, 1, 0, 1f)
    }

    fun release() {
        pool?.release()
        pool = null
    }

    /** Short vibration (80 ms) confirming a scan. */
    fun vibrate(ctx: Context) {
        val vibrator = ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(80, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(80)
        }
    }
}
