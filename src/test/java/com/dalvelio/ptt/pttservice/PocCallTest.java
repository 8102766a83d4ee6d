/*
 * Robolectric tests of calls, floor control and messaging, driven through the SDK layer: talk
 * bursts, floor denial and revocation, the talk length limit, sending and receiving messages, call
 * members, group pushes, registration upkeep and incoming invites. setUp logs ME in and waits
 * until G1's call is established, then clears the recorded events; tearDown has LI leave G1 before
 * stopping the host. Six handlers collect PTT, call, system, XDM, group and audio events into one
 * list, storing call, group and audio events by their kind. Most tests act through the SDK, idle
 * the main looper, then assert on PttManager state, the database or the recorded events.
 */
package com.dalvelio.ptt.pttservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalvelio.ptt.constant.PttConstant;
import com.dalvelio.ptt.burst.BurstMode;
import com.dalvelio.ptt.db.PttDBInterface;
import com.dalvelio.ptt.db.entity.PttCallMemberEntity;
import com.dalvelio.ptt.db.entity.PttMessageEntity;
import com.dalvelio.ptt.pttservice.event.AudioEvent;
import com.dalvelio.ptt.pttservice.event.PttCallEvent;
import com.dalvelio.ptt.pttservice.event.PttEvent;
import com.dalvelio.ptt.pttservice.event.PttGroupEvent;
import com.dalvelio.ptt.pttservice.event.SystemEvent;
import com.dalvelio.ptt.pttservice.event.XdmEvent;
import com.dalvelio.ptt.pttservice.jni.AppXSdkAccess;
import com.dalvelio.ptt.pttservice.jni.AppXSdkJni;
import com.dalvelio.ptt.pttservice.jni.PocServer;
import com.dalvelio.ptt.pttservice.manager.PttManager;
import com.dalvelio.ptt.pttservice.manager.ReconnectManager;
import com.dalvelio.ptt.pttservice.manager.XdmManager;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PocCallTest {
    private static final String G1 = "sip:9001@poc.example";
    /**
     * A second group that setUp does not attach, used for membership pushes and an incoming
     * invite.
     */
    private static final String G3 = "sip:9003@poc.example";
    private static final String ME = "13800000001";
    private static final String LI = "13800000002";

    private final ServiceHost host = new ServiceHost();
    private final AppXSdkJni sdk = AppXSdkJni.instance();
    private final PttManager ptt = PttManager.instance();
    private final List<Object> events = new ArrayList<Object>();

    public void onEventMainThread(PttEvent event) {
        events.add(event);
    }

    public void onEventMainThread(PttCallEvent event) {
        events.add(event.getEvent());
    }

    public void onEventMainThread(SystemEvent event) {
        events.add(event);
    }

    public void onEventMainThread(XdmEvent event) {
        events.add(event);
    }

    public void onEventMainThread(PttGroupEvent event) {
        events.add(event.getEvent());
    }

    public void onEventMainThread(AudioEvent event) {
        events.add(event.getEvent());
    }

    @Before
    public void setUp() {
        EventBus.getDefault().register(this);
        host.startLoggedIn(ME, "123456");
        // Every test uses G1's session, so setUp waits until its call is established.
        ServiceHost.waitFor(() -> ServiceHost.attached(G1));
        events.clear();
    }

    @After
    public void tearDown() {
        // LI leaves G1 after every test, whether or not that test had it join.
        sdk.leave(G1, LI);
        host.stop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Dereferences the active call directly, so it throws when the group has none; setUp ensures
     * G1 has one.
     */
    private int session(String groupId) {
        return ptt.getActiveCall(groupId).getSessionId();
    }

    @Test
    public void talkSendsTheVoiceAndAReleaseAfterADroppedRegistrationStopsTheMicrophone() {
        sdk.join(G1, LI);
        ServiceHost.idle();
        int session = session(G1);
        ptt.burstRequest(session);
        // The floor request must lead to at least 20 voice frames reaching the SDK before the
        // registration is dropped.
        ServiceHost.waitFor(() -> sdk.getVoiceFrames(G1) >= 20);
        sdk.dropRegistration();
        ServiceHost.idle();
        ptt.burstRelease(session);
        ServiceHost.idle();
        // Even with the registration gone, the release must leave the audio manager's audioRecord
        // field null, meaning recording stopped.
        assertNull(ReflectionHelpers.getField(ptt.pttBurstManager.getAudioManager(), "audioRecord"));
    }

    @Test
    public void talkIsDeniedWhileAnotherTalks() {
        sdk.join(G1, LI);
        // LI holds the floor first, so the request must end with reason BURST_OCCUPY and no grant
        // event.
        sdk.takeFloor(G1, LI);
        ptt.burstRequest(session(G1));
        ServiceHost.idle();
        assertEquals(PttConstant.BURST_OCCUPY, ptt.getActiveCall(G1).getBurstReason());
        assertFalse(events.contains(PttCallEvent.Event.CALL_BURST_GRANT));
        ptt.burstRelease(session(G1));
        // Releases locally and frees LI's floor so the call is idle again.
        sdk.releaseFloor(G1);
    }

    @Test
    public void theServerRevokesTheFloor() {
        sdk.join(G1, LI);
        ptt.burstRequest(session(G1));
        ServiceHost.waitFor(() -> events.contains(PttCallEvent.Event.CALL_BURST_GRANT));
        sdk.revokeFloor(G1);
        ServiceHost.idle();
        // Revocation must raise CALL_BURST_REVOKE and leave the burst status IDLE.
        assertTrue(events.contains(PttCallEvent.Event.CALL_BURST_REVOKE));
        assertEquals(PttConstant.IDLE, ptt.getActiveCall(G1).getBurstStatus());
        ptt.burstRelease(session(G1));
    }

    @Test
    public void sixtySecondsOfTalkReleaseTheFloor() {
        // An unpaced microphone returns data as fast as it is read, so sixty seconds of audio pass
        // well before sixty seconds of real time.
        ServiceHost.microphone(false);
        sdk.join(G1, LI);
        ptt.burstRequest(session(G1));
        ServiceHost.waitFor(() -> events.contains(PttCallEvent.Event.CALL_BURST_IDLE));
        assertTrue(events.contains(AudioEvent.Event.AUDIO_RECORD_TOO_LONG));
        // The floor goes idle without a release, with the too-long audio event, and the
        // burst-click flag cleared.
        assertFalse(ptt.isBurstClick());
    }

    @Test
    public void aTextMessageFailsWithoutRegistration() {
        sdk.dropRegistration();
        ServiceHost.idle();
        PttMessageEntity failed = ptt.sendTxtMessage(G1, "still there?");
        ServiceHost.idle();
        // The stored row, looked up by the id sendTxtMessage returned, must end as MSG_SYNC_FAIL.
        assertEquals(PttConstant.MSG_SYNC_FAIL, PttDBInterface.instance().getMessage(failed.getId()).getStatus());
    }

    @Test
    public void aMessageForAnUnknownConversationIsDropped() {
        // A received-message payload for a conversation id that matches no known group.
        AppXSdkAccess.BjNxPttMsgOutRecvMessage msg = AppXSdkAccess.BjNxPttMsgOutRecvMessage.newBuilder()
                .setConversationId(com.google.protobuf.ByteString.copyFromUtf8("sip:7777@poc.example"))
                .setBody(AppXSdkAccess.BjNxPttBody.newBuilder()
                        .setContentType(com.google.protobuf.ByteString.copyFromUtf8("text/plain"))
                        .setBody(com.google.protobuf.ByteString.copyFromUtf8("x"))).build();
        // Passed to processMsg directly, bypassing the SDK; the message must be neither announced
        // nor stored.
        ptt.processMsg(136, msg.toByteString());
        assertFalse(events.contains(PttCallEvent.Event.CALL_MESSAGE));
        assertTrue(PttDBInterface.instance().getMessage("sip:7777@poc.example").isEmpty());
    }

    @Test
    public void receivedMessagesAreKeptWithoutAnEncodingOrADuration() {
        sdk.sendMessage(G1, LI, "text/plain;charset=UTF-8", null, "你好");
        // One plain-text message with no encoding and one XML message whose file type is a vcard;
        // both must be kept, the first with its text and the second typed UNKOWN.
        sdk.sendMessage(G1, LI, "message/xml;charset=UTF-8", "UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><msg>"
                + "<fileType>text/vcard</fileType><url>http://files.example/a.vcf</url><content>名片</content></msg>");
        ServiceHost.idle();
        List<PttMessageEntity> kept = PttDBInterface.instance().getMessage(G1);
        assertEquals(2, kept.size());
        assertEquals("你好", kept.get(0).getContent());
        assertEquals(PttConstant.UNKOWN, kept.get(1).getMsgType());
    }

    @Test
    public void aMemberNewToTheCallIsListedAsThatMember() {
        sdk.addMember(G1, "13800000004");
        sdk.join(G1, "13800000004");
        ServiceHost.idle();
        // Stays -1 when no entry matches the member's URI, which fails the assertion; the loop
        // keeps the status of the last matching entry.
        int status = -1;
        for (PttCallMemberEntity member : ptt.getCallMemberList(G1)) {
            status = member.getMemberId().equals("sip:13800000004@poc.example") ? member.getStatus() : status;
        }
        assertEquals(1, status);
        sdk.leave(G1, "13800000004");
    }

    @Test
    public void aLongListenIsPlayedToItsEnd() {
        // two minutes of voice, each frame played as it comes
        BurstMode burst = ReflectionHelpers.getField(ptt.pttBurstManager, "burst");
        byte[] frame = new byte[320];
        // 7000 frames of 320 bytes each; every read must return the full 320 bytes just written,
        // so the buffer neither falls behind nor loses data over the run.
        for (int i = 0; i < 7000; i++) {
            ReflectionHelpers.callInstanceMethod(BurstMode.class, burst, "writeVoice",
                    ReflectionHelpers.ClassParameter.from(byte[].class, frame), ReflectionHelpers.ClassParameter.from(int.class, 320));
            assertEquals(320, burst.readVoice(frame, 320));
        }
    }

    @Test
    public void groupChangesArePushed() {
        // Adding LI to G3 on the server must push a directory sync and store LI as a member of G3.
        sdk.addMember(G3, LI);
        ServiceHost.idle();
        assertTrue(events.contains(XdmEvent.XDM_SYNC_OK));
        assertNotNull(PttDBInterface.instance().getGroupMember(G3, "sip:13800000002@poc.example"));

        // Deleting G3 must raise GROUP_INFO_DELETE and remove the group row.
        sdk.deleteGroup(G3);
        ServiceHost.idle();
        assertTrue(events.contains(PttGroupEvent.Event.GROUP_INFO_DELETE));
        assertNull(PttDBInterface.instance().getGroup(G3));

        // a group dropped while no one told the user is gone after the next refresh
        PocServer.instance().removeGroup("sip:9002@poc.example");
        // The explicit refresh is what removes the group that was never pushed as deleted.
        XdmManager.instance().refreshDirectory();
        ServiceHost.idle();
        assertNull(PttDBInterface.instance().getGroup("sip:9002@poc.example"));
    }

    @Test
    public void registrationIsKeptUp() {
        assertEquals(PttConstant.POCSETTINGS_OPEN, ptt.getPocSettingsStatus());
        // LI's presence going online must mark LI's contact CONTACT_ONLINE.
        sdk.presence(LI, true);
        ServiceHost.idle();
        assertEquals(PttConstant.CONTACT_ONLINE, XdmManager.instance().getContact("sip:13800000002@poc.example").getContactStatus());

        sdk.dropRegistration();
        ServiceHost.idle();
        assertEquals(PttConstant.NOTREGIST, ptt.getRegistStatus());
        // A single reconnect check after the drop must register again.
        ReconnectManager.instance().onReconnectCheck();
        ServiceHost.idle();
        assertEquals(PttConstant.REGISTED, ptt.getRegistStatus());

        // An unauthorized notice must raise PTT_UNAUTHORIZED while the status stays REGISTED.
        sdk.unauthorize();
        ServiceHost.idle();
        assertTrue(events.contains(PttEvent.PTT_UNAUTHORIZED));
        assertEquals(PttConstant.REGISTED, ptt.getRegistStatus());
    }

    @Test
    public void anIncomingCallIsShownUntilTheCallerCancels() {
        // invite must return a positive value; the call then shows as incoming with an active G3
        // call, and the caller's cancel removes that call.
        assertTrue(sdk.invite(G3, "13800000003") > 0);
        ServiceHost.idle();
        assertTrue(events.contains(PttCallEvent.Event.CALL_INCOMING));
        assertNotNull(ptt.getActiveCall(G3));
        sdk.cancelInvite(G3);
        ServiceHost.idle();
        assertTrue(events.contains(PttCallEvent.Event.CALL_REMOTE_CANCLE));
        assertNull(ptt.getActiveCall(G3));
    }
}
