package com.galverex.mobile.media

import com.galverex.mobile.network.OfflineMediaItemDto
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** File names of the media cache and its media id -> file name index (index.json). */
internal object MediaCacheFiles {
    const val INDEX = "index.json"
    private val gson = Gson()

    fun decodeIndex(json: String): Map<String, String> =
        gson.fromJson<Map<String, String>>(json, object : TypeToken<Map<String, String>>() {}.type)
            ?: emptyMap()

    fun encodeIndex(names: Map<String, String>): String = gson.toJson(names)

    /** id and version, so a new version of a media is a new file; the url's extension kept. */
    fun nameFor(item: OfflineMediaItemDto): String =
        safe(item.id) + (item.version?.takeIf { it.isNotBlank() }?.let { "-" + safe(it) } ?: "") + extensionOf(item)

    /** The name files had before versions were part of it. */
    fun legacyNameFor(item: OfflineMediaItemDto): String = safe(item.id) + extensionOf(item)

    /** Every file the cache keeps: the media of the list and the index itself. */
    fun wantedNames(items: List<OfflineMediaItemDto>): Set<String> = items.map { nameFor(it) }.toSet() + INDEX

    fun indexFor(items: List<OfflineMediaItemDto>): Map<String, String> = items.associate { it.id to nameFor(it) }

    private fun extensionOf(item: OfflineMediaItemDto): String {
        val path = item.url?.substringBefore('?')?.substringAfterLast('/') ?: ""
        val ext = path.substringAfterLast('.', "").lowercase()
        return if (ext.isNotEmpty() && ext.length <= 5 && ext.all { it.isLetterOrDigit() }) ".$ext" else ""
    }

    private fun safe(text: String): String = text.replace(Regex("[^A-Za-z0-9._-]"), "_")
}
