package com.evdevik.routersync.core

import java.util.Locale
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Glue between RouterSync's settings and the storage backends. It knows which
 * settings are plain and which are secrets (secrets go in the secure store).
 *
 * Cloud preferences sync when the user turns the cloud on. A secret also needs the separate secret-sync setting.
 * Nothing leaves the device by default.
 *
 * It also keeps track of deleted routers, so a merge cannot bring them back.
 */
class SettingsStore(
    private val defaults: KeyValueStore,
    private val localSecrets: SecretStore,
) {
    /**
     * The secrets every call site reads and writes. A local write is also sent to the cloud when secret sync is on.
     */
    private val secrets: SecretStore = object : SecretStore {
        override fun string(key: String) = localSecrets.string(key)
        override fun set(key: String, value: String?) {
            // A local change stays marked until sent, so the cloud's older value cannot overwrite it.
            if (localSecrets.string(key) != value && isSyncedSecret(key)) markUnsent(NOTE_SECRET + key)
            // Write locally before pushing, because pushSecret reads the value back from
            // localSecrets.
            localSecrets.set(key, value)
            pushSecret(key)
        }
        override fun keys(): Collection<String> = localSecrets.keys()
    }

    // A router as stored in the list; its passwords live in the secret store.
    @Serializable
    private data class StoredRouter(
        val id: String,
        val name: String,
        val kind: String,
        val host: String,
        val username: String,
        val wifiSSID: String,
    )

    private val routerList: KSerializer<List<StoredRouter>> = ListSerializer(StoredRouter.serializer())
    private val stringList: KSerializer<List<String>> = ListSerializer(String.serializer())

    private var cloud: CloudStore? = null
    private var syncsSecrets: Boolean = false

    init {
        // The migration runs only while no router list exists. save below writes the list, so the
        // migration never repeats.
        if (defaults.getString("routers.list") == null) {
            // The cloud is always null here, so nothing is pushed during migration. Syncing starts
            // at attach.
            val pw = secrets.string("router.adminPassword")
            if (pw != null || defaults.getString("router.host") != null || defaults.getString("router.wifiSSID") != null) {
                // An unknown or missing kind falls back to GLINET, here and wherever a stored kind
                // is read.
                val kind = RouterKind.fromId(defaults.getString("router.kind")) ?: RouterKind.GLINET
                val settings = RouterSettings(
                    kind = kind,
                    host = defaults.getString("router.host") ?: kind.defaultHost,
                    username = defaults.getString("router.username") ?: kind.defaultUsername,
                    adminPassword = pw ?: "",
                    wifiSSID = defaults.getString("router.wifiSSID") ?: "",
                    wifiPassword = secrets.string("router.wifiPassword") ?: "",
                )
                // save adds the router and makes it active, because no active id exists yet.
                save(settings)
                // Move what was stored before routers had ids under this router.
                for (base in perRouterBases) {
                    defaults.getString(base)?.let { v -> defaults.putString(Key.scoped(base, settings.id), v); defaults.putString(base, null) }
                }
                // The old passwords are cleared only after save has copied them under the router's
                // id, so they are never lost. They are not synced secrets, so clearing them leaves
                // no unsent note.
                secrets.set("router.adminPassword", null)
                secrets.set("router.wifiPassword", null)
            }
        }
    }

    /**
     * An unreadable list reads as empty instead of throwing. The next write replaces it.
     */
    private fun storedRouters(): List<StoredRouter> =
        defaults.getString("routers.list")?.let { runCatching { routerJson.decodeFromString(routerList, it) }.getOrNull() }.orEmpty()

    private fun writeStoredRouters(list: List<StoredRouter>) {
        defaults.putString("routers.list", routerJson.encodeToString(routerList, list)); push("routers.list")
    }

    private fun settings(stored: StoredRouter): RouterSettings {
        val kind = RouterKind.fromId(stored.kind) ?: RouterKind.GLINET
        return RouterSettings(stored.id, stored.name, kind, stored.host, stored.username,
            secrets.string(Key.secret("adminPassword", stored.id)).orEmpty(),
            stored.wifiSSID,
            secrets.string(Key.secret("wifiPassword", stored.id)).orEmpty())
    }

    private fun strings(key: String): List<String> =
        defaults.getString(key)?.let { runCatching { routerJson.decodeFromString(stringList, it) }.getOrNull() }.orEmpty()

    private fun putStrings(key: String, list: List<String>) = defaults.putString(key, routerJson.encodeToString(stringList, list))

    // The routers, in order.
    val routers: List<RouterSettings> get() = storedRouters().map(::settings)
    private val activeRouterID: String?
        get() = defaults.getString("routers.active")

    fun setActiveRouterID(value: String?) = defaults.putString("routers.active", value)

    /** The active router, else the first one, else a blank one. */
    fun loadSettings(): RouterSettings {
        val list = storedRouters()
        // A stale active id that names no stored router falls back to the first router.
        val active = list.firstOrNull { it.id == activeRouterID } ?: list.firstOrNull()
        return if (active != null) settings(active) else RouterSettings()
    }

    fun save(settings: RouterSettings) {
        val list = storedRouters().toMutableList()
        val record = StoredRouter(settings.id, settings.name, settings.kind.id,
            settings.host, settings.username, settings.wifiSSID)
        val at = list.indexOfFirst { it.id == settings.id }
        // An unchanged row is neither rewritten nor marked unsent, so a no-op save causes no sync
        // traffic.
        if (at < 0 || list[at] != record) {
            if (at >= 0) list[at] = record else list.add(record)
            markUnsent(NOTE_ROUTER + settings.id)
            writeStoredRouters(list)
        }
        setSecret(settings.adminPassword, Key.secret("adminPassword", settings.id))
        setSecret(settings.wifiPassword, Key.secret("wifiPassword", settings.id))
        // The first saved router becomes active. So does any router saved while the active id
        // names no stored row.
        if (activeRouterID == null || list.none { it.id == activeRouterID }) setActiveRouterID(settings.id)
    }

    /**
     * Forgets a router: its row, its passwords and everything kept for it, locally and in the cloud.
     * It stays gone. [routers.deleted] carries that around, because without a tombstone another phone's older copy of the list brings it back.
     */
    fun deleteRouter(id: String) {
        // The tombstone goes first, so a merge cannot bring the row back.
        putStrings("routers.deleted", (strings("routers.deleted") + id).distinct().sorted())
        // The tombstone is pushed before the shorter list, so a device that merges in between
        // still drops the row.
        push("routers.deleted")
        writeStoredRouters(storedRouters().filter { it.id != id })
        secrets.set(Key.secret("adminPassword", id), null)
        secrets.set(Key.secret("wifiPassword", id), null)
        for (base in perRouterBases) {
            defaults.putString(Key.scoped(base, id), null)
            cloud?.set(Key.scoped(base, id), null)
        }
        forgetSettingsBefore(id, keepingDNS = false)
        setOtherRouterSSIDs(emptyList(), id)
        // Another router becomes active, or none when the list is now empty.
        if (activeRouterID == id) setActiveRouterID(storedRouters().firstOrNull()?.id)
    }

    private fun setSecret(value: String, key: String) {
        // An unchanged value is skipped, so no note is set and nothing is pushed. An empty value
        // deletes the secret.
        if (secrets.string(key) == value) return
        secrets.set(key, value.ifEmpty { null })
    }

    var cloneDeviceMAC: Boolean
        get() = defaults.getBoolean("cloneDeviceMAC")
        set(v) = defaults.putBoolean("cloneDeviceMAC", v)

    var autoMode: AutoMode
        get() = AutoMode.fromId(defaults.getString("autoMode")) ?: AutoMode.OFF
        set(v) = defaults.putString("autoMode", v.id)

    // One ignore list for every router.
    var ignoredSSIDs: List<String>
        get() = strings("ignoredSSIDs")
        set(v) { putStrings("ignoredSSIDs", v); push("ignoredSSIDs") }

    /**
     * With no active router, this reads and writes the bare base key. isSynced needs a "." after
     * the base, so that key never syncs. The same holds for recentSSIDs and lastRouter.
     */
    var knownSSIDs: List<String>
        get() = strings(Key.scoped("router.knownSSIDs", activeRouterID))
        set(v) { putStrings(Key.scoped("router.knownSSIDs", activeRouterID), v); push(Key.scoped("router.knownSSIDs", activeRouterID)) }

    var recentSSIDs: List<String>
        get() = strings(Key.scoped("router.recentSSIDs", activeRouterID))
        set(v) { putStrings(Key.scoped("router.recentSSIDs", activeRouterID), v); push(Key.scoped("router.recentSSIDs", activeRouterID)) }

    /**
     * Band tuning, Pro state and revoked orders stay on this device. None of their keys passes
     * isSynced.
     */
    var tunesBands: Boolean
        get() = defaults.getBoolean("bandTuning")
        set(v) { defaults.putBoolean("bandTuning", v) }

    /** A setting's value from before it was changed, per router. JSON, because the value may be a list or an object. */
    fun settingsBefore(what: String, routerID: String): JsonElement? =
        defaults.getString(Key.saved(what, routerID))?.let { runCatching { routerJson.parseToJsonElement(it) }.getOrNull() }

    fun setSettingsBefore(value: JsonElement?, what: String, routerID: String) =
        defaults.putString(Key.saved(what, routerID), value?.let { routerJson.encodeToString(JsonElement.serializer(), it) })

    /** Forgets everything saved about one router's earlier settings, optionally keeping its DNS. */
    fun forgetSettingsBefore(routerID: String, keepingDNS: Boolean) {
        for (what in SAVED_SETTINGS) {
            if (keepingDNS && what == "dns") continue
            setSettingsBefore(null, what, routerID)
        }
    }

    // Networks seen on other routers, stored per router.
    fun otherRouterSSIDs(routerID: String?): List<String> = strings(Key.scoped("router.otherSSIDs", routerID))
    /**
     * An empty list removes the key instead of storing "[]".
     */
    fun setOtherRouterSSIDs(names: List<String>, routerID: String?) = defaults.putString(
        Key.scoped("router.otherSSIDs", routerID), if (names.isEmpty()) null else routerJson.encodeToString(stringList, names))

    /** Which network the band tuning was done on. */
    fun setBandsTunedFor(ssid: String?, routerID: String) =
        setSettingsBefore(ssid?.let { JsonPrimitive(it) }, "bandsFor", routerID)

    // Hotel logins, per network, kept in the plain store.
    fun loginSession(ssid: String): HotelLoginSession? =
        defaults.getString(Key.hotelLogin(ssid))?.let { runCatching { routerJson.decodeFromString(HotelLoginSession.serializer(), it) }.getOrNull() }

    fun setLoginSession(session: HotelLoginSession?, ssid: String) =
        defaults.putString(Key.hotelLogin(ssid), session?.let { routerJson.encodeToString(HotelLoginSession.serializer(), it) })

    // The last snapshot read from the router. Per router, and synced.
    var lastRouter: RouterSnapshot?
        get() = defaults.getString(Key.scoped("router.lastSnapshot", activeRouterID))?.let {
            runCatching { routerJson.decodeFromString(RouterSnapshot.serializer(), it) }.getOrNull()
        }
        set(v) {
            defaults.putString(Key.scoped("router.lastSnapshot", activeRouterID), v?.let { routerJson.encodeToString(RouterSnapshot.serializer(), it) })
            push(Key.scoped("router.lastSnapshot", activeRouterID))
        }

    // Pro state as stored on this device.
    var license: String?
        get() = secrets.string("pro.license")
        set(v) = secrets.set("pro.license", v)

    var isPro: Boolean
        get() = defaults.getBoolean("pro.unlocked")
        set(v) = defaults.putBoolean("pro.unlocked", v)

    /** Orders that were revoked. */
    var revokedOrders: List<String>
        get() = strings("pro.revoked")
        set(v) = putStrings("pro.revoked", v)

    /**
     * routers.active is not synced, so each device keeps its own active router.
     */
    private fun isSynced(key: String): Boolean =
        key == "routers.list" || key == "routers.deleted" || key == "ignoredSSIDs" ||
            perRouterBases.any { key.startsWith("$it.") }

    private fun push(key: String) {
        val c = cloud ?: return; if (!isSynced(key)) return
        // The cloud is written only when its value differs. A local null removes the cloud key.
        val v = defaults.getString(key); if (c.string(key) != v) c.set(key, v)
        // Once the list is sent, the router notes are settled.
        if (key == "routers.list" && !c.sendsLater) clearUnsent { it.startsWith(NOTE_ROUTER) }
    }

    /** Sends one secret, only while secret sync is on and only a secret that may sync. */
    private fun pushSecret(key: String) {
        val c = cloud ?: return; if (!syncsSecrets || !isSyncedSecret(key)) return
        val v = localSecrets.string(key); if (c.string(SECRET_PREFIX + key) != v) c.set(SECRET_PREFIX + key, v)
        // Sent right away, so the note is settled.
        if (!c.sendsLater) clearUnsent { it == NOTE_SECRET + key }
    }

    /** Notes for local changes the cloud has not confirmed yet. */
    private fun unsent(): Set<String> = strings("sync.unsent").toSet()

    private fun markUnsent(note: String) {
        val have = strings("sync.unsent")
        // Notes are kept without duplicates.
        if (note !in have) putStrings("sync.unsent", have + note)
    }

    private fun clearUnsent(sent: (String) -> Boolean) {
        val have = strings("sync.unsent")
        val left = have.filterNot(sent)
        if (left.size != have.size) putStrings("sync.unsent", left)
    }

    /** Called once the cloud has caught up with local writes. */
    fun cloudCaughtUp() = clearUnsent { it.startsWith(NOTE_ROUTER) || (syncsSecrets && it.startsWith(NOTE_SECRET)) }

    private fun cloudStrings(key: String): List<String>? =
        cloud?.string(key)?.let { runCatching { routerJson.decodeFromString(stringList, it) }.getOrNull() }

    /** Hook the cloud in: merge what is there now, then push what we have. */
    fun attach(cloud: CloudStore, syncSecrets: Boolean) {
        this.cloud = cloud
        syncsSecrets = syncSecrets
        // Routers are merged first, so the per-router keys below cover routers that came from the
        // cloud.
        mergeRouters()
        val perRouter = storedRouters().flatMap { router -> perRouterBases.map { Key.scoped(it, router.id) } }
        for (key in listOf("ignoredSSIDs") + perRouter) {
            if (key.startsWith("router.lastSnapshot.")) {
                mergeSnapshot(key)
            } else {
                val mine = strings(key); val theirs = cloudStrings(key).orEmpty()
                // For example, theirs [A, B] and mine [B, C] merge to [A, B, C].
                val merged = theirs + mine.filter { it !in theirs }   // union, theirs first: a merge never forgets a Wi-Fi we know
                // An empty result creates no key when neither side had one.
                if (merged.isNotEmpty() || defaults.getString(key) != null) putStrings(key, merged)
            }
            push(key)
        }
        if (syncSecrets) mergeSecrets()
    }

    /**
     * Secret sync goes off too, so a later attach must state it again.
     */
    fun detach() { cloud = null; syncsSecrets = false }

    /**
     * Turns secret syncing on or off mid-session. On merges the secrets right away; off removes them from the cloud.
     */
    fun setSyncsSecrets(on: Boolean) {
        val c = cloud
        // The flag changes even without a cloud. Turning it off removes every secret from the
        // cloud but keeps the local copies.
        syncsSecrets = on
        if (c == null) return
        if (on) mergeSecrets() else c.keys().filter { it.startsWith(SECRET_PREFIX) }.forEach { c.set(it, null) }
    }

    /** Takes the cloud's secrets, except where a local change is unsent, then sends ours. */
    private fun mergeSecrets() {
        val c = cloud ?: return
        // A local change that is still unsent wins over the cloud's value.
        val unsent = unsent()
        for (key in c.keys().filter { it.startsWith(SECRET_PREFIX) }) {
            val bare = key.removePrefix(SECRET_PREFIX)
            if (NOTE_SECRET + bare in unsent) continue
            val theirs = c.string(key) ?: continue
            // Writes go straight to localSecrets, so taking a cloud value leaves no unsent note
            // and sends nothing back.
            if (isSyncedSecret(bare) && localSecrets.string(bare) != theirs) localSecrets.set(bare, theirs)
        }
        // pushSecret itself skips secrets that may not sync.
        for (bare in localSecrets.keys()) pushSecret(bare)
        // A deletion that did not make it.
        for (note in unsent.filter { it.startsWith(NOTE_SECRET) }) {
            val bare = note.removePrefix(NOTE_SECRET)
            // A deleted secret is absent from keys(), so only its note can send the null that
            // removes it from the cloud.
            if (localSecrets.string(bare) == null) pushSecret(bare)
        }
    }

    /** Keys changed in the cloud. Takes them, except local changes still unsent; returns whether anything changed. */
    fun cloudDidChange(keys: Collection<String>): Boolean {
        val c = cloud ?: return false
        var changed = false
        // Router keys are merged, never copied. The notes are read after the merge, because the
        // merge's push may clear router notes.
        if ("routers.list" in keys || "routers.deleted" in keys) changed = mergeRouters()
        val unsent = unsent()
        for (key in keys) {
            if (key.startsWith(SECRET_PREFIX)) {
                val bare = key.removePrefix(SECRET_PREFIX)
                if (!syncsSecrets || !isSyncedSecret(bare) || NOTE_SECRET + bare in unsent) continue
                val theirs = c.string(key) ?: continue
                if (localSecrets.string(bare) != theirs) { localSecrets.set(bare, theirs); changed = true }
                continue
            }
            if (!isSynced(key) || key == "routers.list" || key == "routers.deleted") continue   // merged above: a plain overwrite could bring back a deleted router
            if (key.startsWith("router.lastSnapshot.")) { if (mergeSnapshot(key)) changed = true; continue }
            // Unlike attach, this replaces the local value outright, including with null. It does
            // not form a union.
            val theirs = c.string(key); if (defaults.getString(key) != theirs) { defaults.putString(key, theirs); changed = true }
        }
        return changed
    }

    /** Put the cloud's router list together with ours, dropping deleted routers and folding duplicates into one. */
    private fun mergeRouters(): Boolean {
        val c = cloud ?: return false
        // The tombstones are sorted like the list deleteRouter writes, so the comparison further
        // down finds no change when none happened.
        val deleted = (strings("routers.deleted") + cloudStrings("routers.deleted").orEmpty()).toSortedSet()
        val theirs = c.string("routers.list")?.let {
            runCatching { routerJson.decodeFromString(routerList, it) }.getOrNull()
        }.orEmpty()
        val local = storedRouters()
        // What we edited and have not sent yet. The cloud's older copy must not undo it before it is sent.
        val editedAway = unsent().filter { it.startsWith(NOTE_ROUTER) }.map { it.removePrefix(NOTE_ROUTER) }.toSet()
        // Local order is kept. A local row takes the cloud's version unless it has an unsent edit.
        // Routers found only in the cloud are appended.
        val merged = local.filter { it.id !in deleted }
            .map { mine -> if (mine.id in editedAway) mine else theirs.firstOrNull { it.id == mine.id } ?: mine }
            .toMutableList()
        merged += theirs.filter { it.id !in deleted && merged.none { mine -> mine.id == it.id } }
        // Among duplicates, the one earlier in the cloud's list survives.
        val rank = theirs.withIndex().associate { it.value.id to it.index }
        // The router's base address, lowercased, so two rows for one router compare equal.
        fun address(router: StoredRouter): String {
            val family = RouterKind.fromId(router.kind) ?: RouterKind.GLINET
            return HttpEndpoint.base(router.host, family.defaultHost).lowercase(Locale.ROOT)
        }
        val collapsed = mutableListOf<StoredRouter>()
        for (router in merged) {
            // Two rows fold only when their ids differ, their kind and base address match, and the
            // trimmed Wi-Fi name matches and is not blank.
            val duplicate = collapsed.indexOfFirst { it.id != router.id
                && it.kind == router.kind && address(it) == address(router) && it.wifiSSID.trim().isNotEmpty()
                && it.wifiSSID.trim() == router.wifiSSID.trim() }
            if (duplicate < 0) { collapsed += router; continue }
            val others = collapsed[duplicate]
            // The lower index in the cloud's list wins. A row missing from the cloud ranks
            // Int.MAX_VALUE. For example, ranks 3 and 1 keep the row at 1. When both rows are
            // missing, the one already collected stays.
            val keep = if ((rank[router.id] ?: Int.MAX_VALUE) < (rank[others.id] ?: Int.MAX_VALUE)) router to others else others to router
            val (kept, dropped) = keep
            collapsed[duplicate] = kept
            // Learned things follow the Wi-Fi, not the id, or two of them for one Wi-Fi never finish converging.
            for (base in listOf("router.knownSSIDs", "router.recentSSIDs")) {
                val key = Key.scoped(base, kept.id); val c = cloudStrings(key).orEmpty()
                // Cloud entries come first, then the kept router's, then the dropped router's,
                // without repeats.
                val combined = (c + strings(key) + strings(Key.scoped(base, dropped.id))).distinct()
                if (combined.isNotEmpty()) putStrings(key, combined)
                if (combined != c) push(key)
            }
            val drop = decodeSnapshot(defaults.getString(Key.scoped("router.lastSnapshot", dropped.id)))
            val keepSnap = decodeSnapshot(defaults.getString(Key.scoped("router.lastSnapshot", kept.id)))
            // The snapshot with the later date wins. A dropped snapshot with an equal date is
            // discarded.
            if (drop != null && (keepSnap == null || drop.date > keepSnap.date))
                defaults.putString(Key.scoped("router.lastSnapshot", kept.id), routerJson.encodeToString(RouterSnapshot.serializer(), drop))
            // A password follows the Wi-Fi, not the id. Either one can be the row somebody typed into.
            for (secret in listOf("adminPassword", "wifiPassword")) {
                val value = localSecrets.string(Key.secret(secret, dropped.id))
                if (!value.isNullOrEmpty() && localSecrets.string(Key.secret(secret, kept.id)).isNullOrEmpty())
                    // Written through secrets, so the copy is marked unsent and pushed like a
                    // local edit.
                    secrets.set(Key.secret(secret, kept.id), value)
            }
            // Settings saved before a change carry over to the surviving router.
            for (what in SAVED_SETTINGS) {
                if (settingsBefore(what, kept.id) == null)
                    settingsBefore(what, dropped.id)?.let { setSettingsBefore(it, what, kept.id) }
            }
            if (otherRouterSSIDs(kept.id).isEmpty()) setOtherRouterSSIDs(otherRouterSSIDs(dropped.id), kept.id)
            if (activeRouterID == dropped.id) setActiveRouterID(kept.id)
            // The dropped router's note names an id that no longer exists.
            clearUnsent { it == NOTE_ROUTER + dropped.id }
        }
        merged.clear(); merged += collapsed
        // The cloud's own tombstones, not just ours, so another device's delete reaches this one.
        if (deleted.toList() != strings("routers.deleted")) putStrings("routers.deleted", deleted.toList())
        // Folded duplicates count as a change as well.
        val changed = merged != local
        if (changed) {
            defaults.putString("routers.list", routerJson.encodeToString(routerList, merged))
            // Drop the passwords of routers deleted elsewhere.
            for (gone in local.filter { it.id in deleted }) {
                // Written straight to localSecrets, so the deletion is not sent back as a local
                // change.
                localSecrets.set(Key.secret("adminPassword", gone.id), null)
                localSecrets.set(Key.secret("wifiPassword", gone.id), null)
            }
            if (activeRouterID == null || merged.none { it.id == activeRouterID }) setActiveRouterID(merged.firstOrNull()?.id)
        }
        // Push even when nothing changed, so the cloud gets our side and the router notes can clear.
        push("routers.list")
        push("routers.deleted")
        return changed
    }

    private fun mergeSnapshot(key: String): Boolean {
        val mine = decodeSnapshot(defaults.getString(key))
        // A cloud snapshot that is missing or unreadable changes nothing.
        val theirs = decodeSnapshot(cloud?.string(key)) ?: return false
        // Only a strictly newer cloud snapshot replaces ours. With no local snapshot,
        // Long.MIN_VALUE lets any cloud snapshot in.
        if (theirs.date <= (mine?.date ?: Long.MIN_VALUE)) return false
        defaults.putString(key, routerJson.encodeToString(RouterSnapshot.serializer(), theirs)); return true
    }

    private fun decodeSnapshot(s: String?): RouterSnapshot? =
        s?.let { runCatching { routerJson.decodeFromString(RouterSnapshot.serializer(), it) }.getOrNull() }

    // Remembered Wi-Fi passwords, kept in the secret store.
    fun rememberedPassword(ssid: String): String? = secrets.string(Key.network(ssid))
    /** Forgets the remembered password for a network. */
    fun forgetPassword(ssid: String) { if (secrets.string(Key.network(ssid)) != null) secrets.set(Key.network(ssid), null) }

    fun remember(password: String?, ssid: String) {
        // A null or empty password leaves the remembered one in place. forgetPassword removes it.
        if (password.isNullOrEmpty()) return
        if (secrets.string(Key.network(ssid)) != password) secrets.set(Key.network(ssid), password)
    }

    private object Key {
        // Per-router keys; with no id the base name is used as is.
        fun scoped(base: String, id: String?): String =
            if (id == null) base else "$base.$id"
        fun secret(name: String, id: String) = "router.$id.$name"
        /**
         * Network passwords are synced secrets. In the cloud they sit under SECRET_PREFIX followed
         * by this key.
         */
        fun network(ssid: String) = "network:$ssid"
        fun hotelLogin(ssid: String) = "hotelLogin:$ssid"
        /** What one setting was on one router before it was changed. */
        fun saved(what: String, id: String) = "router.$id.before.$what"
    }

    private companion object {
        /**
         * forgetSettingsBefore and the duplicate merge both walk this list, so a new saved setting
         * must be listed here.
         */
        private val SAVED_SETTINGS = listOf("dns", "wifi", "mlo", "bandsFor")

        // Per-router keys that sync.
        private val perRouterBases: List<String>
            get() = listOf("router.knownSSIDs", "router.recentSSIDs", "router.lastSnapshot")

        /**
         * Whether a secret may sync. The license and the old single-router passwords stay on this device.
         */
        private fun isSyncedSecret(key: String) =
            key != "pro.license" && key != "router.adminPassword" && key != "router.wifiPassword"

        /** Prefix a secret travels under, so it can never collide with a preference that happens to share its name. */
        private const val SECRET_PREFIX = "secret."

        /** Unsent-change notes. Not keys: a key is only ever a merged value. */
        private const val NOTE_ROUTER = "router:"
        private const val NOTE_SECRET = "secret:"
    }
}
