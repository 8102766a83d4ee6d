package com.dalvelio.ptt.pttservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.dalvelio.ptt.db.PttDBInterface;
import com.dalvelio.ptt.db.entity.PttCallEntity;
import com.dalvelio.ptt.db.entity.PttMessageEntity;
import com.dalvelio.ptt.pttservice.event.AudioEvent;
import com.dalvelio.ptt.pttservice.event.PttCallEvent;
import com.dalvelio.ptt.pttservice.event.PttEvent;
import com.dalvelio.ptt.pttservice.event.PttGroupEvent;
import com.dalvelio.ptt.pttservice.event.SystemEvent;
import com.dalvelio.ptt.pttservice.event.XdmEvent;
import com.dalvelio.ptt.pttservice.jni.AppXSdkAccess;
import com.dalvelio.ptt.pttservice.jni.AppXSdkJni;
import com.dalvelio.ptt.pttservice.manager.PttManager;
import com.dalvelio.ptt.pttservice.manager.ReconnectManager;
import com.dalvelio.ptt.pttservice.manager.XdmManager;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PocCallTest {
    private static final String G1 = "sip:9001@poc.example";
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
        ServiceHost.waitFor(() -> attached(G1));
        events.clear();
    }

    @After
    public void tearDown() {
        sdk.leave(G1, LI);
        host.stop();
        EventBus.getDefault().unregister(this);
    }

    private boolean attached(String groupId) {
        PttCallEntity call = ptt.getActiveCall(groupId);
        return call != null && call.getStatus() == 4;
    }

    private int session(String groupId) {
        return ptt.getActiveCall(groupId).getSessionId();
    }

    @Test
    public void attachingAGroupCallsItAndClosesThePrevious() {
        ptt.setBurstAttachCallId(G3);
        ServiceHost.waitFor(() -> attached(G3));
        assertNull(ptt.getActiveCall(G1));
        assertTrue(events.contains(PttCallEvent.Event.CALL_CLOSED));
        assertTrue(events.contains(PttCallEvent.Event.CALL_ESTABLISH));
    }

    @Test
    public void talkIsGrantedWithAnotherMemberAndItsVoiceSent() {
        sdk.join(G1, LI);
        ServiceHost.idle();
        ptt.burstRequest(session(G1));
        ServiceHost.waitFor(() -> sdk.getVoiceFrames(G1) >= 20);
        assertTrue(events.contains(PttCallEvent.Event.CALL_BURST_GRANT));
        assertEquals(1, ptt.getActiveCall(G1).getBurstStatus());

        ptt.burstRelease(session(G1));
        ServiceHost.waitFor(() -> events.contains(PttCallEvent.Event.CALL_BURST_IDLE));
        assertEquals(0, ptt.getActiveCall(G1).getBurstStatus());
        PttMessageEntity clip = PttDBInterface.instance().getMessage(G1).get(0);
        assertEquals(0, clip.getMsgType());
        assertEquals(0, clip.getDirectory());
    }

    @Test
    public void talkIsDeniedAloneAndWhileAnotherTalks() {
        ptt.burstRequest(session(G1));
        ServiceHost.idle();
        assertTrue(events.contains(PttCallEvent.Event.CALL_BURST_DENY));
        assertEquals(51, ptt.getActiveCall(G1).getBurstReason());
        ptt.burstRelease(session(G1));

        sdk.join(G1, LI);
        assertTrue(sdk.takeFloor(G1, LI));
        events.clear();
        ptt.burstRequest(session(G1));
        ServiceHost.idle();
        assertEquals(48, ptt.getActiveCall(G1).getBurstReason());
        assertFalse(events.contains(PttCallEvent.Event.CALL_BURST_GRANT));
        ptt.burstRelease(session(G1));
        sdk.releaseFloor(G1);
    }

    @Test
    public void theServerRevokesTheFloor() {
        sdk.join(G1, LI);
        ptt.burstRequest(session(G1));
        ServiceHost.waitFor(() -> events.contains(PttCallEvent.Event.CALL_BURST_GRANT));
        sdk.revokeFloor(G1);
        ServiceHost.idle();
        assertTrue(events.contains(PttCallEvent.Event.CALL_BURST_REVOKE));
        assertEquals(0, ptt.getActiveCall(G1).getBurstStatus());
        ptt.burstRelease(session(G1));
    }

    @Test
    public void sixtySecondsOfTalkReleaseTheFloor() {
        ServiceHost.microphone(false);
        sdk.join(G1, LI);
        ptt.burstRequest(session(G1));
        ServiceHost.waitFor(() -> events.contains(PttCallEvent.Event.CALL_BURST_IDLE));
        assertTrue(events.contains(AudioEvent.Event.AUDIO_RECORD_TOO_LONG));
        assertFalse(ptt.isBurstClick());
    }

    @Test
    public void anotherMembersTalkIsHeardAndKept() {
        sdk.join(G1, LI);
        assertTrue(sdk.takeFloor(G1, LI));
        sdk.speak(G1, new byte[320 * 50]);
        sdk.releaseFloor(G1);
        ServiceHost.idle();
        assertTrue(events.contains(PttCallEvent.Event.CALL_BURST_TAKEN));
        assertTrue(events.contains(PttCallEvent.Event.CALL_BURST_IDLE));
        PttMessageEntity clip = PttDBInterface.instance().getMessage(G1).get(0);
        assertEquals("sip:13800000002@poc.example", clip.getFromId());
        assertEquals(1, clip.getDirectory());
        assertEquals(2, clip.getDuringTime());
    }

    @Test
    public void aTextMessageIsSentOrFails() {
        PttMessageEntity sent = ptt.sendTxtMessage(G1, "你好");
        assertEquals(1, sent.getStatus());
        ServiceHost.idle();
        assertEquals(3, PttDBInterface.instance().getMessage(sent.getId()).getStatus());
        AppXSdkAccess.BjNxPttBody body = last(sdk.getSentMessages()).getBodys(0);
        assertEquals("你好", new String(Base64.decode(body.getBody().toByteArray(), Base64.DEFAULT)));

        sdk.dropRegistration();
        ServiceHost.idle();
        PttMessageEntity failed = ptt.sendTxtMessage(G1, "still there?");
        ServiceHost.idle();
        assertEquals(2, PttDBInterface.instance().getMessage(failed.getId()).getStatus());
    }

    @Test
    public void receivedMessagesAreKeptByKind() {
        sdk.sendMessage(G1, LI, "text/plain;charset=UTF-8", "base64", Base64.encodeToString("到了".getBytes(), Base64.NO_WRAP));
        sdk.sendMessage(G1, LI, "message/xml;charset=UTF-8", "UTF-8",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><msg><fileType>image/jpg</fileType><url>http://files.example/a.jpg</url><content>13800000002</content></msg>");
        sdk.sendMessage(G1, LI, "message/xml;charset=UTF-8", "UTF-8",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><msg><fileType>audio/amr</fileType><url>http://files.example/a.amr</url><content>3</content></msg>");
        sdk.sendMessage(G1, LI, "message/xml;charset=UTF-8", "UTF-8",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><msg><fileType>video/3gp</fileType><url>http://files.example/a.3gp</url><content>5</content></msg>");
        ServiceHost.idle();
        List<Integer> types = new ArrayList<Integer>();
        for (PttMessageEntity message : PttDBInterface.instance().getMessage(G1)) {
            types.add(message.getMsgType());
            if (message.getMsgType() == 1) {
                assertEquals("到了", message.getContent());
            }
        }
        assertEquals(4, types.size());
        assertTrue(types.contains(1) && types.contains(2) && types.contains(4) && types.contains(5));
    }

    @Test
    public void aMessageForAnUnknownConversationIsDropped() {
        AppXSdkAccess.BjNxPttMsgOutRecvMessage msg = AppXSdkAccess.BjNxPttMsgOutRecvMessage.newBuilder()
                .setConversationId(com.google.protobuf.ByteString.copyFromUtf8("sip:7777@poc.example"))
                .setBody(AppXSdkAccess.BjNxPttBody.newBuilder()
                        .setContentType(com.google.protobuf.ByteString.copyFromUtf8("text/plain"))
                        .setBody(com.google.protobuf.ByteString.copyFromUtf8("x"))).build();
        ptt.processMsg(136, msg.toByteString());
        assertFalse(events.contains(PttCallEvent.Event.CALL_MESSAGE));
        assertTrue(PttDBInterface.instance().getMessage("sip:7777@poc.example").isEmpty());
    }

    @Test
    public void theServerKicksOutAndTurnsOff() {
        sdk.userControl("terminated");
        ServiceHost.idle();
        assertTrue(events.contains(SystemEvent.PTT_KICKOUT));
        sdk.userControl("turn off");
        ServiceHost.idle();
        assertTrue(events.contains(SystemEvent.PTT_TURNOFF));
    }

    @Test
    public void groupChangesArePushed() {
        sdk.addMember(G3, LI);
        ServiceHost.idle();
        assertTrue(events.contains(XdmEvent.XDM_SYNC_OK));
        assertNotNull(PttDBInterface.instance().getGroupMember(G3, "sip:13800000002@poc.example"));

        sdk.deleteGroup(G3);
        ServiceHost.idle();
        assertTrue(events.contains(PttGroupEvent.Event.GROUP_INFO_DELETE));
        assertNull(PttDBInterface.instance().getGroup(G3));
    }

    @Test
    public void registrationIsKeptUp() {
        assertEquals(1, ptt.getPocSettingsStatus());
        sdk.presence(LI, true);
        ServiceHost.idle();
        assertEquals(1, XdmManager.instance().getContact("sip:13800000002@poc.example").getContactStatus());

        sdk.dropRegistration();
        ServiceHost.idle();
        assertEquals(0, ptt.getRegistStatus());
        ReconnectManager.instance().onReconnectCheck();
        ServiceHost.idle();
        assertEquals(2, ptt.getRegistStatus());

        sdk.unauthorize();
        ServiceHost.idle();
        assertTrue(events.contains(PttEvent.PTT_UNAUTHORIZED));
        assertEquals(2, ptt.getRegistStatus());
    }

    @Test
    public void anIncomingCallIsShownUntilTheCallerCancels() {
        assertTrue(sdk.invite(G3, "13800000003") > 0);
        ServiceHost.idle();
        assertTrue(events.contains(PttCallEvent.Event.CALL_INCOMING));
        assertNotNull(ptt.getActiveCall(G3));
        sdk.cancelInvite(G3);
        ServiceHost.idle();
        assertTrue(events.contains(PttCallEvent.Event.CALL_REMOTE_CANCLE));
        assertNull(ptt.getActiveCall(G3));
    }

    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }
}
