package com.evdevik.routersync.core

import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * [CloudStore] backed by a single JSON file in the Drive `appDataFolder`.
 */
class DriveCloudStore(
    private val token: suspend () -> String,
    private val transport: HttpTransport,
) : CloudStore {
    private val values = ConcurrentHashMap<String, String>()
    // Keys written locally since the last successful push. Any of them must beat the
    // remote copy during a pull, so a pull never reverts a local edit that has not
    // been uploaded yet.
    private val dirty: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val lock = Mutex()
    @Volatile private var fileId: String? = null
    @Volatile private var onDirty: (() -> Unit)? = null

    /**
     * Told whenever a local edit leaves something unsynced, so the caller can request
     * an upload.
     */
    fun setOnDirty(onDirty: (() -> Unit)?) { this.onDirty = onDirty }

    override fun string(key: String): String? = values[key]

    override fun set(key: String, value: String?) {
        // The value write and the dirty mark happen together under the same lock that push uses,
        // so push never sees one without the other.
        synchronized(dirty) {
            if (value == null) values.remove(key) else values[key] = value
            dirty.add(key)
        }
        // Called outside the lock, so the callback may call back into this store.
        onDirty?.invoke()
    }

    override fun keys(): Collection<String> = values.keys.toList()
    override val sendsLater: Boolean get() = true

    /** Whether any local edit is still waiting to be uploaded. */
    val hasUnsentChanges: Boolean get() = dirty.isNotEmpty()

    /** Merges remote into local, keeping unsent local edits intact. Returns the keys that changed. */
    suspend fun pull(): List<String> = lock.withLock { pullLocked() }

    /** Pulls first so a key changed elsewhere is not overwritten, then uploads local state. */
    suspend fun push(): List<String> = lock.withLock {
        val changed = pullLocked()
        // Skips the upload only when nothing is unsent and the file already exists, so the first
        // push creates the file even with no edits.
        if (dirty.isEmpty() && fileId != null) return@withLock changed

        // Snapshot of each dirty key with the value it holds now; a null value stands for a
        // removal that the upload carries as a missing key.
        val sending = synchronized(dirty) { dirty.associateWith { values[it] } }
        val data = buildJsonObject {
            put("v", 1)
            // Uploads the whole map, not just dirty keys; sorting keeps the output the same for
            // the same contents.
            putJsonObject("values") { values.toSortedMap().forEach { (k, v) -> put(k, v) } }
        }.toString()
        upload(data)

        // Only entries that were actually sent are forgiven, and only still the value
        // that was sent. A value written during the upload stays dirty for the next
        // pass instead of being mistaken for the one just uploaded.
        synchronized(dirty) {
            sending.forEach { (k, v) -> if (values[k] == v) dirty.remove(k) }
        }
        changed
    }

    private suspend fun pullLocked(): List<String> {
        // No file, or an unreadable one, leaves local state untouched and reports nothing changed.
        val remote = download() ?: return emptyList()
        val changed = mutableListOf<String>()
        // The union of both key sets lets a key deleted remotely be removed here too. Each key is
        // merged under set()'s lock, so a local edit can't land between its dirty check and write.
        for (key in remote.keys + values.keys) synchronized(dirty) {
            if (key in dirty) continue // a local edit the cloud has not seen yet wins
            val remoteValue = remote[key]
            if (values[key] == remoteValue) continue
            if (remoteValue == null) values.remove(key) else values[key] = remoteValue
            changed += key
        }
        return changed
    }

    private suspend fun request(
        method: String,
        url: String,
        body: ByteArray? = null,
        headers: Map<String, String> = emptyMap(),
    ): HttpResponse {
        val authorisation = token()
        val response = transport.send(
            HttpRequest(method, url, headers + ("Authorization" to "Bearer $authorisation"), body, 20.0)
        )
        if (response.status == 401) throw DriveAuthError()
        if (response.status !in 200..299) throw DriveHTTPError(response.status)
        return response
    }

    private suspend fun findFile(): String? {
        // After the first successful lookup or create, the cached id is reused and no request is
        // made.
        fileId?.let { return it }
        val query = URLEncoder.encode("name = '$FILE_NAME'", "UTF-8")
        val url = "$FILES_URL?spaces=appDataFolder&q=$query&fields=files(id)&pageSize=10"
        val json = parseJson(request("GET", url).body)
        // Several files may share the name; the first one listed is used.
        val id = json["files"].array?.firstOrNull()?.get("id").str
        fileId = id
        return id
    }

    private suspend fun download(): Map<String, String>? {
        val fileId = findFile() ?: return null
        val json = parseJson(request("GET", "$FILES_URL/$fileId?alt=media").body)
            as? JsonObject ?: return null
        val remote = json["values"] as? JsonObject ?: return null
        // Entries whose value is not a JSON string are dropped.
        return remote.mapNotNull { (k, v) ->
            (v as? JsonPrimitive)?.takeIf { it.isString }?.content?.let { k to it }
        }.toMap()
    }

    private suspend fun upload(document: String) {
        val existing = findFile()
        if (existing == null) {
            val boundary = "routersync-${System.nanoTime()}"
            val metadata = """{"name":"$FILE_NAME","parents":["appDataFolder"]}"""
            val body = "--$boundary\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n$metadata\r\n" +
                "--$boundary\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n$document\r\n" +
                "--$boundary--\r\n"
            val response = request(
                "POST", "$UPLOAD_URL?uploadType=multipart&fields=id",
                body.toByteArray(), mapOf("Content-Type" to "multipart/related; boundary=$boundary"),
            )
            // Caching the new id makes later uploads replace this file instead of creating
            // another.
            fileId = parseJson(response.body)["id"].str
        } else {
            // Replaces the existing file's content through a PATCH method override.
            request(
                "POST", "$UPLOAD_URL/$existing?uploadType=media", document.toByteArray(),
                mapOf(
                    "Content-Type" to "application/json; charset=UTF-8",
                    "X-HTTP-Method-Override" to "PATCH",
                ),
            )
        }
    }

    companion object {
        private const val FILE_NAME = "routersync-sync.json"
        private val FILES_URL get() = googleURL("https://www.googleapis.com/drive/v3/files")
        private val UPLOAD_URL get() = googleURL("https://www.googleapis.com/upload/drive/v3/files")
    }
}
