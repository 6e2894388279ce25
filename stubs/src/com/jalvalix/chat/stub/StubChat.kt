// Stand-in for the chat server's PHP scripts and database (auth, users, messages, admin), which
// can't be had here: accounts come from accounts.json, all else lives in memory while it runs.
package com.jalvalix.chat.stub

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

class StubUser(
    val id: Int,
    val username: String,
    val email: String,
    val password: String,
    var role: String,
    @SerializedName("unique_code") val code: String
) {
    var profileImage: String? = null
    var lastActive = 0L
    var lastLogin = 0L
    var appearOffline = false
    val isAdmin get() = role == "admin"
}

class StubMessage(
    val id: Int, val senderId: Int, val receiverId: Int, val content: String?, val url: String?,
    val type: String, val duration: Int?, val at: Long
) {
    var read = false
    var deleted = false
}

private class Accounts(val users: List<StubUser>, val contacts: List<List<String>>)

internal class StubChat(dir: File) {
    private val users = sortedMapOf<Int, StubUser>()
    /** Explicit permissions by (smaller id, larger id); without a row a pair with an admin may talk. */
    private val perms = HashMap<Pair<Int, Int>, Boolean>()
    private val messages = mutableListOf<StubMessage>()
    private val notes = HashMap<Int, MutableMap<Int, String>>()
    private val isoFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC)
    private val adminGroup = mapOf(
        "id" to -1, "username" to "Admin skupina", "email" to "", "role" to "admin", "profile_image" to null,
        "is_online" to false, "last_active" to null, "last_login" to null, "unique_code" to "ADMIN_GROUP",
        "appear_offline" to false
    )

    init {
        val accounts = Gson().fromJson(File(dir, "accounts.json").readText(), Accounts::class.java)
        accounts.users.forEach { users[it.id] = it }
        val ids = users.values.associate { it.username to it.id }
        accounts.contacts.forEach { (a, b) -> perms[key(ids.getValue(a), ids.getValue(b))] = true }
    }

    private fun key(a: Int, b: Int) = minOf(a, b) to maxOf(a, b)
    private fun now() = System.currentTimeMillis()
    private fun live() = messages.filter { !it.deleted }
    private fun user(r: Req, key: String) = users[r.int(key)] ?: fail("Uživatel neexistuje")
    private fun admin(r: Req, key: String) = user(r, key).takeIf { it.isAdmin } ?: fail("Nemáte oprávnění administrátora")
    private fun online(u: StubUser) = !u.appearOffline && now() - u.lastActive < 120_000
    private fun canTalk(a: Int, b: Int) = a != b && perms[key(a, b)] ?: (users[a]!!.isAdmin || users[b]!!.isAdmin)

    private fun json(u: StubUser) = mapOf(
        "id" to u.id, "username" to u.username, "email" to u.email, "role" to u.role, "profile_image" to u.profileImage,
        "is_online" to online(u), "last_active" to iso(u.lastActive), "last_login" to iso(u.lastLogin),
        "unique_code" to u.code, "appear_offline" to u.appearOffline
    )

    private fun iso(t: Long) = if (t == 0L) null else isoFormat.format(Instant.ofEpochMilli(t))

    private fun json(m: StubMessage) = mapOf(
        "id" to m.id, "sender_id" to m.senderId, "receiver_id" to m.receiverId, "content" to m.content,
        "image_url" to m.url, "message_type" to m.type, "audio_duration" to m.duration, "created_at" to stamp(m.at),
        "is_read" to m.read, "sender_username" to users[m.senderId]?.username,
        "receiver_username" to if (m.receiverId == -1) "Admin skupina" else users[m.receiverId]?.username
    )

    private fun add(from: Int, to: Int, content: String?, type: String, url: String? = null, duration: Int? = null) =
        StubMessage(messages.size + 1, from, to, content, url, type, duration, now()).also { messages += it }

    /** Sender and receiver of a direct message, refused when the pair may not talk. */
    private fun pair(r: Req): Pair<StubUser, StubUser> {
        val pair = user(r, "sender_id") to user(r, "receiver_id")
        if (!canTalk(pair.first.id, pair.second.id)) fail("Nemáte oprávnění psát tomuto uživateli")
        return pair
    }

    private fun file(r: Req, part: String) = r.files[part] ?: fail("Chybí soubor")

    private fun sendFile(r: Req, part: String): Any {
        val (s, t) = pair(r)
        val f = file(r, part)
        return ok(json(add(s.id, t.id, null, "image", StubChatServer.store("files", f.name, f.bytes))), "Soubor odeslán")
    }

    val routes: Map<String, (Req) -> Any> = mapOf(
        "auth/login.php" to { r ->
            val u = users.values.firstOrNull { it.username.equals(r.str("username"), true) && it.password == r.p["password"] }
                ?: fail("Nesprávné uživatelské jméno nebo heslo")
            u.lastLogin = now(); u.lastActive = u.lastLogin
            ok(json(u), "Přihlášení proběhlo úspěšně")
        },
        "auth/register.php" to { r ->
            val (name, email) = r.str("username") to r.str("email")
            val password = r.p["password"].orEmpty()
            if (name.isEmpty() || email.isEmpty() || password.isEmpty()) fail("Vyplňte všechna pole")
            if (users.values.any { it.username.equals(name, true) }) fail("Uživatelské jméno již existuje")
            val chars = ('A'..'Z') + ('0'..'9')
            val code = generateSequence { (1..8).map { chars.random() }.joinToString("") }.first { c -> users.values.none { it.code == c } }
            val u = StubUser(users.lastKey() + 1, name, email, password, "user", code)
            u.lastLogin = now(); u.lastActive = u.lastLogin
            users[u.id] = u
            ok(json(u), "Registrace proběhla úspěšně")
        },
        "auth/logout.php" to { _ -> ok(null, "Odhlášení proběhlo úspěšně") },
        "users/heartbeat.php" to { r -> user(r, "user_id").lastActive = now(); ok(null) },
        "users/set_appear_offline.php" to { r ->
            user(r, "user_id").appearOffline = r.str("appear_offline") in setOf("1", "true")
            ok(null, "Uloženo")
        },
        "users/get_allowed_users.php" to { r ->
            val u = user(r, "user_id")
            val list = users.values.filter { canTalk(u.id, it.id) }.map(::json)
            ok(if (u.isAdmin) list + adminGroup else list)
        },
        "users/get_users.php" to { r -> admin(r, "current_user_id"); ok(users.values.map(::json)) },
        "users/add_contact_by_code.php" to { r ->
            val u = user(r, "user_id")
            val c = users.values.firstOrNull { it.code.equals(r.str("contact_code"), true) }
                ?: fail("Uživatel s tímto kódem neexistuje")
            if (c.id == u.id) fail("Nemůžete přidat sám sebe")
            perms[key(u.id, c.id)] = true
            ok(json(c), "Kontakt byl přidán")
        },
        "users/get_notes.php" to { r ->
            ok(notes[user(r, "user_id").id].orEmpty().toSortedMap().map { (id, note) -> mapOf("contact_id" to id, "note" to note) })
        },
        "users/save_note.php" to { r ->
            val mine = notes.getOrPut(user(r, "user_id").id) { mutableMapOf() }
            val contact = user(r, "contact_id").id
            val note = r.str("note")
            if (note.isEmpty()) mine -= contact else mine[contact] = note
            ok(null, "Poznámka uložena")
        },
        "users/upload_avatar.php" to { r ->
            val u = user(r, "user_id")
            val f = file(r, "avatar")
            u.profileImage = StubChatServer.store("avatars", f.name, f.bytes)
            ok(u.profileImage, "Avatar nahrán")
        },
        "admin/set_chat_permission.php" to { r ->
            admin(r, "admin_id")
            val (a, b) = user(r, "user_id").id to user(r, "target_user_id").id
            if (a == b) fail("Uživatel nemůže mít oprávnění sám k sobě")
            perms[key(a, b)] = r.str("can_communicate") in setOf("true", "1")
            ok(null, "Oprávnění bylo změněno")
        },
        "admin/get_chat_permissions.php" to { r ->
            admin(r, "admin_id")
            ok(users.values.flatMap { a ->
                users.values.filter { it.id > a.id }.map { b ->
                    mapOf(
                        "user_id" to a.id, "target_user_id" to b.id, "username" to a.username,
                        "target_username" to b.username, "can_communicate" to canTalk(a.id, b.id)
                    )
                }
            })
        },
        "admin/set_user_role.php" to { r ->
            admin(r, "admin_id")
            val u = user(r, "user_id")
            u.role = r.str("role").takeIf { it == "admin" || it == "user" } ?: fail("Neplatná role")
            ok(null, "Role byla změněna")
        },
        "admin/get_statistics.php" to { r ->
            admin(r, "admin_id")
            val today = LocalDate.now()
            ok(mapOf(
                "total_users" to users.size, "online_users" to users.values.count(::online),
                "admin_count" to users.values.count { it.isAdmin }, "total_messages" to live().size,
                "messages_today" to live().count { Instant.ofEpochMilli(it.at).atZone(ZoneId.systemDefault()).toLocalDate() == today }
            ))
        },
        "messages/send_message.php" to { r ->
            val (s, t) = pair(r)
            val content = r.str("content").ifEmpty { fail("Zpráva nesmí být prázdná") }
            ok(json(add(s.id, t.id, content, "text")), "Zpráva odeslána")
        },
        "messages/send_file.php" to { r -> sendFile(r, "file") },
        "messages/send_image.php" to { r -> sendFile(r, "image") },
        "messages/send_audio.php" to { r ->
            val (s, t) = pair(r)
            val f = file(r, "audio")
            val url = StubChatServer.store("audio", f.name, f.bytes)
            ok(json(add(s.id, t.id, null, "audio", url, r.int("duration_seconds") ?: 0)), "Hlasová zpráva odeslána")
        },
        "messages/get_messages.php" to { r ->
            val (u, w) = r.int("user_id") to r.int("with_user_id")
            val limit = (r.int("limit") ?: 200).coerceAtLeast(1)
            val chat = live().filter { it.senderId == u && it.receiverId == w || it.senderId == w && it.receiverId == u }
            val lastId = r.int("last_id")
            val beforeId = r.int("before_id")
            if (lastId != null) ok(chat.filter { it.id > lastId }.take(limit).map(::json))
            else {
                val older = if (beforeId != null) chat.filter { it.id < beforeId } else chat
                ok(older.takeLast(limit).map(::json), hasMore = older.size > limit)
            }
        },
        "messages/mark_as_read.php" to { r ->
            val m = live().firstOrNull { it.id == r.int("message_id") } ?: fail("Zpráva neexistuje")
            if (m.receiverId != r.int("user_id")) fail("Zprávu může jako přečtenou označit jen její příjemce")
            m.read = true
            ok(null, "Zpráva označena jako přečtená")
        },
        "messages/delete_message.php" to { r ->
            val m = live().firstOrNull { it.id == r.int("message_id") } ?: fail("Zpráva neexistuje")
            if (m.senderId != r.int("user_id")) fail("Můžete mazat pouze své zprávy")
            m.deleted = true
            ok(null, "Zpráva byla smazána")
        },
        "messages/get_unread_counts.php" to { r ->
            val u = r.int("user_id")
            ok(live().filter { it.receiverId == u && !it.read }.groupingBy { it.senderId }.eachCount().toSortedMap()
                .map { (id, n) -> mapOf("sender_id" to id, "unread_count" to n) })
        },
        "messages/check_new.php" to { r ->
            val (u, since) = r.int("user_id") to (r.int("since_id") ?: 0)
            mapOf("messages" to live().filter { it.receiverId == u && !it.read && it.id > since }.map {
                mapOf(
                    "id" to it.id, "sender_id" to it.senderId, "sender_username" to users[it.senderId]?.username,
                    "preview" to (if (it.type == "text") it.content else null), "message_type" to it.type
                )
            })
        },
        "messages/admin_group_messages.php" to { r ->
            if (r.method == "POST") {
                val s = admin(r, "sender_id")
                val content = r.str("content").ifEmpty { fail("Zpráva nesmí být prázdná") }
                val type = r.str("type").takeIf { it in setOf("text", "image", "audio") } ?: "text"
                ok(json(add(s.id, -1, content, type)), "Zpráva odeslána")
            } else {
                admin(r, "user_id")
                val limit = (r.int("limit") ?: 50).coerceAtLeast(1)
                val skip = ((r.int("page") ?: 1).coerceAtLeast(1) - 1) * limit
                ok(live().filter { it.receiverId == -1 }.dropLast(skip).takeLast(limit).map(::json))
            }
        }
    )
}
