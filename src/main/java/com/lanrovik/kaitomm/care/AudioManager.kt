/*
 * One shared instance holds at most one ring-back tone, one ringtone and one vibration at a time.
 * Each start call first stops its own kind, and each stop ends, releases and nulls its field, so a
 * repeated stop does nothing.
 */
package com.lanrovik.kaitomm.care

import android.content.Context
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * The sounds of a call: the ring-back tone while a call waits for an answer (play, stop), the
 * ringtone of an incoming call (playRingtone, stopRingtone) and its vibration.
 */
class AudioManager private constructor() {
    private var toneGenerator: ToneGenerator? = null
    private var ringtone: Ringtone? = null
    private var vibrator: Vibrator? = null

    companion object {
        private val instance = AudioManager()

        fun getInstance(): AudioManager = instance
    }

    fun play(context: Context) {
        // Stopping first releases any earlier generator, so a second play does not leave the first
        // tone running unowned.
        stop()
        toneGenerator = ToneGenerator(android.media.AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME).apply {
            startTone(ToneGenerator.TONE_SUP_RINGTONE)
        }
    }

    fun stop() {
        toneGenerator?.stopTone()
        toneGenerator?.release()
        toneGenerator = null
    }

    fun playRingtone(context: Context) {
        stopRingtone()
        // getRingtone can return null when no default ringtone is available; the ?. call then
        // plays nothing.
        ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
        ringtone?.play()
    }

    fun stopRingtone() {
        ringtone?.stop()
        ringtone = null
    }

    fun startVibrate(context: Context) {
        stopVibrate()
        // The pattern is in milliseconds: wait 0, vibrate 1000, pause 1000. Repeat index 0 loops
        // it from the start, one second on and one off, until stopVibrate cancels it.
        val pattern = longArrayOf(0, 1000, 1000)
        vibrator = (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).apply {
            // VibrationEffect exists from API 26; older devices use the deprecated overload with
            // the same pattern and repeat index.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrate(VibrationEffect.createWaveform(pattern, 0))
            } else {
                @Suppress("DEPRECATION")
                vibrate(pattern, 0)
            }
        }
    }

    fun stopVibrate() {
        vibrator?.cancel()
        vibrator = null
    }
}
