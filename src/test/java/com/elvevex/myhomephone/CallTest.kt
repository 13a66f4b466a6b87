/*
 * Robolectric tests that run whole calls between this app's StandbyService and a second device
 * enrolled on TestHub. Grandma's device sends and awaits hub messages by type, and Peer answers or
 * makes the WebRTC offer for her side, blocking on each SDP step. Robolectric only records the
 * service starts the app asks for, so deliver hands StandbyService starts to the running service
 * and collects CallService starts in callServiceStarts. waitFor runs deliver on every poll.
 * advance moves the main looper's clock to reach the app's timers, such as its 20 s checks and its
 * 50 s ring timeout.
 */
package com.elvevex.myhomephone

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Looper
import android.telecom.DisconnectCause
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.telecom.CallEndpointCompat
import app.call.InviteApi
import app.call.MainLog
import com.ksides.mandulonglong.R
import java.io.File
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Calls between this phone (the app, enrolled by its invite code and running its standby service)
 * and grandma's phone, a second device of the family on the hub that runs its side of WebRTC on the
 * org.webrtc stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class CallTest {
    private val hub = TestHub()
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var grandma: TestHub.Device
    /**
     * Built in enrollBothPhones and destroyed in stop; service reads the instance from this
     * controller each time it is used.
     */
    private lateinit var standby: ServiceController<StandbyService>
    private val service get() = standby.get()
    /**
     * Every screen opened through open is kept here so stop can tear it down.
     */
    private val activities = ArrayList<ActivityController<out Activity>>()
    /** The CallService starts the app asked for, oldest first. */
    private val callServiceStarts = ArrayList<Intent>()

    /**
     * Redeems the invite issued for a new hub member, so this app is enrolled as that member, then
     * connects grandma's device and creates StandbyService. The wait makes sure grandma is in the
     * service's member list before any test places or receives a call.
     */
    @Before fun enrollBothPhones() {
        val me = hub.addMember("지우")
        InviteApi.redeemInvite(app, "code", hub.invite(me).first, "지우 폰")
        grandma = hub.enrollDevice("할머니").connect()
        standby = Robolectric.buildService(StandbyService::class.java).create()
        waitFor("the hub's member list") { service.members.any { it.memberId == grandma.memberId } }
    }

    @After fun stop() {
        // Only screens not yet destroyed are driven through pause, stop and destroy.
        activities.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        standby.destroy()
        grandma.close()
        hub.stop()
    }

    /**
     * A call placed from the home screen: ringback plays until grandma answers, this phone makes
     * the offer, connecting starts CallService, call-quality rows are written, and a hangup from
     * home tears the media down and stops CallService.
     */
    @Test fun callFromHomeRingsBackConnectsAndHangsUpFromHome() {
        val home = open(HomeActivity::class.java)
        // The row's button is found by its content description, and the wait covers the member
        // list filling in after the screen opens.
        waitFor("grandma's row") { home.findViewWithDescription("할머니에게 전화") != null }
        home.findViewWithDescription("할머니에게 전화")!!.performClick()
        // The tap only asks Robolectric to start StandbyService; deliver passes that intent to the
        // running service, which places the call.
        deliver()
        val callId = grandma.await("incomingCall").getString("callId")
        // A non-null MainLog.tone here is the ringback that plays while grandma's phone rings.
        waitFor("the ringback") { MainLog.tone != null }

        grandma.send("answerCall", JSONObject().put("callId", callId))
        val start = grandma.await("startPeer")
        // For a call placed here the offerer is this phone, identified by the deviceId the app
        // stored in its preferences.
        assertEquals(TestHub.prefs().getString("deviceId", ""), start.getString("offererDeviceId"))
        // Grandma only answers, replying to the offer this phone sent.
        Peer(callId, start.getString("negotiationId")).answer(grandma.await("offer"))
        // The connected call shows up as a CallService start request, which deliver records rather
        // than runs.
        waitFor("connected") { callServiceStarts.isNotEmpty() }
        assertEquals("할머니", callServiceStarts.single().getStringExtra("peer"))
        assertEquals(callId, callServiceStarts.single().getStringExtra("callId"))
        // The event log must hold the line written when the connected tone plays.
        assertTrue(log().contains("통화음: 연결"))
        waitFor("the ringback to stop") { MainLog.tone == null }
        // The placed call's 20 s check finds it under way.
        advance(20_000)
        assertTrue(service.callInProgress)
        // Exactly one file is expected in the calls folder, for this call.
        val csv = File(app.filesDir, "calls").listFiles()!!.single()
        // Each poll moves the clock on a further second so time-driven sampling can write a row
        // after the header.
        waitFor("a quality row") { advance(1_000); csv.readLines().size > 1 }
        // The header row starts with the time, packets and lost columns.
        assertTrue(csv.readLines()[0].startsWith("time,packets,lost,"))

        home.findViewById<View>(R.id.hangup).performClick()
        deliver()
        assertEquals("hangup", grandma.await("callEnded").getString("reason"))
        // Teardown shows as callCoordinator dropping its peerConnection.
        waitFor("the call torn down") { service.callCoordinator!!.peerConnection == null }
        assertFalse(service.callInProgress)
        // Ending the call also stops CallService, read from Robolectric's record of stopped
        // services.
        assertEquals(CallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test fun incomingCallAnsweredOnTheCallScreenConnectsUntilTheCallerHangsUp() {
        val callId = grandmaCalls()
        // The call screen is opened with the intent saved in the ring notification's full-screen
        // PendingIntent, as the system would launch it.
        val screen = open(IncomingCallActivity::class.java, savedIntent(ringNotification()!!.fullScreenIntent))
        assertEquals("할머니", screen.findViewById<TextView>(R.id.caller).text.toString())

        screen.findViewById<View>(R.id.accept).performClick()
        deliver()
        // Accepting answers the Telecom call and removes the ring notification.
        assertTrue(service.telecomController!!.answered)
        assertNull(ringNotification())
        val start = grandma.await("startPeer")
        // For an incoming call grandma's device is the offerer, so Peer makes the offer here and
        // then takes this phone's answer.
        assertEquals(grandma.deviceId, start.getString("offererDeviceId"))
        val peer = Peer(callId, start.getString("negotiationId"))
        peer.offer()
        peer.accept(grandma.await("answer"))
        waitFor("connected") { callServiceStarts.isNotEmpty() }
        assertEquals("할머니", callServiceStarts.single().getStringExtra("peer"))
        assertEquals(callId, callServiceStarts.single().getStringExtra("callId"))
        // The answer's 20 s check finds it confirmed by the hub.
        advance(20_000)
        assertTrue(service.callInProgress)

        grandma.send("hangup", JSONObject().put("callId", callId))
        // The caller's hangup must clear both the in-call flag and the Telecom call.
        waitFor("the call over") { !service.callInProgress && service.telecomController!!.activeCall == null }
        waitFor("the media torn down") { service.callCoordinator!!.peerConnection == null }
        assertEquals(CallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test fun muteAndSpeakerButtonsDriveTheMicAndTheAudioRoute() {
        val home = open(HomeActivity::class.java)
        connectOutgoing()
        home.findViewById<View>(R.id.mute).performClick()
        // Mute is read from the local audio track; the speaker is read from the Telecom call's
        // endpoint type, so that call must exist before the speaker tap.
        waitFor("the mic off") { service.callCoordinator!!.audioTrack!!.enabled() == false }
        waitFor("the outgoing Telecom call") { service.telecomController!!.activeCall != null }
        home.findViewById<View>(R.id.speaker).performClick()
        waitFor("the speaker on") { service.telecomController!!.endpointType == CallEndpointCompat.TYPE_SPEAKER }
        // After the redraw both labels offer the opposite action: turning the mic back on and
        // going back to the earpiece.
        home.refreshUi()
        assertEquals("마이크 켜기", home.findViewById<TextView>(R.id.mute).text.toString())
        assertEquals("이어피스로", home.findViewById<TextView>(R.id.speaker).text.toString())

        // A second tap on each button restores the mic and the earpiece route.
        home.findViewById<View>(R.id.mute).performClick()
        home.findViewById<View>(R.id.speaker).performClick()
        waitFor("the mic on") { service.callCoordinator!!.audioTrack!!.enabled() }
        waitFor("the earpiece again") { service.telecomController!!.endpointType == CallEndpointCompat.TYPE_EARPIECE }
    }

    @Test fun hangingUpFromTheNotificationOrTelecomReachesTheOtherPhone() {
        val callId = connectOutgoing()
        // CallService is built by hand from the last recorded start, since deliver only records
        // such intents; startCommand makes it post its ongoing foreground notification.
        val callService = Robolectric.buildService(CallService::class.java, callServiceStarts.last()).create()
            .startCommand(0, 1).get()
        val ongoing = shadowOf(callService).lastForegroundNotification
        // The hang-up intent saved in the ongoing notification goes straight to the standby
        // service, as pressing that action would send it.
        deliverIntent(savedIntent(ongoing.extras.getParcelable(Notification.EXTRA_HANG_UP_INTENT, PendingIntent::class.java)))
        assertEquals(callId, grandma.await("callEnded").getString("callId"))
        waitFor("the call over") { !service.callInProgress }

        val second = grandmaCalls()
        answerFromTheNotification()
        waitFor("in the call") { service.callInProgress }
        // The second call ends from the Telecom side with a local disconnect; runBlocking is
        // needed because requestDisconnect is a suspend call.
        runBlocking { service.telecomController!!.registrar.requestDisconnect(DisconnectCause(DisconnectCause.LOCAL)) }
        assertEquals(second, grandma.await("callEnded").getString("callId"))
        waitFor("the call over") { !service.callInProgress && service.telecomController!!.activeCall == null }
    }

    @Test fun aCallHungUpBeforeTheHubConfirmsTheAnswerStaysOver() {
        val callId = grandmaCalls()
        answerFromTheNotification()
        // Ended through Telecom before this phone has read the hub's callAnswered and startPeer.
        runBlocking { service.telecomController!!.registrar.requestDisconnect(DisconnectCause(DisconnectCause.LOCAL)) }
        assertEquals(callId, grandma.await("callEnded").getString("callId"))
        // Either the log shows this callId's late startPeer being ignored, or a peer connection
        // appeared; the asserts below require the first case.
        waitFor("the hub's startPeer read") { log().contains("시작 무시: $callId") || service.callCoordinator!!.peerConnection != null }
        assertFalse(service.callInProgress)
        assertNull(service.callCoordinator!!.peerConnection)
    }

    @Test fun aDeclinedCallEndsOnBothPhones() {
        // Declined here, on the call screen.
        val callId = grandmaCalls()
        val screen = open(IncomingCallActivity::class.java, savedIntent(ringNotification()!!.fullScreenIntent))
        screen.findViewById<View>(R.id.decline).performClick()
        deliver()
        assertEquals(callId, grandma.await("callDeclined").getString("callId"))
        // Declining clears the ringing callId and removes the ring notification.
        assertNull(service.ringingCallId)
        assertNull(ringNotification())
        waitFor("the Telecom call ended") { service.telecomController!!.activeCall == null }

        // Placed from the chat, declined by grandma.
        val chat = open(ChatActivity::class.java, Intent(app, ChatActivity::class.java).putExtra("peer", grandma.memberId))
        chat.findViewById<View>(R.id.chatCall).performClick()
        deliver()
        val placed = grandma.await("incomingCall").getString("callId")
        waitFor("the ringback") { MainLog.tone != null }
        grandma.send("declineCall", JSONObject().put("callId", placed))
        // Grandma's decline clears the outgoing member and stops the ringback.
        waitFor("the call given up") { service.outgoingMemberId == null && MainLog.tone == null }
        assertNull(service.activeCall)

        // Ringing here, given up by grandma: the ring and its call screen go.
        val cancelled = grandmaCalls()
        val ringing = open(IncomingCallActivity::class.java, savedIntent(ringNotification()!!.fullScreenIntent))
        grandma.send("hangup", JSONObject().put("callId", cancelled))
        waitFor("the ring stopped") { service.ringingCallId == null && service.telecomController!!.activeCall == null }
        assertNull(ringNotification())
        // One second of main-looper time passes before the ring screen is expected to be
        // finishing.
        advance(1_000)
        assertTrue(ringing.isFinishing)
    }

    @Test fun aCallTheHubCannotStartIsGivenUp() {
        // This member has no device enrolled in the test, so the hub cannot start a call to it and
        // the service gives up and logs a failure.
        val uncle = hub.addMember("삼촌")
        waitFor("uncle in the member list") { service.members.any { it.memberId == uncle } }
        deliverIntent(Intent(app, StandbyService::class.java).setAction("com.elvevex.myhomephone.PLACE_CALL")
            .putExtra("toMemberId", uncle))
        waitFor("the call given up") { service.outgoingMemberId == null }
        assertTrue(log().contains("통화 실패: "))
        assertNull(service.activeCall)
    }

    @Test fun anUnansweredCallEndsOnBothPhones() {
        // Grandma's call rings here until the app's own 50 s timeout; the hub then ends it for her.
        hub.server.ringMs = 2_000
        val callId = grandmaCalls()
        // Trace: after 49 000 ms of looper time the call still rings; 1 000 ms more reaches 50 000
        // ms and the ring is gone.
        advance(49_000)
        assertEquals(callId, service.ringingCallId)
        advance(1_000)
        assertNull(service.ringingCallId)
        assertNull(ringNotification())
        waitFor("the Telecom call ended") { service.telecomController!!.activeCall == null }
        // The hub tells grandma the call ended with reason noAnswer.
        assertEquals("noAnswer", grandma.await("callEnded").getString("reason"))

        // A call from here that grandma leaves ringing ends when the hub gives up.
        hub.server.ringMs = 300
        deliverIntent(Intent(app, StandbyService::class.java).setAction("com.elvevex.myhomephone.PLACE_CALL")
            .putExtra("toMemberId", grandma.memberId))
        grandma.await("incomingCall")
        // The outgoing call and the ringback both end once the hub gives up on grandma's ring.
        waitFor("the call given up") { service.outgoingMemberId == null && service.activeCall == null }
        waitFor("the ringback stopped") { MainLog.tone == null }
    }

    /** Grandma calls this phone; returns the callId once it rings here, with its Telecom call. */
    private fun grandmaCalls(): String {
        // Grandma calls the memberId this app saved in its preferences when it enrolled.
        grandma.send("call", JSONObject().put("toMemberId", TestHub.prefs().getString("memberId", "")))
        // The hub's calling reply to her carries the new callId.
        val callId = grandma.await("calling").getString("callId")
        // Ringing here needs both the matching ringingCallId and a Telecom call.
        waitFor("the ring") { service.ringingCallId == callId && service.telecomController!!.activeCall != null }
        return callId
    }

    /** Taps the ring notification's answer button: the call screen opens and answers at once. */
    private fun answerFromTheNotification() {
        // The answer action's saved intent opens the call screen already answering, with no accept
        // tap.
        open(IncomingCallActivity::class.java,
            savedIntent(ringNotification()!!.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent::class.java)))
        deliver()
    }

    /** Places a call from here and lets grandma answer it; returns its callId once connected. */
    private fun connectOutgoing(): String {
        // The PLACE_CALL action goes straight to the service, with no screen involved.
        deliverIntent(Intent(app, StandbyService::class.java).setAction("com.elvevex.myhomephone.PLACE_CALL")
            .putExtra("toMemberId", grandma.memberId))
        val callId = grandma.await("incomingCall").getString("callId")
        grandma.send("answerCall", JSONObject().put("callId", callId))
        Peer(callId, grandma.await("startPeer").getString("negotiationId")).answer(grandma.await("offer"))
        // Only the latest CallService start counts, so older entries cannot satisfy the wait.
        waitFor("connected") { callServiceStarts.lastOrNull()?.getStringExtra("callId") == callId }
        return callId
    }

    /** Grandma's side of WebRTC for one negotiation: a stand-in peer connection with her microphone. */
    private inner class Peer(val callId: String, val negotiationId: String) : PeerConnection.Observer {
        /**
         * The factory is initialized before one is built; the let drops the result of initialize.
         */
        private val factory = PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(app).createInitializationOptions(),
        ).let { PeerConnectionFactory.builder().createPeerConnectionFactory() }
        /**
         * No ICE servers are configured; this Peer is the observer, so its onIceCandidate forwards
         * candidates.
         */
        private val pc = factory.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), this)!!

        init {
            // Grandma's microphone track is what this phone receives as remote audio.
            pc.addTrack(factory.createAudioTrack("grandma-mic", factory.createAudioSource(MediaConstraints())), listOf("grandma"))
        }

        /**
         * Creates an offer, sets it as local description and sends it to the hub.
         */
        fun offer() = sendLocal("offer", make { pc.createOffer(it, MediaConstraints()) })

        /**
         * The remote offer must be set before createAnswer, as WebRTC requires.
         */
        fun answer(offer: JSONObject) {
            set { pc.setRemoteDescription(it, description(SessionDescription.Type.OFFER, offer)) }
            sendLocal("answer", make { pc.createAnswer(it, MediaConstraints()) })
        }

        /**
         * Completes a negotiation started with offer by setting this phone's answer as remote
         * description.
         */
        fun accept(answer: JSONObject) = set { pc.setRemoteDescription(it, description(SessionDescription.Type.ANSWER, answer)) }

        private fun description(type: SessionDescription.Type, message: JSONObject) =
            SessionDescription(type, message.getJSONObject("description").getString("sdp"))

        /**
         * The local description is set before the message goes out, tagged with callId and
         * negotiationId and carrying type and sdp.
         */
        private fun sendLocal(type: String, description: SessionDescription) {
            set { pc.setLocalDescription(it, description) }
            grandma.send(type, JSONObject().put("callId", callId).put("negotiationId", negotiationId)
                .put("description", JSONObject().put("type", type).put("sdp", description.description)))
        }

        /**
         * Turns a callback SDP call into a future and blocks up to 5 s; a failure surfaces as an
         * ExecutionException wrapping an AssertionError, a stall as a TimeoutException.
         */
        private fun make(op: (SdpObserver) -> Unit): SessionDescription =
            CompletableFuture<SessionDescription>().also { op(Sdp(it)) }.get(5, TimeUnit.SECONDS)

        /**
         * Same wait as make, for set calls, whose success completes with null.
         */
        private fun set(op: (SdpObserver) -> Unit) {
            CompletableFuture<SessionDescription>().also { op(Sdp(it)) }.get(5, TimeUnit.SECONDS)
        }

        /**
         * Each local ICE candidate goes to the hub in the shape the app expects: candidate, sdpMid
         * and sdpMLineIndex.
         */
        override fun onIceCandidate(candidate: IceCandidate) {
            grandma.send("iceCandidate", JSONObject().put("callId", callId).put("negotiationId", negotiationId)
                .put("candidate", JSONObject().put("candidate", candidate.sdp).put("sdpMid", candidate.sdpMid)
                    .put("sdpMLineIndex", candidate.sdpMLineIndex)))
        }

        override fun onSignalingChange(newState: PeerConnection.SignalingState) {}
        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {}
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
        override fun onAddStream(stream: MediaStream) {}
        override fun onRemoveStream(stream: MediaStream) {}
        override fun onDataChannel(dataChannel: DataChannel) {}
        override fun onRenegotiationNeeded() {}
    }

    /**
     * One observer per future: create success completes with the description, set success with
     * null, and either failure fails the future.
     */
    private class Sdp(val done: CompletableFuture<SessionDescription>) : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) { done.complete(sdp) }
        override fun onSetSuccess() { done.complete(null) }
        override fun onCreateFailure(error: String?) { done.completeExceptionally(AssertionError(error)) }
        override fun onSetFailure(error: String?) { done.completeExceptionally(AssertionError(error)) }
    }

    /**
     * setup runs the screen up to resumed; the controller is kept for stop.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).also { activities.add(it) }.setup().get()

    /**
     * The ring notification is the one posted with id 2 and no tag.
     */
    private fun ringNotification(): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2)

    /**
     * The Intent the PendingIntent would send when fired.
     */
    private fun savedIntent(pendingIntent: PendingIntent?): Intent = shadowOf(pendingIntent).savedIntent

    /** Hands [intent] to the running standby service, as Android would. */
    private fun deliverIntent(intent: Intent) {
        // Calls onStartCommand directly on the running instance rather than creating a new one.
        service.onStartCommand(intent, 0, 2)
    }

    /** Hands the service starts the app asked for (Robolectric only records them) to their services. */
    private fun deliver() {
        // Drains Robolectric's queue of started services: StandbyService intents run now,
        // CallService intents are kept, and any other component is dropped.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            when (intent.component?.className) {
                StandbyService::class.java.name -> deliverIntent(intent)
                CallService::class.java.name -> callServiceStarts.add(intent)
            }
        }
    }

    /**
     * Every poll first passes on pending service starts, so work that needs a start can progress
     * while waiting.
     */
    private fun waitFor(what: String, done: () -> Boolean) = TestHub.waitUntil(what) { deliver(); done() }

    /** Lets [ms] pass on the app's main thread. */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * The app's event log file, read whole.
     */
    private fun log(): String = File(app.filesDir, "events.log").readText()

    /**
     * Depth-first search from the window's decor view; the first match in child order wins.
     */
    private fun Activity.findViewWithDescription(description: String): View? = find(window.decorView, description)

    private fun find(view: View, description: String): View? {
        if (view.contentDescription == description) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), description)?.let { return it }
        return null
    }
}
