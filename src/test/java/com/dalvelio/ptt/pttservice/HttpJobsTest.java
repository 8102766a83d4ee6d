/*
 * Robolectric tests of the service's HTTP-backed jobs: fetching the display name, a password
 * change, offline messages on a member's first login, sending a photo after uploading it, and
 * cancelling a media upload. Each test starts the service logged in as ME through ServiceHost,
 * waits for the login's name sync event, then clears the recorded events so only its own events
 * count. The class registers itself on the default EventBus, and its handlers append XDM events
 * and media-upload event kinds to a shared list. ServiceHost.waitFor idles the main looper between
 * checks, so these handlers run on the test thread before each condition is polled.
 */
package com.dalvelio.ptt.pttservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvelio.ptt.constant.PttConstant;
import com.dalvelio.ptt.db.PttDBInterface;
import com.dalvelio.ptt.db.entity.MediaUploadEntity;
import com.dalvelio.ptt.db.entity.PttMessageEntity;
import com.dalvelio.ptt.db.sp.PttLoginSp;
import com.dalvelio.ptt.pttservice.event.MediaUploadEvent;
import com.dalvelio.ptt.pttservice.event.XdmEvent;
import com.dalvelio.ptt.pttservice.jni.AppXSdkJni;
import com.dalvelio.ptt.pttservice.jni.PocServer;
import com.dalvelio.ptt.pttservice.manager.MediaUploadManager;
import com.dalvelio.ptt.pttservice.manager.PttManager;
import com.dalvelio.ptt.pttservice.manager.XdmManager;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class HttpJobsTest {
    /**
     * G1 is the group conversation every test uses; ME is the account logged in by setUp, and LI
     * is the member who logs in during the offline-message test.
     */
    private static final String G1 = "sip:9001@poc.example";
    private static final String ME = "13800000001";
    private static final String LI = "13800000002";

    /**
     * A new host for each test instance; its constructor makes it the one ServiceHost.idle acts
     * on.
     */
    private final ServiceHost host = new ServiceHost();
    private final AppXSdkJni sdk = AppXSdkJni.instance();
    private final PttManager ptt = PttManager.instance();
    private final XdmManager xdm = XdmManager.instance();
    /**
     * Filled on the main thread by the handlers below and read by waitFor conditions; setUp clears
     * it so events from the login cannot satisfy a test's wait.
     */
    private final List<Object> events = new ArrayList<Object>();

    public void onEventMainThread(XdmEvent event) {
        events.add(event);
    }

    /**
     * Stores only the event's kind, so waits compare against MediaUploadEvent.Event values.
     */
    public void onEventMainThread(MediaUploadEvent event) {
        events.add(event.getEvent());
    }

    @Before
    public void setUp() {
        // Registering before the start is what lets the login's name sync event be recorded at
        // all.
        EventBus.getDefault().register(this);
        host.startLoggedIn(ME, "123456");
        // The login ends with a name sync, so waiting for it means setup events are over before
        // the list is cleared.
        ServiceHost.waitFor(() -> events.contains(XdmEvent.XDM_CHANGE_NAME_SYNC));
        events.clear();
    }

    @After
    public void tearDown() {
        host.stop();
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void theDisplayNameIsQueriedOnRefresh() {
        // The name is set on the server only, so the stored login name can match it only if the
        // client fetched it.
        PocServer.instance().getAccount(ME).name = "小张";
        xdm.changeName(0, "");
        ServiceHost.waitFor(() -> events.contains(XdmEvent.XDM_CHANGE_NAME_SYNC));
        assertEquals("小张", PttLoginSp.instance().getName());
    }

    @Test
    public void aPasswordChangeWithoutTheOldOneFails() {
        // The old password is empty; the server must still accept the original password
        // afterwards, proving nothing was changed.
        xdm.changePassword("", "abcdef");
        ServiceHost.waitFor(() -> events.contains(XdmEvent.XDM_CHANGE_PASSWD_FAILURE));
        assertTrue(PocServer.instance().checkPassword(ME, "123456"));
    }

    @Test
    public void messagesSentWhileOfflineArriveOnTheMembersFirstLogin() {
        // the fetch of the user logged in first has finished: it asks for the messages of whoever is logged in when it runs
        ServiceHost.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getClass().getName().endsWith("GetOfflineMsgThread")));
        // Five messages are posted to G1 by ME while LI is not logged in; LI must later receive
        // every one of them.
        for (int i = 0; i < 5; i++) {
            sdk.sendMessage(G1, ME, "text/plain;charset=UTF-8", "base64", "5LiN5Zyo57q/");
        }
        ptt.unRegist();
        // Both the manager and the SDK must report no registration, so LI's login starts with
        // nothing registered.
        ServiceHost.waitFor(() -> ptt.getRegistStatus() == PttConstant.NOTREGIST && sdk.getRegistered() == null);
        // the member logs in on this device for the first time: its groups come with the directory refresh
        host.loginAndSync(LI, "123456");
        // The stored list for G1 must reach exactly five, one per posted message.
        ServiceHost.waitFor(() -> PttDBInterface.instance().getMessage(G1).size() == 5);
        PttMessageEntity message = PttDBInterface.instance().getMessage(G1).get(0);
        // The first stored message must carry the asserted text and be marked RECV rather than
        // sent.
        assertEquals("不在线", message.getContent());
        assertEquals(PttConstant.RECV, message.getDirectory());
    }

    @Test
    public void aPhotoIsUploadedThenSentOrRefused() throws Exception {
        byte[] photo = new byte[20000];
        // A nonzero first byte lets the byte-exact comparison after download check the uploaded
        // content.
        photo[0] = 1;
        File file = new File(host.app.getFilesDir(), "photo.jpg");
        Files.write(file.toPath(), photo);
        ptt.sendImageMessage(G1, file.getPath());
        // sent picks the first IMAGE message for G1; MSG_SYNC_SUCCESS means both the upload and
        // the send finished.
        ServiceHost.waitFor(() -> sent(G1, PttConstant.IMAGE).getStatus() == PttConstant.MSG_SYNC_SUCCESS);
        // The body of the last message the SDK sent holds the file's address between url tags; the
        // file downloaded from it must equal the written bytes.
        String body = sdk.getSentMessages().get(sdk.getSentMessages().size() - 1).getBodys(0).getBody().toStringUtf8();
        Matcher url = Pattern.compile("<url>(.*?)</url>").matcher(body);
        assertTrue(url.find());
        assertArrayEquals(photo, fetch(url.group(1)));

        // With the saved password changed, the test expects the second send to end as
        // MSG_SYNC_FAIL; lastOf picks the newer of the two image messages.
        PttLoginSp.instance().setUserInfo(ME, "000000");
        ptt.sendImageMessage(G1, file.getPath());
        ServiceHost.waitFor(() -> lastOf(G1, PttConstant.IMAGE).getStatus() == PttConstant.MSG_SYNC_FAIL);
    }

    @Test
    public void aMediaReportUploadIsCancelled() throws Exception {
        File file = new File(host.app.getFilesDir(), "report.jpg");
        Files.write(file.toPath(), new byte[30000]);
        MediaUploadManager media = MediaUploadManager.instance();
        host.http.holdUploads(true);
        // The upload count before the request, so the wait below sees this upload reach the server
        // before the cancel is issued.
        int received = host.http.getUploadsReceived();
        MediaUploadEntity held = media.uploadMedia(null, file.getPath(), null, true, 0, "路口", "39.9", "116.3");
        ServiceHost.waitFor(() -> host.http.getUploadsReceived() > received);
        media.cancelMedia(held.getId());
        ServiceHost.waitFor(() -> events.contains(MediaUploadEvent.Event.MEDIA_UPLOAD_CANCEL));
        // The hold is lifted only after the cancel event has been seen.
        host.http.holdUploads(false);
    }

    /** The first message of the type in the call's history, or null. */
    private static PttMessageEntity sent(String callId, int msgType) {
        for (PttMessageEntity message : PttDBInterface.instance().getMessage(callId)) {
            if (message.getMsgType() == msgType) {
                return message;
            }
        }
        return null;
    }

    /**
     * Unlike sent, keeps scanning and returns the last matching message in getMessage's order, or
     * null when none matches.
     */
    private static PttMessageEntity lastOf(String callId, int msgType) {
        PttMessageEntity last = null;
        for (PttMessageEntity message : PttDBInterface.instance().getMessage(callId)) {
            if (message.getMsgType() == msgType) {
                last = message;
            }
        }
        return last;
    }

    /**
     * Reads the whole response in 4096-byte chunks until read returns -1 at end of stream.
     */
    private static byte[] fetch(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
