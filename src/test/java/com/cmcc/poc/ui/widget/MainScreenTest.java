/*
 * Exercises the main messaging screen of the logged-in state: choosing the talk group, the members
 * popup and screen, the push-to-talk button and keys, the text and voice panels, media from the
 * camera and album, received messages, and paging of history. Other parties act through the
 * inherited sdk field, whose calls such as join, takeFloor, speak, sendMessage and restart change
 * what the service reports. The UI is read back through the status and title labels, the text
 * shown on screen, the message list and the message table. Each test starts only once the status
 * label reads idle. Touches and clicks are followed by ServiceHost.idle or waitFor, so service
 * callbacks have reached the UI before anything is asserted.
 */
package com.cmcc.poc.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.net.Uri;
import android.util.Base64;
import android.view.KeyEvent;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cmcc.poc.LoggedIn;
import com.cmcc.poc.R;
import com.cmcc.poc.Screen;
import com.cmcc.poc.ui.activity.AlbumSelectActivity;
import com.cmcc.poc.ui.activity.CameraActivity;
import com.cmcc.poc.ui.activity.PreviewActivity;
import com.cmcc.poc.ui.activity.SessionMemberActivity;
import com.cmcc.poc.ui.activity.VideoPreActivity;
import com.dalvelio.ptt.constant.PttConstant;
import com.dalvelio.ptt.db.PttDBInterface;
import com.dalvelio.ptt.db.entity.PttCallEntity;
import com.dalvelio.ptt.db.entity.PttMessageEntity;
import com.dalvelio.ptt.db.sp.PttLoginSp;
import com.dalvelio.ptt.db.sp.PttSystemConfigSp;
import com.dalvelio.ptt.pttservice.ServiceHost;
import com.dalvelio.ptt.pttservice.manager.PttManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends LoggedIn {

    /**
     * Blocks until the status label starts with the idle text, so no test begins while a talk is
     * set up or heard.
     */
    @Before
    public void idle() {
        ServiceHost.waitFor(() -> status().startsWith(main.getString(R.string.message_ptt_idle)));
    }

    String status() {
        return ((TextView) main.findViewById(R.id.message_txt_ptt_status)).getText().toString();
    }

    String title() {
        return ((TextView) main.findViewById(R.id.message_txt_session_name)).getText().toString();
    }

    /**
     * All text visible on the main screen as one string; callers only test it with contains, to
     * find prompts wherever they appear.
     */
    String prompt() {
        return Screen.texts(main).toString();
    }

    /**
     * Sends one touch at (1, 1) in the view's own coordinates, with down time equal to event time,
     * then idles so the service work it starts is processed. A press stays held until a matching
     * ACTION_UP call.
     */
    static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
        ServiceHost.idle();
    }

    /**
     * Returns the content of the most recent popup the application shadow recorded, so it must be
     * called after the click that opens the popup.
     */
    static View popupView() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup.getContentView();
    }

    /**
     * Reads a call's messages from the database rather than from the list adapter.
     */
    List<PttMessageEntity> history(String callId) {
        return PttDBInterface.instance().getMessage(callId);
    }

    /** Chooses the group from the title popup. */
    void choose(String groupId) {
        main.findViewById(R.id.message_btn_session).performClick();
        ListView list = (ListView) popupView().findViewById(R.id.session_list);
        // Every row whose call id matches is clicked, with position and id both i. A group that is
        // not listed leaves the selection as it was, and the idle still runs.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (groupId.equals(((PttCallEntity) list.getAdapter().getItem(i)).getCallId())) {
                list.performItemClick(null, i, i);
            }
        }
        ServiceHost.idle();
    }

    @Test
    public void theTitlePopupChoosesTheTalkGroup() {
        // The title starts with the first group's name and changes once the service reports the
        // chosen group attached. After that, the first group's call is no longer active in
        // PttManager.
        assertEquals("调度一组", title());
        choose(G3);
        ServiceHost.waitFor(() -> ServiceHost.attached(G3));
        assertEquals("值班三组", title());
        assertNull(PttManager.instance().getActiveCall(G1));
    }

    @Test
    public void theMembersPopupAndScreenFollowWhoIsInTheCall() {
        main.findViewById(R.id.message_btn_session_member).performClick();
        View popup = popupView();
        ListView members = (ListView) popup.findViewById(R.id.session_member_list);
        // The popup lists three members for the current group.
        assertEquals(3, members.getAdapter().getCount());

        // Clicking the popup title opens the full member screen.
        popup.findViewById(R.id.session_member_txt_title).performClick();
        SessionMemberActivity screen = host.next(SessionMemberActivity.class);
        assertNotNull(screen);
        assertTrue(Screen.texts(screen).contains("李娜(13800000002)"));
        TextView li = rowOf(screen, "李娜(13800000002)");
        // The row's text colour is read before the member joins and compared afterwards. rowOf
        // builds a fresh row each time, so the change comes from the adapter's data, not from the
        // old view.
        int offline = li.getCurrentTextColor();
        sdk.join(G1, LI);
        ServiceHost.idle();
        assertFalse(offline == rowOf(screen, "李娜(13800000002)").getCurrentTextColor());
    }

    /**
     * Builds every row fresh and matches the name text exactly. When no row carries that name it
     * throws AssertionError, so callers never receive null.
     */
    static TextView rowOf(SessionMemberActivity screen, String name) {
        ListView list = (ListView) screen.findViewById(R.id.session_member_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView text = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.session_member_txt_name);
            if (name.equals(text.getText().toString())) {
                return text;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void thePttButtonTalksWithAnotherMember() {
        View burst = main.findViewById(R.id.message_btn_burst);
        // Pressing while alone in the call shows the only-yourself prompt. The dialog it leaves
        // open is dismissed before going on.
        touch(burst, MotionEvent.ACTION_DOWN);
        assertTrue(prompt().contains(main.getString(R.string.message_prompt_only_useself)));
        touch(burst, MotionEvent.ACTION_UP);
        ShadowDialog.getLatestDialog().dismiss();

        // Once another member has joined, a press turns the status to talking, and the release
        // brings it back to idle.
        sdk.join(G1, LI);
        ServiceHost.idle();
        touch(burst, MotionEvent.ACTION_DOWN);
        assertEquals(main.getString(R.string.message_ptt_talk), status());
        touch(burst, MotionEvent.ACTION_UP);
        ServiceHost.waitFor(() -> status().startsWith(main.getString(R.string.message_ptt_idle)));

        // the server loses the session and cannot be reached: the call is not there to talk on
        sdk.setReachable(false);
        sdk.unauthorize();
        ServiceHost.idle();
        touch(burst, MotionEvent.ACTION_DOWN);
        assertTrue(prompt().contains(main.getString(R.string.message_prompt_session_connecting)));
        touch(burst, MotionEvent.ACTION_UP);

        // With record-audio denied, a press makes the activity request that permission, and it is
        // the first one asked for.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        touch(burst, MotionEvent.ACTION_DOWN);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        touch(burst, MotionEvent.ACTION_UP);
    }

    @Test
    public void anotherMembersTalkShowsAndIsKeptAsARow() {
        // Another member takes the floor, and the status reads that member's name followed by the
        // listening text.
        sdk.join(G1, LI);
        sdk.takeFloor(G1, LI);
        ServiceHost.idle();
        assertEquals("李娜" + main.getString(R.string.message_ptt_listening), status());
        // 320 * 60 = 19200 bytes of audio are sent before the floor is released. The talk is kept
        // as a single PTT row whose duration is expected to be 2.
        sdk.speak(G1, new byte[320 * 60]);
        sdk.releaseFloor(G1);
        ServiceHost.idle();
        assertTrue(status().startsWith(main.getString(R.string.message_ptt_idle)));
        ListView list = (ListView) main.findViewById(R.id.message_list);
        assertEquals(1, list.getAdapter().getCount());
        PttMessageEntity clip = (PttMessageEntity) list.getAdapter().getItem(0);
        assertEquals(PttConstant.PTT, clip.getMsgType());
        // The row keeps the sender's full SIP URI as its from id.
        assertEquals("sip:13800000002@poc.example", clip.getFromId());
        assertEquals(2, clip.getDuringTime());
    }

    @Test
    public void theTextPanelSendsInChunks() {
        main.findViewById(R.id.message_btn_txt).performClick();
        EditText edit = (EditText) main.findViewById(R.id.message_edit_msg);
        // Sending with the edit box empty stores nothing.
        main.findViewById(R.id.message_btn_txt_send).performClick();
        assertTrue(history(G1).isEmpty());

        // Builds 150 characters cycling a to z. One send of them is expected to give two stored
        // messages and two messages handed to the sdk, all marked as synced.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 150; i++) {
            text.append((char) ('a' + i % 26));
        }
        edit.setText(text);
        main.findViewById(R.id.message_btn_txt_send).performClick();
        ServiceHost.idle();
        assertEquals(2, history(G1).size());
        assertEquals(2, sdk.getSentMessages().size());
        for (PttMessageEntity message : history(G1)) {
            assertEquals(PttConstant.MSG_SYNC_SUCCESS, message.getStatus());
        }
    }

    /** A touch at the middle of the target view, or above it, in raw screen coordinates. */
    static void touchAt(View view, View target, int action, boolean inside) {
        int[] location = new int[2];
        target.getLocationOnScreen(location);
        // Coordinates come from getLocationOnScreen, so the event carries raw screen positions.
        // Outside means 100 pixels above the target's top edge; for example, a top at 800 gives y
        // = 700.
        float x = location[0] + target.getWidth() / 2f;
        float y = inside ? location[1] + target.getHeight() / 2f : location[1] - 100;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        ServiceHost.idle();
    }

    @Test
    public void theVoicePanelSendsCancelsOrRefusesTooShort() throws Exception {
        // Opening the voice panel makes the audio layout visible. Touches go to the send button
        // but are placed relative to this layout.
        main.findViewById(R.id.message_btn_audio).performClick();
        View layoutAudio = main.findViewById(R.id.message_layout_audio);
        View send = main.findViewById(R.id.message_btn_audio_send);
        assertEquals(View.VISIBLE, layoutAudio.getVisibility());

        // A press released at once is refused as too short.
        touchAt(send, layoutAudio, MotionEvent.ACTION_DOWN, true);
        touchAt(send, layoutAudio, MotionEvent.ACTION_UP, true);
        assertTrue(prompt().contains(main.getString(R.string.message_prompt_audio_record_too_short)));

        touchAt(send, layoutAudio, MotionEvent.ACTION_DOWN, true);
        // Sliding above the layout switches the prompt to the release text, and releasing there
        // after the hold stores nothing.
        touchAt(send, layoutAudio, MotionEvent.ACTION_MOVE, false);
        assertTrue(prompt().contains(main.getString(R.string.message_prompt_audio_release)));
        // Thread.sleep passes real time, not looper time, so the hold lasts 1.6 s however the
        // looper is idled.
        Thread.sleep(1600);
        touchAt(send, layoutAudio, MotionEvent.ACTION_UP, false);
        assertTrue(history(G1).isEmpty());

        // Held for 1.6 s and released inside the layout, the clip is sent and stored as an AUDIO
        // message.
        touchAt(send, layoutAudio, MotionEvent.ACTION_DOWN, true);
        Thread.sleep(1600);
        touchAt(send, layoutAudio, MotionEvent.ACTION_UP, true);
        assertEquals(PttConstant.AUDIO, history(G1).get(0).getMsgType());

        // a gesture taken over by the list stops the recording and sends nothing
        touchAt(send, layoutAudio, MotionEvent.ACTION_DOWN, true);
        touchAt(send, layoutAudio, MotionEvent.ACTION_CANCEL, true);
        // After ACTION_CANCEL, the audio manager is no longer recording, the request prompt is
        // gone, and still only one clip is stored.
        assertFalse(host.service.getAudioManager().isRecording());
        assertFalse(prompt().contains(main.getString(R.string.message_prompt_audio_request)));
        assertEquals(1, history(G1).size());

        // an own clip whose upload failed, played, keeps its resend
        PttLoginSp.instance().setUserInfo(ME, "000000");
        touchAt(send, layoutAudio, MotionEvent.ACTION_DOWN, true);
        Thread.sleep(1600);
        touchAt(send, layoutAudio, MotionEvent.ACTION_UP, true);
        ServiceHost.waitFor(() -> history(G1).size() == 2 && history(G1).get(1).getStatus() == PttConstant.MSG_SYNC_FAIL);
        ListView list = (ListView) main.findViewById(R.id.message_list);
        // Row 1 is built fresh and its own-clip play button is clicked; the stored status must
        // still be MSG_SYNC_FAIL afterwards.
        list.getAdapter().getView(1, null, list).findViewById(R.id.item_btn_msg_audio_play_mine).performClick();
        assertEquals(PttConstant.MSG_SYNC_FAIL, history(G1).get(1).getStatus());
    }

    @Test
    public void aHeldPttButtonAsksAgainUntilTheScreenCloses() throws Exception {
        View burst = main.findViewById(R.id.message_btn_burst);
        // As in the talk test, pressing while alone leaves a dialog, which is dismissed while the
        // button stays held.
        touch(burst, MotionEvent.ACTION_DOWN);
        ShadowDialog.getLatestDialog().dismiss();
        // the server restarts and no longer knows the call: the request repeated 2 s on is refused
        sdk.restart();
        ServiceHost.waitFor(() -> prompt().contains(main.getString(R.string.message_prompt_session_connecting)));
        // the screen closes with the button still held: no request follows
        main.finish();
        ServiceHost.idle();
        // 2.5 s of real time outlasts the 2 s repeat. No assertion follows, so the test passes as
        // long as nothing throws once the activity is finished.
        Thread.sleep(2500);
        ServiceHost.idle();
    }

    @Test
    public void photosAndVideosComeFromTheCameraAndTheAlbum() throws Exception {
        // These are the files the camera and album results point at, 100 bytes each.
        File photo = new File(main.getFilesDir(), "p.jpg");
        Files.write(photo.toPath(), new byte[100]);
        File video = new File(main.getFilesDir(), "v.mp4");
        Files.write(video.toPath(), new byte[100]);

        main.findViewById(R.id.message_btn_image).performClick();
        main.findViewById(R.id.message_btn_camera).performClick();
        Intent camera = started(main, CameraActivity.class);
        // The camera result carries MediaPath and MediaType 1 for the video, while the album
        // result below carries only ImagePath.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("MediaPath", video.getPath()).putExtra("MediaType", 1));

        main.findViewById(R.id.message_btn_image).performClick();
        main.findViewById(R.id.message_btn_album).performClick();
        Intent album = started(main, AlbumSelectActivity.class);
        shadowOf(main).receiveResult(album, Activity.RESULT_OK, new Intent().putExtra("ImagePath", photo.getPath()));

        // Both sends happen in the background, so the wait ends when the sdk has received two
        // messages. The stored types must then include IMAGE and VIDEO, in any order.
        ServiceHost.waitFor(() -> sdk.getSentMessages().size() == 2);
        List<Integer> types = new ArrayList<Integer>();
        for (PttMessageEntity message : history(G1)) {
            types.add(message.getMsgType());
        }
        assertTrue(types.contains(PttConstant.IMAGE) && types.contains(PttConstant.VIDEO));
    }

    @Test
    public void receivedMessagesShowAsRowsThatOpenOrPlay() {
        // The URL that putFile returns is the one embedded in the audio and video message bodies
        // below.
        String audioUrl = host.http.putFile("203.0.113.12:1880", "a.amr", "#!AMR\n".getBytes());
        String videoUrl = host.http.putFile("203.0.113.12:1880", "v.3gp", new byte[100]);
        // Plain text arrives base64-encoded with NO_WRAP. The XML bodies carry file type, URL and
        // content.
        sdk.sendMessage(G1, LI, "text/plain;charset=UTF-8", "base64", Base64.encodeToString("收到".getBytes(), Base64.NO_WRAP));
        sdk.sendMessage(G1, LI, "message/xml;charset=UTF-8", "UTF-8",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><msg><fileType>image/jpg</fileType><url>http://files.example/a.jpg</url><content>x</content></msg>");
        sdk.sendMessage(G1, LI, "message/xml;charset=UTF-8", "UTF-8",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><msg><fileType>video/3gp</fileType><url>" + videoUrl + "</url><content>视频</content></msg>\r\n");
        sdk.sendMessage(G1, LI, "message/xml;charset=UTF-8", "UTF-8",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><msg><fileType>audio/amr</fileType><url>" + audioUrl + "</url><content>1</content></msg>");
        // Waits for four rows, and for the rows of types 4 and 5 to reach status 3. Those rows are
        // later opened by their stored paths, so the wait has to cover their status as well.
        ServiceHost.waitFor(() -> history(G1).size() == 4 && statusOf(4) == 3 && statusOf(5) == 3);
        ListView list = (ListView) main.findViewById(R.id.message_list);
        assertEquals(4, list.getAdapter().getCount());
        // The rows are picked by message type: 1 shows the text, 2 opens the image preview, 5 the
        // video screen and 4 the audio player.
        assertEquals("收到", ((TextView) row(list, 1).findViewById(R.id.item_txt_msg_other)).getText().toString());

        row(list, 2).findViewById(R.id.item_img_msg_other).performClick();
        // The image row hands PreviewActivity the URL exactly as it came in the message.
        assertEquals("http://files.example/a.jpg", started(main, PreviewActivity.class).getStringExtra("ImageUrl"));
        // a video in the body this app sends, downloaded
        row(list, 5).findViewById(R.id.item_layout_video_other).performClick();
        assertEquals(pathOf(5), started(main, VideoPreActivity.class).getStringExtra(VideoPreActivity.VIDEO_PATH));
        // the host's player knows the downloaded clip
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, Uri.fromFile(new File(pathOf(4)))), new ShadowMediaPlayer.MediaInfo(1000, 0));
        row(list, 4).findViewById(R.id.item_btn_msg_audio_play_other).performClick();
        // The play button gives the stored path of the audio row to the service's audio manager.
        assertEquals(pathOf(4), host.service.getAudioManager().getPlayPath());
    }

    /**
     * Returns the status of the first stored message of a type in the call's history, or -1 when
     * there is none yet. This keeps waitFor conditions false until the row exists.
     */
    int statusOf(int msgType) {
        for (PttMessageEntity message : history(G1)) {
            if (message.getMsgType() == msgType) {
                return message.getStatus();
            }
        }
        return -1;
    }

    /**
     * Returns the stored path of the first message of that type, or null when there is none.
     */
    String pathOf(int msgType) {
        for (PttMessageEntity message : history(G1)) {
            if (message.getMsgType() == msgType) {
                return message.getPath();
            }
        }
        return null;
    }

    /**
     * Matches on message type, so it returns the first row of that type. It fails the test instead
     * of returning null when no such row is listed.
     */
    static View row(ListView list, int msgType) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((PttMessageEntity) list.getAdapter().getItem(i)).getMsgType() == msgType) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        throw new AssertionError("no row of type " + msgType);
    }

    @Test
    public void pullingDownLoadsTwentyOlderMessages() {
        // Inserts 45 text messages straight into the database, created at 1000 to 1044.
        for (int i = 0; i < 45; i++) {
            PttMessageEntity message = new PttMessageEntity(null);
            message.setCallId(G1);
            message.setMsgType(PttConstant.TEXT);
            message.setContent("m" + i);
            message.setFromId(LI);
            message.setStatus(PttConstant.MSG_SYNC_SUCCESS);
            message.setCreated(1000 + i);
            PttDBInterface.instance().insertMessage(message);
        }
        // Switching away and back reloads the first group's history, and the list then shows a
        // page of 20.
        choose(G3);
        choose(G1);
        MainMessageLayout layout = (MainMessageLayout) main.findViewById(R.id.layout_message);
        ListView list = (ListView) main.findViewById(R.id.message_list);
        assertEquals(20, list.getAdapter().getCount());
        // Idling the main looper 600 ms on its clock runs what onRefresh posted. The list grows to
        // 40, two pages of 20 out of the 45.
        layout.onRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(40, list.getAdapter().getCount());
    }

    @Test
    public void keysChangeTheVolumeOrTalk() {
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // The music stream is set to 5 and then read back, so the check is exactly one step above
        // the value actually set.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // keys reach the message layout while the focus is inside it, as the window delivers them
        View layout = main.findViewById(R.id.layout_message);
        layout.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        sdk.join(G1, LI);
        // With the burst key set to the camera key, that key acts as the talk button: key down
        // talks and key up returns to idle. The member joins first so the press is not refused as
        // alone.
        PttSystemConfigSp.instance().setIntConfig(PttSystemConfigSp.SysCfgKey.SYSTEM_BURST_VALUE, KeyEvent.KEYCODE_CAMERA);
        layout.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        ServiceHost.idle();
        assertEquals(main.getString(R.string.message_ptt_talk), status());
        layout.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAMERA));
        ServiceHost.waitFor(() -> status().startsWith(main.getString(R.string.message_ptt_idle)));
    }
}
