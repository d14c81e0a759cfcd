package com.zalnovik.desktop

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException

/**
 * Opens [link] through [Packs.open], reporting progress into [progress]. On success the result
 * goes into [opened]; a bad archive or any other failure becomes a message in [error].
 * [progress] is cleared afterwards.
 */
internal suspend fun openPack(
    link: Packs.Link,
    progress: MutableState<Float?>,
    opened: MutableState<Packs.Opened?>,
    error: MutableState<String?>,
) {
    try {
        opened.value = Packs.open(link, onProgress = {
            progress.value = it
        })
    } catch (e: CancellationException) {
        throw e
    } catch (e: Packs.BadArchive) {
        error.value = L("pack_bad_archive")
    } catch (e: Exception) {
        error.value = L("pack_failed", e.message ?: e.toString())
    }
    // Reached after success and after both caught failures, so the progress indicator is cleared
    // either way.
    progress.value = null
}
