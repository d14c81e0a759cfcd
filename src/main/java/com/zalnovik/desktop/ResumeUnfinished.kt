/*
 * Suspending wrapper that delegates directly to Indexer.resumeUnfinished.
 */
package com.zalnovik.desktop

suspend fun resumeUnfinished() {
    Indexer.resumeUnfinished()
}
