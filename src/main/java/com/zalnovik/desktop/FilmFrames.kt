package com.zalnovik.desktop

import java.awt.image.BufferedImage
import java.io.File
import org.bytedeco.javacv.FFmpegFrameGrabber
import org.bytedeco.javacv.Java2DFrameConverter

/** Source video frames read through a lazily started FFmpeg grabber. */
class FilmFrames(private val file: File) : AutoCloseable {
    private var grabber: FFmpegFrameGrabber? = null
    private val converter = Java2DFrameConverter()

    /**
     * Frame at [ms] source time, or null if the source has no video stream
     * or no frame could be read.
     */
    @Synchronized
    @Throws(FFmpegFrameGrabber.Exception::class)
    fun frameAt(ms: Long): BufferedImage? {
        // The grabber is opened on first use and reused by later calls until close().
        val g = grabber ?: FFmpegFrameGrabber(file).apply {
            start()
        }.also { grabber = it }
        // Treated as having no video only when both the stream index and frame count say so.
        if (g.videoStream < 0 && g.lengthInVideoFrames == 0) return null
        // The grabber seeks in microseconds.
        g.setVideoTimestamp(ms * 1000L)
        val frame = g.grabImage() ?: return null
        // Copy the converted frame into a new RGB image.
        val src = converter.convert(frame) ?: return null
        // Copied into a new image because the converter may reuse its output buffer on the next
        // frame.
        return BufferedImage(src.width, src.height, BufferedImage.TYPE_INT_RGB)
            .also { it.graphics.drawImage(src, 0, 0, null) }
    }

    @Synchronized
    override fun close() {
        // After close a later frameAt opens a fresh grabber.
        grabber?.close()
        grabber = null
    }
}
