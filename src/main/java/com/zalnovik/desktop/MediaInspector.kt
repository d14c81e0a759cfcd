/*
 * Lists the audio streams of a media file by reading only its container headers through
 * libavformat. It opens the file, fills in stream info, and turns each audio stream into an
 * AudioTrack. The format context is always closed before returning, including when an error is
 * thrown.
 */
package com.zalnovik.desktop

import java.io.File
import java.io.IOException
import org.bytedeco.ffmpeg.avformat.AVFormatContext
import org.bytedeco.ffmpeg.avutil.AVDictionary
import org.bytedeco.ffmpeg.avutil.AVDictionaryEntry
import org.bytedeco.ffmpeg.global.avcodec.avcodec_get_name
import org.bytedeco.ffmpeg.global.avformat.avformat_close_input
import org.bytedeco.ffmpeg.global.avformat.avformat_find_stream_info
import org.bytedeco.ffmpeg.global.avformat.avformat_open_input
import org.bytedeco.ffmpeg.global.avutil.AVMEDIA_TYPE_AUDIO
import org.bytedeco.ffmpeg.global.avutil.AV_LOG_ERROR
import org.bytedeco.ffmpeg.global.avutil.av_dict_get
import org.bytedeco.ffmpeg.global.avutil.av_log_set_level

/** Probes a media file's audio tracks via libavformat — no decoding, cheap. */
object MediaInspector {

    fun audioTracks(file: File): List<AudioTrack> {
        // Quiets libav logging to errors only, so probing does not spam the console.
        av_log_set_level(AV_LOG_ERROR)
        val ctx = AVFormatContext(null)
        // If opening fails there is nothing to close, so this check sits outside the try/finally.
        if (avformat_open_input(ctx, file.path, null, null) < 0) {
            throw IOException(L("err_open_file", file.name))
        }
        return try {
            if (avformat_find_stream_info(ctx, null as AVDictionary?) < 0) {
                throw IOException(L("err_open_file", file.name))
            }
            // Container duration is in microseconds, so /1000 gives ms; for example 5_400_000_000
            // becomes 5_400_000. Unknown or non-positive durations become 0.
            val durationMs = if (ctx.duration() > 0) ctx.duration() / 1000 else 0L
            buildList {
                for (i in 0 until ctx.nb_streams()) {
                    val st = ctx.streams(i)
                    val par = st.codecpar()
                    if (par.codec_type() != AVMEDIA_TYPE_AUDIO) continue
                    // Reads the stream's "language" tag; when the tag is absent the entry is null
                    // and language stays null.
                    val entry = av_dict_get(st.metadata(), "language", null as AVDictionaryEntry?, 0)
                    // ordinal counts only audio streams, while stream keeps the container index;
                    // video at 0 and audio at 1 and 2 give ordinals 0 and 1.
                    add(
                        AudioTrack(
                            ordinal = size,
                            stream = i,
                            language = entry?.value()?.getString(),
                            codec = avcodec_get_name(par.codec_id()).getString(),
                            channels = par.ch_layout().nb_channels(),
                            durationMs = durationMs,
                        )
                    )
                }
            }
        } finally {
            avformat_close_input(ctx)
        }
    }
}
