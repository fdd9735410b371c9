package com.galverex.mobile.media

import android.content.Context
import com.galverex.mobile.network.ApiClient
import com.galverex.mobile.network.OfflineMediaItemDto
import java.io.File
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Local media cache: keeps the server's offline media list downloaded into app
 * storage so a media id can be shown from a local file.
 *
 * Each sync: 3 parallel workers, 500 MB of free space kept in reserve, removal of
 * files that are no longer wanted, and a rebuild of the media id -> file index.
 */
object MediaCache {
    /** Interval between periodic syncs. */
    const val SYNC_INTERVAL_MS = 60_000L
    private const val RESERVE_BYTES = 500L * 1024 * 1024 // keep 500 MB free
    private const val DOWNLOADS = 3

    /**
     * SupervisorJob keeps one failed sync from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()
    private var dir: File? = null
    @Volatile private var index: Map<String, File> = emptyMap() // media id -> file on disk
    // media id -> file name, persisted in index.json so the files on disk can be
    // found again after a restart.
    @Volatile internal var names: Map<String, String> = emptyMap()

    /** Media ids to download before the rest of the queue; an id is removed once
     *  its file has been downloaded. Kept in memory only. */
    internal val priority: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
            .build()
    }

    /** Marks the media ids that aren't cached yet as priority and starts a sync
     *  when new ones were added. */
    fun prioritize(mediaIds: List<String>) {
        var added = false
        for (id in mediaIds) {
            if (id.isBlank() || localPath(id) != null) continue
            if (priority.add(id)) added = true
        }
        // A running sync already orders its queue by priority, so don't start another.
        if (added && dir != null && !mutex.isLocked) scope.launch { sync() }
    }

    fun init(context: Context) {
        val d = File(context.filesDir, "media-cache").apply { mkdirs() }
        dir = d
        // A missing or unreadable index.json gives an empty map, so nothing resolves until the
        // first sync.
        names = runCatching { MediaCacheFiles.decodeIndex(File(d, MediaCacheFiles.INDEX).readText()) }
            .getOrDefault(emptyMap())
        rebuildIndex()
    }

    /** Absolute path of the cached file for this media id, or null when it
     *  isn't cached. */
    fun localPath(mediaId: String?): String? {
        val id = mediaId ?: return null
        // Returns null for a file deleted since the last rebuild.
        return index[id]?.takeIf { it.isFile }?.absolutePath
    }

    /** Sync: download missing files (3 workers, priority first, 500 MB reserve),
     *  delete files no longer wanted, rebuild the index. Failures are ignored. */
    suspend fun sync() {
        val d = dir ?: return
        // A call that arrives while a sync is running returns at once instead of waiting for it.
        if (mutex.isLocked) return
        mutex.lock()
        try {
            withContext(Dispatchers.IO) {
                // A network or parse failure leaves the files, names and index as they were.
                val serverItems = runCatching { ApiClient.create().offlineMedia().data.items }
                    .getOrNull() ?: return@withContext

                // Only items with a url; one item per file name.
                val usable = serverItems.filter { !it.url.isNullOrBlank() }
                // associateBy keeps the last item for a duplicate file name.
                val wanted = usable.associateBy { MediaCacheFiles.nameFor(it) }

                // Move files still stored under their legacy name to the current
                // name, so they aren't downloaded again.
                usable.forEach { item ->
                    val fresh = File(d, MediaCacheFiles.nameFor(item))
                    val stale = File(d, MediaCacheFiles.legacyNameFor(item))
                    // The stale != fresh check skips the rename when both names are the same.
                    if (!fresh.isFile && stale.isFile && stale != fresh) stale.renameTo(fresh)
                }

                // Delete every file that isn't wanted anymore.
                val desired = MediaCacheFiles.wantedNames(usable)
                d.listFiles()?.forEach { if (it.name !in desired) it.delete() }

                // Rebuild the media id -> file name map from the server list and
                // persist it for the next start.
                names = MediaCacheFiles.indexFor(usable)
                // A failed write is ignored; the in-memory names stay in use.
                runCatching { File(d, MediaCacheFiles.INDEX).writeText(MediaCacheFiles.encodeIndex(names)) }
                // Rebuilt before downloading, so the index lists only files already on disk.
                rebuildIndex()

                // Download the missing files in parallel, priority ids first; stop
                // once free space would drop below the reserve.
                val missing = wanted.filterKeys { !File(d, it).isFile }
                val queue = ArrayDeque(missing.toList())
                var quota = false
                List(DOWNLOADS) {
                    async {
                        while (true) {
                            // The three workers share this deque. Checking quota under the same
                            // lock stops every worker from taking new items once one has hit the
                            // reserve.
                            val (fileName, item) = synchronized(queue) {
                                if (queue.isEmpty() || quota) return@async
                                // Picks the first queued file that serves a priority id, else the
                                // head of the queue. With queue [a.jpg, b.mp4] and a priority id
                                // mapped to b.mp4, indexOfFirst gives 1; with no match it gives
                                // -1, which becomes 0.
                                queue.removeAt(queue.indexOfFirst { (fileName, _) -> names.any { (id, name) ->
                                    name == fileName && id in priority }
                                }.takeIf { it >= 0 } ?: 0)
                            }
                            // With 600 MB usable, a 500 MB reserve and a 150 MB item, 100 < 150,
                            // so all downloads stop here rather than skipping to smaller items.
                            if (d.usableSpace - RESERVE_BYTES < item.fileSize) { quota = true; return@async }
                            if (download(item, File(d, fileName))) {
                                // Ids served by this file are no longer priority.
                                names.filterValues { it == fileName }.keys.forEach { priority.remove(it) }
                                // Rebuilt after each file, so localPath sees it without waiting
                                // for the whole sync.
                                rebuildIndex()
                            }
                        }
                    }
                }.awaitAll()
            }
        } finally {
            mutex.unlock()
        }
    }

    fun clear() {
        index = emptyMap()
        names = emptyMap()
        dir?.listFiles()?.forEach { it.delete() }
    }

    private fun rebuildIndex() {
        val d = dir ?: return
        // media id -> file, only for files present on disk.
        index = names.mapValues { (_, fileName) -> File(d, fileName) }.filterValues { it.isFile }
    }

    /** Streaming download to a .part file then rename — a partial file is
     *  never indexed. */
    private fun download(item: OfflineMediaItemDto, target: File): Boolean {
        val url = absoluteUrl(item.url) ?: return false
        // The .part file sits in the target's directory, so renameTo stays in one directory.
        val tmp = File(target.parentFile, target.name + ".part")
        return runCatching {
            client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                val body = resp.body ?: return false
                if (!resp.isSuccessful) return false
                tmp.outputStream().use { body.byteStream().copyTo(it) }
            }
            tmp.renameTo(target)
        }.getOrElse { tmp.delete(); false }
    }

    // Resolves a relative media url against the current API base url.
    private fun absoluteUrl(path: String?): String? {
        if (path.isNullOrBlank()) return null
        val base = ApiClient.currentBaseUrl().toHttpUrlOrNull() ?: return null
        return base.resolve(path)?.toString()
    }
}
