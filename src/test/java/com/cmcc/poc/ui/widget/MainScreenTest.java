package com.cmcc.poc.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cmcc.poc.R;
import com.cmcc.poc.Screen;
import com.cmcc.poc.app.PocApplication;
import com.cmcc.poc.ui.activity.LoginActivity;
import com.cmcc.poc.ui.activity.MainActivity;
import com.cmcc.poc.ui.activity.SessionMemberActivity;
import com.dalvelio.ptt.db.PttDBInterface;
import com.dalvelio.ptt.db.entity.PttMessageEntity;
import com.dalvelio.ptt.pttservice.ServiceHost;
import com.dalvelio.ptt.pttservice.jni.AppXSdkJni;
import com.dalvelio.ptt.pttservice.manager.PttManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    static final String G1 = "sip:9001@poc.example";
    static final String G3 = "sip:9003@poc.example";
    static final String LI = "13800000002";

    final ServiceHost host = new ServiceHost();
    final AppXSdkJni sdk = AppXSdkJni.instance();
    MainActivity main;

    @Before
    public void setUp() {
        sdk.restart();
        PttManager.instance().setBurstAttachCallId("");
        PocApplication.isEntry = false;
        PocApplication.isLogout = false;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        host.create();
        LoginActivity login = host.launch(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.login_txt_edit_account)).setText("13800000001");
        ((EditText) login.findViewById(R.id.login_txt_edit_password)).setText("123456");
        login.findViewById(R.id.login_btn_login).performClick();
        MainActivity[] found = new MainActivity[1];
        ServiceHost.waitFor(() -> (found[0] = host.next(MainActivity.class)) != null);
        main = found[0];
        ServiceHost.waitFor(() -> status().startsWith(main.getString(R.string.message_ptt_idle)));
    }

    @After
    public void tearDown() {
        sdk.leave(G1, LI);
        host.stop();
    }

    String status() {
        return ((TextView) main.findViewById(R.id.message_txt_ptt_status)).getText().toString();
    }

    String title() {
        return ((TextView) main.findViewById(R.id.message_txt_session_name)).getText().toString();
    }

    String prompt() {
        return Screen.texts(main).toString();
    }

    static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
        ServiceHost.idle();
    }

    static View popupView() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup.getContentView();
    }

    List<PttMessageEntity> history(String callId) {
        return PttDBInterface.instance().getMessage(callId);
    }

    @Test
    public void theTitlePopupChoosesTheTalkGroup() {
        assertEquals("调度一组", title());
        main.findViewById(R.id.message_btn_session).performClick();
        ListView list = (ListView) popupView().findViewById(R.id.session_list);
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (G3.equals(PttManager.instance().getCallList().get(i).getCallId())) {
                position = i;
            }
        }
        list.performItemClick(null, position, position);
        ServiceHost.waitFor(() -> PttManager.instance().getActiveCall(G3) != null && PttManager.instance().getActiveCall(G3).getStatus() == 4);
        assertEquals("值班三组", title());
    }

    @Test
    public void theMembersPopupAndScreenFollowWhoIsInTheCall() {
        main.findViewById(R.id.message_btn_session_member).performClick();
        View popup = popupView();
        ListView members = (ListView) popup.findViewById(R.id.session_member_list);
        assertEquals(3, members.getAdapter().getCount());

        popup.findViewById(R.id.session_member_txt_title).performClick();
        SessionMemberActivity screen = host.next(SessionMemberActivity.class);
        assertNotNull(screen);
        assertTrue(Screen.texts(screen).contains("李娜(13800000002)"));
        TextView li = rowOf(screen, "李娜(13800000002)");
        int offline = li.getCurrentTextColor();
        sdk.join(G1, LI);
        ServiceHost.idle();
        assertFalse(offline == rowOf(screen, "李娜(13800000002)").getCurrentTextColor());
    }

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
        touch(burst, MotionEvent.ACTION_DOWN);
        assertTrue(prompt().contains(main.getString(R.string.message_prompt_only_useself)));
        touch(burst, MotionEvent.ACTION_UP);
        ShadowDialog.getLatestDialog().dismiss();

        sdk.join(G1, LI);
        ServiceHost.idle();
        touch(burst, MotionEvent.ACTION_DOWN);
        assertEquals(main.getString(R.string.message_ptt_talk), status());
        touch(burst, MotionEvent.ACTION_UP);
        ServiceHost.waitFor(() -> status().startsWith(main.getString(R.string.message_ptt_idle)));

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        touch(burst, MotionEvent.ACTION_DOWN);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        touch(burst, MotionEvent.ACTION_UP);
    }

    @Test
    public void anotherMembersTalkShowsAndIsKeptAsARow() {
        sdk.join(G1, LI);
        sdk.takeFloor(G1, LI);
        ServiceHost.idle();
        assertEquals("李娜" + main.getString(R.string.message_ptt_listening), status());
        sdk.speak(G1, new byte[320 * 60]);
        sdk.releaseFloor(G1);
        ServiceHost.idle();
        assertTrue(status().startsWith(main.getString(R.string.message_ptt_idle)));
        ListView list = (ListView) main.findViewById(R.id.message_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(0, ((PttMessageEntity) list.getAdapter().getItem(0)).getMsgType());
    }

    @Test
    public void theTextPanelSendsInChunks() {
        main.findViewById(R.id.message_btn_txt).performClick();
        EditText edit = (EditText) main.findViewById(R.id.message_edit_msg);
        main.findViewById(R.id.message_btn_txt_send).performClick();
        assertTrue(history(G1).isEmpty());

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
            assertEquals(3, message.getStatus());
        }
    }
}
