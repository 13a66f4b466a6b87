// Stands in for the family hub server, which can't be had here: the HTTP API and the WebSocket at
// /api/hub/socket that the app calls, served by OkHttp's MockWebServer on a loopback port, its own
// code written from the app's calls, with its state (families, members, devices, invites, friend
// families, calls, chats) kept in memory and every answer read from that state.
package hub

/*
 * The WebSocket at /api/hub/socket carries one JSON object per text message.
 *
 * Device to hub (each also carries v:3 and requestId):
 *   register     {deviceId, token, standbyMode, pushToken, client}
 *   call         {toMemberId}
 *   answerCall   {callId}
 *   declineCall  {callId}
 *   hangup       {callId}
 *   offer/answer {callId, negotiationId, description{type, sdp}}
 *   iceCandidate {callId, negotiationId, candidate{candidate, sdpMid, sdpMLineIndex}}
 *   retryPeer    {callId}
 *   chatSend     {toMemberId, kind, body, clientMsgId}
 *   chatSync     {since}
 *
 * Hub to device:
 *   registered   {deviceId, memberId, memberName, role, isHead, familyName, lockDial?}  answers register
 *   members      {members[{memberId, name, photoKey, online, role, nickname, group}]}  after register
 *                and after every change; the device's own member is left out, group is "" for the
 *                family and the friend family's name for a friend member
 *   calling      {callId, status:"ringing", fromDeviceId, fromMemberId, toMemberId, toMemberName}
 *                to the calling device: the call exists and rings
 *   incomingCall {callId, status:"ringing", fromDeviceId, fromMemberId, fromMemberName, toMemberId}
 *                to each connected device of the called member, also when one registers while it rings
 *   callAnswered {callId, status:"connected", fromDeviceId, fromMemberId, toMemberId, answeredDeviceId}
 *                to the caller's device and every device of the called member
 *   startPeer    {callId, negotiationId, offererDeviceId}  to both devices of an answered call (and
 *                again after retryPeer); only the offerer makes the offer
 *   callDeclined {callId, status:"ended", reason:"declined", ...}  to the other devices of the call
 *   callEnded    {callId, status:"ended", reason, byDeviceId?, ...}  reason: hangup, cancelled, noAnswer
 *   callFailed   {toMemberId, reason}  a call that could not start: NOT_FOUND, BUSY, NO_DEVICE
 *   callState    {callId, status, fromDeviceId, fromMemberId, toMemberId, answeredDeviceId}  after
 *                register, for an answered call this device is part of
 *   offer/answer/iceCandidate  relayed to the other device of the call, as sent, plus fromDeviceId
 *   chat         {id, fromMemberId, fromMemberName, toMemberId, kind, body, at, clientMsgId}  to the
 *                recipient's devices and the sender's other devices
 *   chatAck      {clientMsgId, id, at, toMemberId}  to the sending device
 *   chatHistory  {messages[chat objects without type], now}  answers chatSync
 *   settings     {lockDial}  to a member's devices when the family changes it
 *   error        {error, callId?}  BAD_CALL (no such live call for this device), NOT_FOUND,
 *                NOT_REGISTERED, BAD_MESSAGE
 * Closes: 4003 "revoked" for a removed device, 4003 "unknown device" for bad credentials, 4001
 * "duplicate connection" for the older socket when a device registers again.
 *
 * Push data (the map the app's push service reads), kept per device for devices that are not
 * connected and have a push token: {type:"call", callId, fromMemberName, sentAt},
 * {type:"chat", id, fromMemberId, fromMemberName, kind, body, at}, {type:"settings", lockDial "1"|"0"}.
 */

import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * The hub. `start()` serves it on a loopback port and returns the base URL for the app's
 * `myhome.baseUrl` setting. The Java system property `hub.adminPassword` (with `hub.familyName`)
 * seeds a family for the admin set-up; [seedFamily] does the same from a test.
 */
class HubServer {
  private val server = MockWebServer()
  private val lock = Any()
  private val random = SecureRandom()
  private val timer = Executors.newSingleThreadScheduledExecutor { r ->
    Thread(r, "hub-timer").apply { isDaemon = true }
  }

  private class Family(val id: String, var name: String, val adminPassword: String?)
  private class Member(val id: String, val familyId: String, var name: String, var role: String) {
    /** No face is ever set here, so the app draws its own icon. */
    val photoKey = ""
    var lockDial: Boolean? = null
    /** How other members are called on this member's phones, by their memberId. */
    val nicknames = LinkedHashMap<String, String>()
  }
  private class Device(
    val id: String, val token: String, val memberId: String, val displayName: String,
    var pushToken: String, val enteredBy: String?,
  ) {
    var client = ""
  }
  /** A member's invite (memberId set) or a friend family's invite (linkId set). */
  private class Invite(
    val code: String, val token: String, val expiresAt: Long, val familyId: String,
    val memberId: String?, val linkId: String?,
  )
  private class Link(val id: String, val familyA: String, val invitedName: String, val parentName: String) {
    var familyB: String? = null
    /** Members each family lets the other family reach, by familyId. */
    val offers = HashMap<String, MutableSet<String>>()
    /** (member of familyA, member of familyB) who may call each other. */
    val pairs = LinkedHashSet<Pair<String, String>>()
  }
  private class Account(val uid: String, val familyId: String, val memberId: String)
  private class Call(
    val id: String, val fromDeviceId: String, val fromMemberId: String, val toMemberId: String,
    val startedAt: Long,
  ) {
    var status = "ringing"
    var answeredDeviceId: String? = null
    var answeredAt = 0L
    var endedAt = 0L
    var reason = ""
    var negotiationId = ""
  }
  private class Chat(
    val id: String, val fromMemberId: String, val toMemberId: String, val kind: String,
    val body: String, val at: Long, val clientMsgId: String,
  )
  private class ApiError(val status: Int, val code: String, val extra: JSONObject = JSONObject()) :
    Exception(code)

  private val families = LinkedHashMap<String, Family>()
  private val members = LinkedHashMap<String, Member>()
  private val devices = LinkedHashMap<String, Device>()
  private val revoked = HashSet<String>()
  private val invites = ArrayList<Invite>()
  private val links = LinkedHashMap<String, Link>()
  private val accounts = HashMap<String, Account>()
  private val calls = ArrayList<Call>()
  private val chats = ArrayList<Chat>()
  /** Registered sockets by deviceId. */
  private val online = HashMap<String, Conn>()
  private val sentLog = HashMap<String, MutableList<JSONObject>>()
  private val pushLog = HashMap<String, MutableList<Map<String, String>>>()
  private var version = JSONObject().put("versionCode", 13).put("versionName", "0.8.1").put("file", "")
  private var adminFailures = 0
  private var adminLockedUntil = 0L

  /** How long a call rings before the hub ends it as noAnswer; a test may shorten it. */
  @Volatile var ringMs = RING_MS

  /** Held here so that the quieter level stays set. */
  private val serverLog = Logger.getLogger(MockWebServer::class.java.name).apply { level = Level.WARNING }

  init {
    System.getProperty("hub.adminPassword")?.takeIf { it.isNotEmpty() }?.let {
      seedFamily(System.getProperty("hub.familyName", "우리집"), it)
    }
  }

  /** Starts on a loopback port and returns the base URL, e.g. http://localhost:40123. */
  fun start(): String {
    server.dispatcher = Router()
    server.start()
    return server.url("/").toString().trimEnd('/')
  }

  fun shutdown() {
    timer.shutdownNow()
    server.shutdown()
  }

  /** A family with no members yet, whose admin set-up takes [adminPassword]; returns its id. */
  fun seedFamily(name: String, adminPassword: String): String = synchronized(lock) {
    newId().also { families[it] = Family(it, name, adminPassword) }
  }

  /** What /dl/version.json answers. */
  fun setVersion(versionCode: Int, versionName: String, file: String = "") = synchronized(lock) {
    version = JSONObject().put("versionCode", versionCode).put("versionName", versionName).put("file", file)
  }

  /** The names of the families the hub holds. */
  fun familyNames(): List<String> = synchronized(lock) { families.values.map { it.name } }

  /** Every message the hub sent to this device's sockets, oldest first. */
  fun sent(deviceId: String): List<JSONObject> = synchronized(lock) {
    sentLog[deviceId].orEmpty().map { JSONObject(it.toString()) }
  }

  /** Push data the hub had for this device while it was not connected, oldest first. */
  fun pushes(deviceId: String): List<Map<String, String>> = synchronized(lock) {
    pushLog[deviceId].orEmpty().toList()
  }

  /** Drops the device's socket as a lost network would (close 1001); the device is offline until it connects again. */
  fun drop(deviceId: String) = synchronized(lock) {
    online.remove(deviceId)?.let {
      it.ws?.close(1001, "going away")
      membersChanged()
    }
  }

  // ---- HTTP ----

  private inner class Router : Dispatcher() {
    override fun dispatch(request: RecordedRequest): MockResponse {
      val path = request.requestUrl?.encodedPath ?: request.path.orEmpty()
      return try {
        when {
          path == "/api/hub/socket" -> MockResponse().withWebSocketUpgrade(Conn())
          path == "/dl/version.json" -> json(200, synchronized(lock) { JSONObject(version.toString()) })
          path == "/api/calls" || path == "/api/ice" -> json(200, synchronized(lock) {
            val device = device(request.getHeader("x-device-id").orEmpty(), request.getHeader("x-device-token").orEmpty())
            if (path == "/api/ice") JSONObject().put("turn", "off").put("iceServers", JSONArray()
              .put(JSONObject().put("urls", JSONArray().put("stun:${request.requestUrl?.host}:3478"))))
            else history(members.getValue(device.memberId))
          })
          else -> {
            val body = runCatching { JSONObject(request.body.readUtf8()) }.getOrDefault(JSONObject())
            json(200, synchronized(lock) { api(path, body) })
          }
        }
      } catch (e: ApiError) {
        json(e.status, e.extra.put("error", e.code))
      } catch (e: RuntimeException) {
        serverLog.log(Level.WARNING, "hub: $path failed", e)
        json(500, JSONObject().put("error", "SERVER"))
      }
    }
  }

  private fun json(status: Int, body: JSONObject) = MockResponse().setResponseCode(status)
    .setHeader("Content-Type", "application/json").setBody(body.toString())

  private fun ok() = JSONObject().put("ok", true)

  private fun api(path: String, body: JSONObject): JSONObject = when (path) {
    "/api/invites/redeem" -> redeem(body)
    "/api/invites/preview" -> {
      val invite = liveInvite(token = body.optString("token")) ?: throw ApiError(404, "BAD_LINK")
      val link = invite.linkId?.let { links[it] }
      if (link != null) JSONObject().put("familyName", link.invitedName).put("memberName", link.parentName)
      else JSONObject().put("familyName", label(families.getValue(invite.familyId)))
        .put("memberName", members.getValue(invite.memberId!!).name)
    }
    "/api/devices/push-token" -> {
      val device = device(body.optString("deviceId"), body.optString("token"))
      device.pushToken = body.optString("pushToken")
      device.client = body.optString("client")
      ok()
    }
    "/api/admin/state" -> {
      val family = admin(body)
      JSONObject().put("familyName", family.name).put("members", JSONArray(familyMembers(family.id).map { m ->
        JSONObject().put("memberId", m.id).put("name", m.name).put("role", m.role)
          .put("devices", JSONArray(devicesOf(m.id).map {
            JSONObject().put("deviceId", it.id).put("displayName", it.displayName).put("online", online.containsKey(it.id))
          }))
      }))
    }
    "/api/admin/members/create" -> {
      val family = admin(body)
      val member = addMember(family.id, name(body, "name"), "member")
      membersChanged()
      JSONObject().put("member", JSONObject().put("memberId", member.id).put("name", member.name))
    }
    "/api/admin/invites/create" -> {
      val family = admin(body)
      JSONObject().put("invite", inviteJson(newInvite(family.id, familyMember(family, body.optString("memberId")).id, null)))
    }
    "/api/admin/devices/promote" -> {
      val family = admin(body)
      val device = devices[body.optString("deviceId")] ?: throw ApiError(404, "NOT_FOUND")
      val member = familyMember(family, device.memberId)
      setRole(member, if (body.optBoolean("isAdmin")) "head" else "member")
      membersChanged()
      ok()
    }
    "/api/account/enter" -> enter(body)
    "/api/account/delete" -> {
      val me = authMember(body)
      val family = families.getValue(me.familyId)
      head(me)
      if (body.optString("confirmName").trim() != family.name) throw ApiError(400, "BAD_NAME")
      deleteFamily(family)
      membersChanged()
      ok()
    }
    else -> if (path.startsWith("/api/family/")) family(path.removePrefix("/api/family/"), body)
    else throw ApiError(404, "NOT_FOUND")
  }

  private fun family(action: String, body: JSONObject): JSONObject {
    val me = authMember(body)
    val family = families.getValue(me.familyId)
    if (action == "state") return familyState(family)
    head(me)
    var answer = ok()
    when (action) {
      "name" -> family.name = name(body, "name")
      "members/create" -> {
        val member = addMember(family.id, name(body, "name"), "member")
        answer = JSONObject().put("member", JSONObject().put("memberId", member.id).put("name", member.name))
      }
      "members/update" -> {
        val member = familyMember(family, body.optString("memberId"))
        if (body.has("name")) member.name = name(body, "name")
        if (body.has("lockDial")) {
          member.lockDial = body.optBoolean("lockDial")
          sendSettings(member)
        }
      }
      "members/delete" -> {
        val member = familyMember(family, body.optString("memberId"))
        if (member.role == "head" && familyMembers(family.id).count { it.role == "head" } == 1) {
          throw ApiError(409, "LAST_HEAD")
        }
        removeMember(member)
      }
      "members/nickname" -> {
        val viewer = familyMember(family, body.optString("viewerMemberId"))
        val member = familyMember(family, body.optString("memberId"))
        val nickname = body.optString("nickname").trim()
        if (nickname.isEmpty()) viewer.nicknames.remove(member.id) else viewer.nicknames[member.id] = nickname
      }
      "invites/create" -> answer = JSONObject()
        .put("invite", inviteJson(newInvite(family.id, familyMember(family, body.optString("memberId")).id, null)))
      "friends/invite" -> {
        val parentName = name(body, "parentName")
        val link = Link(newId(), family.id, body.optString("familyName").trim(), parentName)
        links[link.id] = link
        answer = JSONObject().put("linkId", link.id).put("invite", inviteJson(newInvite(family.id, null, link.id)))
      }
      "friends/offer" -> {
        val link = linkOf(family, body.optString("linkId"))
        val member = familyMember(family, body.optString("memberId"))
        val offered = link.offers.getOrPut(family.id) { LinkedHashSet() }
        if (body.optBoolean("offered")) offered.add(member.id)
        else {
          offered.remove(member.id)
          link.pairs.removeAll { it.first == member.id || it.second == member.id }
        }
      }
      "friends/pair" -> {
        val link = linkOf(family, body.optString("linkId"))
        val other = link.other(family.id) ?: throw ApiError(404, "NOT_FOUND")
        val mine = familyMember(family, body.optString("myMemberId"))
        val theirs = familyMember(families.getValue(other), body.optString("theirMemberId"))
        val pair = if (family.id == link.familyA) mine.id to theirs.id else theirs.id to mine.id
        if (body.optBoolean("on")) {
          if (link.offers[other]?.contains(theirs.id) != true) throw ApiError(409, "NOT_OFFERED")
          link.pairs.add(pair)
        } else {
          link.pairs.remove(pair)
        }
      }
      "friends/unlink" -> {
        val link = linkOf(family, body.optString("linkId"))
        links.remove(link.id)
        invites.removeAll { it.linkId == link.id }
      }
      else -> throw ApiError(404, "NOT_FOUND")
    }
    membersChanged()
    return answer
  }

  private fun familyState(family: Family): JSONObject {
    val now = System.currentTimeMillis()
    val memberArray = JSONArray(familyMembers(family.id).map { m ->
      val entry = JSONObject().put("memberId", m.id).put("name", m.name).put("photoKey", m.photoKey)
        .put("role", m.role).put("online", isOnline(m)).put("hasDevice", devicesOf(m.id).isNotEmpty())
        .put("nicknames", JSONObject(m.nicknames)).put("lockDial", m.lockDial ?: JSONObject.NULL)
      invites.firstOrNull { it.memberId == m.id && it.expiresAt > now }?.let { entry.put("invite", inviteJson(it)) }
      entry
    })
    val friendArray = JSONArray()
    for (link in links.values) {
      val other = link.other(family.id)
      val entry = JSONObject().put("linkId", link.id)
        .put("myOffered", JSONArray(link.offers[family.id].orEmpty().toList()))
      if (other == null) {
        // A friend family invited by this family that has not joined yet.
        if (link.familyA != family.id) continue
        entry.put("name", link.invitedName.ifEmpty { link.parentName }).put("joined", false)
          .put("members", JSONArray()).put("pairs", JSONArray())
        invites.firstOrNull { it.linkId == link.id && it.expiresAt > now }?.let { entry.put("invite", inviteJson(it)) }
      } else {
        val offered = link.offers[other].orEmpty()
        entry.put("name", label(families.getValue(other))).put("joined", true)
          .put("members", JSONArray(familyMembers(other).map {
            JSONObject().put("memberId", it.id).put("name", it.name).put("offered", offered.contains(it.id))
          }))
          .put("pairs", JSONArray(link.pairsFor(family.id).map { JSONObject().put("mine", it.first).put("theirs", it.second) }))
      }
      friendArray.put(entry)
    }
    return JSONObject().put("familyName", family.name).put("familyLabel", label(family))
      .put("members", memberArray).put("friends", friendArray)
  }

  private fun redeem(body: JSONObject): JSONObject {
    val byCode = body.has("code")
    val invite = (if (byCode) liveInvite(code = body.optString("code").trim()) else liveInvite(token = body.optString("token")))
      ?: throw ApiError(404, if (byCode) "BAD_CODE" else "BAD_LINK")
    invites.remove(invite)
    val link = invite.linkId?.let { links[it] }
    val member = if (link != null) {
      // A friend family's invite makes that family, with the invited parent as its head.
      val family = Family(newId(), link.invitedName, null)
      families[family.id] = family
      link.familyB = family.id
      addMember(family.id, link.parentName, "head")
    } else {
      invite.memberId?.let { members[it] } ?: throw ApiError(404, if (byCode) "BAD_CODE" else "BAD_LINK")
    }
    val device = addDevice(member, body.optString("displayName"), body.optString("pushToken"), null)
    membersChanged()
    return JSONObject().put("deviceId", device.id).put("token", device.token).put("memberId", member.id)
  }

  private fun enter(body: JSONObject): JSONObject {
    val user = runCatching {
      val token = body.optString("idToken")
      require(token.startsWith("stub."))
      JSONObject(String(Base64.getUrlDecoder().decode(token.removePrefix("stub.")), Charsets.UTF_8))
    }.getOrNull()
    val uid = user?.optString("uid").orEmpty()
    if (uid.isEmpty()) throw ApiError(401, "BAD_SIGN_IN")
    val account = accounts[uid]
    val created = account == null
    val member: Member
    if (account == null) {
      if (!body.has("parentName")) throw ApiError(404, "NO_ACCOUNT")
      val consent = body.optJSONObject("consent")
      if (consent == null || listOf("terms", "privacy", "guardian").any { !consent.optBoolean(it) }) {
        throw ApiError(400, "CONSENT_REQUIRED")
      }
      val parentName = name(body, "parentName")
      val family = Family(newId(), body.optString("familyName").trim(), null)
      families[family.id] = family
      member = addMember(family.id, parentName, "head")
      accounts[uid] = Account(uid, family.id, member.id)
    } else {
      val family = families.getValue(account.familyId)
      if (body.optString("who") == "?") {
        return JSONObject().put("choose", true).put("members", JSONArray(familyMembers(family.id).map {
          JSONObject().put("memberId", it.id).put("name", it.name).put("self", it.id == account.memberId)
        }))
      }
      if (devices.values.count { it.enteredBy == uid } >= MAX_ACCOUNT_DEVICES) throw ApiError(409, "TOO_MANY_DEVICES")
      member = when {
        body.has("asMemberId") -> familyMember(family, body.optString("asMemberId"))
        body.has("asNewName") -> addMember(family.id, name(body, "asNewName"), "member")
        else -> members.getValue(account.memberId)
      }
    }
    val device = addDevice(member, body.optString("displayName"), body.optString("pushToken"), uid)
    membersChanged()
    return JSONObject().put("deviceId", device.id).put("token", device.token).put("memberId", member.id)
      .put("created", created).put("self", member.id == accounts.getValue(uid).memberId)
  }

  private fun history(me: Member): JSONObject = JSONObject().put("calls", JSONArray(
    calls.filter { it.status == "ended" && (it.fromMemberId == me.id || it.toMemberId == me.id) }.take(50).map { c ->
      val outgoing = c.fromMemberId == me.id
      val peer = members[if (outgoing) c.toMemberId else c.fromMemberId]
      JSONObject().put("callId", c.id).put("startedAt", c.startedAt).put("direction", if (outgoing) "out" else "in")
        .put("peerName", peer?.let { nameFor(me, it) } ?: "").put("peerMemberId", peer?.id ?: "")
        .put("answeredAfterMs", if (c.answeredAt == 0L) JSONObject.NULL else c.answeredAt - c.startedAt)
        .put("talkedMs", if (c.answeredAt == 0L) JSONObject.NULL else c.endedAt - c.answeredAt)
        .put("missed", !outgoing && c.answeredAt == 0L && c.reason != "declined")
        .put("reason", c.reason)
    },
  ))

  // ---- state helpers ----

  private fun newId() = hex(8)

  private fun hex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

  private fun name(body: JSONObject, key: String) =
    body.optString(key).trim().ifEmpty { throw ApiError(400, "BAD_NAME") }

  private fun device(id: String, token: String) =
    devices[id]?.takeIf { token.isNotEmpty() && it.token == token } ?: throw ApiError(403, "BAD_DEVICE")

  private fun authMember(body: JSONObject): Member {
    val auth = body.optJSONObject("auth") ?: JSONObject()
    return members.getValue(device(auth.optString("deviceId"), auth.optString("token")).memberId)
  }

  private fun head(member: Member) {
    if (member.role != "head") throw ApiError(403, "NOT_HEAD")
  }

  private fun admin(body: JSONObject): Family {
    val now = System.currentTimeMillis()
    if (now < adminLockedUntil) {
      throw ApiError(429, "TOO_MANY_ATTEMPTS", JSONObject().put("retryAfterMs", adminLockedUntil - now))
    }
    val password = body.optJSONObject("auth")?.optString("password").orEmpty()
    val family = families.values.firstOrNull { password.isNotEmpty() && it.adminPassword == password }
    if (family == null) {
      if (++adminFailures >= ADMIN_TRIES) {
        adminFailures = 0
        adminLockedUntil = now + ADMIN_LOCK_MS
      }
      throw ApiError(403, "BAD_PASSWORD")
    }
    adminFailures = 0
    return family
  }

  private fun familyMembers(familyId: String) = members.values.filter { it.familyId == familyId }

  private fun familyMember(family: Family, memberId: String) =
    members[memberId]?.takeIf { it.familyId == family.id } ?: throw ApiError(404, "NOT_FOUND")

  private fun devicesOf(memberId: String) = devices.values.filter { it.memberId == memberId }

  private fun isOnline(member: Member) = devicesOf(member.id).any { online.containsKey(it.id) }

  /** The family's name, or its heads' names while it has none. */
  private fun label(family: Family) =
    family.name.ifEmpty { familyMembers(family.id).filter { it.role == "head" }.joinToString(", ") { it.name } }

  private fun nameFor(viewer: Member, member: Member) = viewer.nicknames[member.id] ?: member.name

  private fun addMember(familyId: String, name: String, role: String) =
    Member(newId(), familyId, name, role).also { members[it.id] = it }

  private fun addDevice(member: Member, displayName: String, pushToken: String, enteredBy: String?) =
    Device(newId(), hex(16), member.id, displayName, pushToken, enteredBy).also { devices[it.id] = it }

  private fun setRole(member: Member, role: String) {
    if (member.role == "head" && role != "head" && familyMembers(member.familyId).count { it.role == "head" } == 1) {
      throw ApiError(409, "LAST_HEAD")
    }
    member.role = role
  }

  private fun liveInvite(code: String? = null, token: String? = null): Invite? {
    val now = System.currentTimeMillis()
    return invites.firstOrNull {
      it.expiresAt > now && ((code != null && it.code == code) || (token != null && it.token == token))
    }
  }

  /** A new invite replaces the member's earlier one. */
  private fun newInvite(familyId: String, memberId: String?, linkId: String?): Invite {
    if (memberId != null) invites.removeAll { it.memberId == memberId }
    var code: String
    do code = "%06d".format(random.nextInt(1_000_000)) while (invites.any { it.code == code })
    return Invite(code, hex(32), System.currentTimeMillis() + INVITE_MS, familyId, memberId, linkId)
      .also { invites.add(it) }
  }

  private fun inviteJson(invite: Invite) =
    JSONObject().put("code", invite.code).put("token", invite.token).put("expiresAt", invite.expiresAt)

  private fun Link.other(familyId: String): String? = when (familyId) {
    familyA -> familyB
    familyB -> familyA
    else -> null
  }

  /** The pairs as (this family's member, the other family's member). */
  private fun Link.pairsFor(familyId: String) = pairs.map { if (familyId == familyA) it else it.second to it.first }

  private fun linkOf(family: Family, linkId: String) =
    links[linkId]?.takeIf { it.familyA == family.id || it.familyB == family.id } ?: throw ApiError(404, "NOT_FOUND")

  private fun revoke(device: Device) {
    devices.remove(device.id)
    revoked.add(device.id)
    online.remove(device.id)?.ws?.close(4003, "revoked")
  }

  private fun removeMember(member: Member) {
    members.remove(member.id)
    devicesOf(member.id).forEach { revoke(it) }
    invites.removeAll { it.memberId == member.id }
    members.values.forEach { it.nicknames.remove(member.id) }
    for (link in links.values) {
      link.offers.values.forEach { it.remove(member.id) }
      link.pairs.removeAll { it.first == member.id || it.second == member.id }
    }
    accounts.values.removeAll { it.memberId == member.id }
  }

  private fun deleteFamily(family: Family) {
    val ids = familyMembers(family.id).map { it.id }.toSet()
    familyMembers(family.id).forEach { removeMember(it) }
    links.values.filter { it.familyA == family.id || it.familyB == family.id }.forEach { link ->
      links.remove(link.id)
      invites.removeAll { it.linkId == link.id }
    }
    invites.removeAll { it.familyId == family.id }
    accounts.values.removeAll { it.familyId == family.id }
    chats.removeAll { it.fromMemberId in ids || it.toMemberId in ids }
    calls.removeAll { it.fromMemberId in ids || it.toMemberId in ids }
    families.remove(family.id)
  }

  /** Whom a member may call and chat with, each with its group ("" for the own family). */
  private fun contacts(me: Member): List<Pair<Member, String>> {
    val found = LinkedHashMap<String, Pair<Member, String>>()
    familyMembers(me.familyId).filter { it.id != me.id }.forEach { found[it.id] = it to "" }
    for (link in links.values) {
      val other = link.other(me.familyId) ?: continue
      val group = label(families.getValue(other))
      for ((mine, theirs) in link.pairsFor(me.familyId)) {
        if (mine == me.id) members[theirs]?.let { found.putIfAbsent(it.id, it to group) }
      }
      // Heads of linked families reach each other.
      if (me.role == "head") {
        familyMembers(other).filter { it.role == "head" }.forEach { found.putIfAbsent(it.id, it to group) }
      }
    }
    return found.values.toList()
  }

  // ---- WebSocket ----

  private inner class Conn : WebSocketListener() {
    var ws: WebSocket? = null
    var deviceId: String? = null

    override fun onOpen(webSocket: WebSocket, response: Response) {
      ws = webSocket
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
      ws = webSocket
      synchronized(lock) {
        val message = runCatching { JSONObject(text) }.getOrNull()
        if (message == null) send(this, error("BAD_MESSAGE", null)) else handle(this, message)
      }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
      webSocket.close(1000, null)
      gone(this)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(this)

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(this)
  }

  private fun gone(conn: Conn) = synchronized(lock) {
    val id = conn.deviceId ?: return@synchronized
    if (online[id] === conn) {
      online.remove(id)
      membersChanged()
    }
  }

  private fun send(conn: Conn, message: JSONObject) {
    conn.deviceId?.let { sentLog.getOrPut(it) { ArrayList() }.add(message) }
    conn.ws?.send(message.toString())
  }

  /** Sends to the device's socket; false when it has none. */
  private fun toDevice(deviceId: String, message: JSONObject): Boolean {
    val conn = online[deviceId] ?: return false
    send(conn, message)
    return true
  }

  private fun push(device: Device, data: Map<String, String>) {
    if (device.pushToken.isNotEmpty() && !online.containsKey(device.id)) {
      pushLog.getOrPut(device.id) { ArrayList() }.add(data)
    }
  }

  private fun error(code: String, callId: String?) =
    JSONObject().put("type", "error").put("error", code).apply { if (callId != null) put("callId", callId) }

  private fun handle(conn: Conn, message: JSONObject) {
    val type = message.optString("type")
    if (type == "register") return register(conn, message)
    val device = conn.deviceId?.let { devices[it] } ?: return send(conn, error("NOT_REGISTERED", null))
    val me = members.getValue(device.memberId)
    val callId = message.optString("callId")
    val call = calls.firstOrNull { it.id == callId && it.status != "ended" }
    when (type) {
      "call" -> placeCall(device, me, message.optString("toMemberId"))
      "answerCall" -> when {
        call != null && call.status == "ringing" && call.toMemberId == me.id -> {
          call.status = "connected"
          call.answeredDeviceId = device.id
          call.answeredAt = System.currentTimeMillis()
          call.negotiationId = newId()
          callParties(call, null).forEach { toDevice(it, callJson("callAnswered", call)) }
          startPeer(call, call.fromDeviceId)
        }
        // A repeated answer from the device that answered.
        call != null && call.answeredDeviceId == device.id -> toDevice(device.id, callJson("callAnswered", call))
        else -> send(conn, error("BAD_CALL", callId))
      }
      "declineCall" ->
        if (call != null && call.status == "ringing" && call.toMemberId == me.id) endCall(call, "declined", device.id)
        else send(conn, error("BAD_CALL", callId))
      "hangup" -> when {
        call != null && call.status == "ringing" && call.fromDeviceId == device.id -> endCall(call, "cancelled", device.id)
        call != null && call.status == "ringing" && call.toMemberId == me.id -> endCall(call, "declined", device.id)
        call != null && device.id in listOf(call.fromDeviceId, call.answeredDeviceId) -> endCall(call, "hangup", device.id)
        else -> send(conn, error("BAD_CALL", callId))
      }
      "retryPeer" ->
        if (call != null && call.status == "connected" && device.id in listOf(call.fromDeviceId, call.answeredDeviceId)) {
          call.negotiationId = newId()
          startPeer(call, device.id)
        } else send(conn, error("BAD_CALL", callId))
      "offer", "answer", "iceCandidate" -> {
        val other = when {
          call == null || call.status != "connected" -> null
          device.id == call.fromDeviceId -> call.answeredDeviceId
          device.id == call.answeredDeviceId -> call.fromDeviceId
          else -> null
        }
        if (other == null) return send(conn, error("BAD_CALL", callId))
        val relayed = JSONObject().put("type", type).put("callId", callId)
          .put("negotiationId", message.optString("negotiationId")).put("fromDeviceId", device.id)
        if (type == "iceCandidate") relayed.put("candidate", message.optJSONObject("candidate") ?: JSONObject())
        else relayed.put("description", message.optJSONObject("description") ?: JSONObject())
        toDevice(other, relayed)
      }
      "chatSend" -> sendChat(conn, device, me, message)
      "chatSync" -> {
        val since = message.optLong("since")
        val list = chats.filter { (it.fromMemberId == me.id || it.toMemberId == me.id) && it.at > since }
        send(conn, JSONObject().put("type", "chatHistory").put("now", System.currentTimeMillis())
          .put("messages", JSONArray(list.map { chatJson(it, me).apply { remove("type") } })))
      }
      else -> send(conn, error("BAD_MESSAGE", null))
    }
  }

  private fun register(conn: Conn, message: JSONObject) {
    val id = message.optString("deviceId")
    val device = devices[id]?.takeIf { it.token == message.optString("token") }
    if (device == null) {
      conn.ws?.close(4003, if (id in revoked) "revoked" else "unknown device")
      return
    }
    val earlier = online[id]
    conn.deviceId = id
    online[id] = conn
    if (earlier != null && earlier !== conn) earlier.ws?.close(4001, "duplicate connection")
    message.optString("pushToken").takeIf { it.isNotEmpty() }?.let { device.pushToken = it }
    device.client = message.optString("client")
    val me = members.getValue(device.memberId)
    val registered = JSONObject().put("type", "registered").put("deviceId", id).put("memberId", me.id)
      .put("memberName", me.name).put("role", me.role).put("isHead", me.role == "head")
      .put("familyName", families[me.familyId]?.name ?: "")
    me.lockDial?.let { registered.put("lockDial", it) }
    send(conn, registered)
    membersChanged()
    for (call in calls.filter { it.status != "ended" }) {
      when {
        call.status == "ringing" && call.toMemberId == me.id -> send(conn, incomingJson(call, me))
        call.status == "connected" && id in listOf(call.fromDeviceId, call.answeredDeviceId) ->
          send(conn, callJson("callState", call))
      }
    }
  }

  private fun membersChanged() {
    for ((deviceId, conn) in online) {
      val me = devices[deviceId]?.let { members[it.memberId] } ?: continue
      send(conn, JSONObject().put("type", "members").put("members", JSONArray(contacts(me).map { (m, group) ->
        JSONObject().put("memberId", m.id).put("name", m.name).put("photoKey", m.photoKey)
          .put("online", isOnline(m)).put("role", m.role).put("nickname", me.nicknames[m.id] ?: "")
          .put("group", group)
      })))
    }
  }

  private fun sendSettings(member: Member) {
    val lockDial = member.lockDial == true
    for (device in devicesOf(member.id)) {
      if (!toDevice(device.id, JSONObject().put("type", "settings").put("lockDial", lockDial))) {
        push(device, mapOf("type" to "settings", "lockDial" to if (lockDial) "1" else "0"))
      }
    }
  }

  private fun callJson(type: String, call: Call) = JSONObject().put("type", type).put("callId", call.id)
    .put("status", call.status).put("fromDeviceId", call.fromDeviceId).put("fromMemberId", call.fromMemberId)
    .put("toMemberId", call.toMemberId).apply {
      call.answeredDeviceId?.let { put("answeredDeviceId", it) }
      if (call.status == "ended") put("reason", call.reason)
    }

  private fun incomingJson(call: Call, callee: Member) = callJson("incomingCall", call)
    .put("fromMemberName", members[call.fromMemberId]?.let { nameFor(callee, it) } ?: "")

  /** The call's devices but [except]: the caller's, and the callee's answering one or all of them. */
  private fun callParties(call: Call, except: String?): List<String> {
    val callee = call.answeredDeviceId?.let { listOf(it) } ?: devicesOf(call.toMemberId).map { it.id }
    return (listOf(call.fromDeviceId) + callee).filter { it != except }
  }

  private fun placeCall(device: Device, me: Member, toMemberId: String) {
    val target = contacts(me).firstOrNull { it.first.id == toMemberId }?.first
    val live = calls.filter { it.status != "ended" }
    val reason = when {
      target == null -> "NOT_FOUND"
      live.any { device.id in listOf(it.fromDeviceId, it.answeredDeviceId) } -> "BUSY"
      live.any { it.fromMemberId == target.id || it.toMemberId == target.id } -> "BUSY"
      devicesOf(target.id).isEmpty() -> "NO_DEVICE"
      else -> null
    }
    if (target == null || reason != null) {
      toDevice(device.id, JSONObject().put("type", "callFailed").put("toMemberId", toMemberId).put("reason", reason))
      return
    }
    val call = Call(newId(), device.id, me.id, target.id, System.currentTimeMillis())
    calls.add(0, call)
    toDevice(device.id, callJson("calling", call).put("toMemberName", nameFor(me, target)))
    val incoming = incomingJson(call, target)
    for (callee in devicesOf(target.id)) {
      if (!toDevice(callee.id, incoming)) {
        push(callee, mapOf(
          "type" to "call", "callId" to call.id, "fromMemberName" to incoming.optString("fromMemberName"),
          "sentAt" to call.startedAt.toString(),
        ))
      }
    }
    timer.schedule(Runnable {
      synchronized(lock) { if (call.status == "ringing") endCall(call, "noAnswer", null) }
    }, ringMs, TimeUnit.MILLISECONDS)
  }

  private fun startPeer(call: Call, offererDeviceId: String) {
    val start = JSONObject().put("type", "startPeer").put("callId", call.id)
      .put("negotiationId", call.negotiationId).put("offererDeviceId", offererDeviceId)
    listOfNotNull(call.fromDeviceId, call.answeredDeviceId).forEach { toDevice(it, start) }
  }

  private fun endCall(call: Call, reason: String, byDeviceId: String?) {
    val parties = callParties(call, byDeviceId)
    call.status = "ended"
    call.reason = reason
    call.endedAt = System.currentTimeMillis()
    val message = callJson(if (reason == "declined") "callDeclined" else "callEnded", call)
    byDeviceId?.let { message.put("byDeviceId", it) }
    parties.forEach { toDevice(it, message) }
  }

  private fun chatJson(chat: Chat, viewer: Member) = JSONObject().put("type", "chat").put("id", chat.id)
    .put("fromMemberId", chat.fromMemberId)
    .put("fromMemberName", members[chat.fromMemberId]?.let { nameFor(viewer, it) } ?: "")
    .put("toMemberId", chat.toMemberId).put("kind", chat.kind).put("body", chat.body).put("at", chat.at)
    .put("clientMsgId", chat.clientMsgId)

  private fun sendChat(conn: Conn, device: Device, me: Member, message: JSONObject) {
    val target = contacts(me).firstOrNull { it.first.id == message.optString("toMemberId") }?.first
      ?: return send(conn, error("NOT_FOUND", null))
    val clientMsgId = message.optString("clientMsgId")
    // A message sent again after a reconnect is acknowledged once more, not stored twice.
    val known = chats.firstOrNull { clientMsgId.isNotEmpty() && it.fromMemberId == me.id && it.clientMsgId == clientMsgId }
    val chat = known ?: Chat(
      newId(), me.id, target.id, message.optString("kind", "text"), message.optString("body"),
      maxOf(System.currentTimeMillis(), (chats.lastOrNull()?.at ?: 0L) + 1), clientMsgId,
    ).also { chats.add(it) }
    send(conn, JSONObject().put("type", "chatAck").put("clientMsgId", clientMsgId).put("id", chat.id)
      .put("at", chat.at).put("toMemberId", target.id))
    if (known != null) return
    for (other in devicesOf(target.id)) {
      val json = chatJson(chat, target)
      if (!toDevice(other.id, json)) {
        push(other, mapOf(
          "type" to "chat", "id" to chat.id, "fromMemberId" to me.id, "fromMemberName" to json.optString("fromMemberName"),
          "kind" to chat.kind, "body" to chat.body, "at" to chat.at.toString(),
        ))
      }
    }
    devicesOf(me.id).filter { it.id != device.id }.forEach { toDevice(it.id, chatJson(chat, me)) }
  }

  private companion object {
    const val ADMIN_TRIES = 5
    const val ADMIN_LOCK_MS = 10 * 60_000L
    const val INVITE_MS = 7 * 24 * 3_600_000L
    // As long as the app rings (its ring timeout and its incoming notification's timeout are 50 s).
    const val RING_MS = 50_000L
    const val MAX_ACCOUNT_DEVICES = 10
  }
}
