package pl.dalralor.szept

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

/** Records voice messages from the microphone as AAC in MPEG-4, one at a time, into [file]. */
class VoiceRecorder(private val ctx: Context) {
    /** Where the recording being made is written; it is deleted once stopped. */
    val file = File(ctx.cacheDir, "voice.m4a")
    private var recorder: MediaRecorder? = null
    private var startedAt = 0L

    /** Starts recording; false when the recorder could not start (nothing is recording then). */
    fun start(): Boolean {
        stop(false)
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(ctx)
            else @Suppress("DEPRECATION") MediaRecorder()
        return try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setOutputFile(file.path)
            r.prepare()
            r.start()
            recorder = r
            startedAt = System.currentTimeMillis()
            true
        } catch (e: Exception) {
            r.release()
            false
        }
    }

    /**
     * Stops recording. With [send] it returns the clip when the recording lasted at least 1 s and
     * the file holds data; otherwise null. The file is deleted either way.
     */
    fun stop(send: Boolean): Clip? {
        val r = recorder ?: return null
        recorder = null
        val seconds = (System.currentTimeMillis() - startedAt) / 1000.0
        // stop() throws when no audio was captured yet; such a recording is unusable.
        val ok = try { r.stop(); true } catch (e: RuntimeException) { false }
        r.release()
        val data = if (ok && send && seconds >= 1.0 && file.exists()) file.readBytes() else null
        file.delete()
        return data?.takeIf { it.isNotEmpty() }?.let { Clip(it, seconds) }
    }

    /** Stops and discards the recording, if any. */
    fun cancel() {
        stop(false)
    }
}
