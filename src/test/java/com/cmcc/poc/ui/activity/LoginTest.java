/*
 * Drives the login screen and checks what the user sees: the empty form, a prompt for each kind of
 * wrong input or network state, a login from a saved account, and the main screen with its drawer.
 * Each test launches LoginActivity itself. type() fills both fields and presses login, and
 * mainScreen() waits for the host to hand over a MainActivity. Static state in PttManager and
 * PocApplication is reset in setUp, before the host is created, and the host is stopped after each
 * test.
 */
package com.cmcc.poc.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.EditText;

import com.cmcc.poc.R;
import com.cmcc.poc.Screen;
import com.cmcc.poc.app.PocApplication;
import com.dalvelio.ptt.db.sp.PttLoginSp;
import com.dalvelio.ptt.pttservice.ServiceHost;
import com.dalvelio.ptt.pttservice.jni.AppXSdkJni;
import com.dalvelio.ptt.pttservice.manager.PttManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final ServiceHost host = new ServiceHost();
    private final AppXSdkJni sdk = AppXSdkJni.instance();

    @Before
    public void setUp() {
        // The burst attach call id and the entry and logout flags are static and outlive a test,
        // so they are cleared before the host is created.
        PttManager.instance().setBurstAttachCallId("");
        PocApplication.isEntry = false;
        PocApplication.isLogout = false;
        host.create();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private LoginActivity launch() {
        return host.launch(LoginActivity.class, new Intent());
    }

    /**
     * Both fields are set on every call, so a call overwrites what an earlier call typed. idle()
     * runs after the click so the outcome is on screen before a caller reads it.
     */
    private static void type(LoginActivity login, String account, String password) {
        ((EditText) login.findViewById(R.id.login_txt_edit_account)).setText(account);
        ((EditText) login.findViewById(R.id.login_txt_edit_password)).setText(password);
        login.findViewById(R.id.login_btn_login).performClick();
        ServiceHost.idle();
    }

    private MainActivity mainScreen() {
        // next() is polled inside waitFor because the main screen comes only after the login
        // completes. The one-element array carries the value the lambda finds out of it.
        MainActivity[] main = new MainActivity[1];
        ServiceHost.waitFor(() -> (main[0] = host.next(MainActivity.class)) != null);
        ServiceHost.idle();
        return main[0];
    }

    private static boolean prompts(LoginActivity login, int text) {
        // Matches whole shown texts against the resource, so the prompt must be the full text of
        // one view.
        return Screen.texts(login).contains(login.getString(text));
    }

    @Test
    public void theLaunchShowsTheLoginForm() {
        LoginActivity login = launch();
        List<String> texts = Screen.texts(login);
        assertTrue(texts.contains(login.getString(R.string.login_account)));
        assertTrue(texts.contains(login.getString(R.string.login_password)));
        // With both fields empty the login button starts disabled.
        assertFalse(login.findViewById(R.id.login_btn_login).isEnabled());
    }

    @Test
    public void theRightPasswordOpensTheMainScreenWithTheUsersGroups() {
        LoginActivity login = launch();
        type(login, "13800000001", "123456");
        MainActivity main = mainScreen();
        assertTrue(login.isFinishing());
        assertTrue(Screen.texts(main).contains("调度一组"));
        // This account's user is expected to be attached to two groups.
        assertEquals(2, PttManager.instance().getAttachList().size());
    }

    @Test
    public void loginPromptsTellWhatIsWrong() {
        LoginActivity login = launch();
        // The steps run in order on one screen: empty account, empty password, wrong password,
        // then the right password with the server unreachable, then no active network.
        type(login, "", "123456");
        assertTrue(prompts(login, R.string.login_prompt_account_empty));
        type(login, "13800000001", "");
        assertTrue(prompts(login, R.string.login_prompt_password_empty));
        type(login, "13800000001", "000000");
        assertTrue(prompts(login, R.string.login_prompt_account_or_password_error));

        // With the server unreachable, the right credentials end in the registration timeout
        // prompt, not the credentials prompt.
        sdk.setReachable(false);
        type(login, "13800000001", "123456");
        assertTrue(prompts(login, R.string.login_prompt_regist_timeout));

        ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network gives the no-network prompt, even with the server still
        // unreachable from the step above.
        shadowOf(cm).setActiveNetworkInfo(null);
        type(login, "13800000001", "123456");
        assertTrue(prompts(login, R.string.login_prompt_regist_nonetwork));
    }

    @Test
    public void aSavedAccountLogsInByItself() {
        // The login preferences are initialised with the app before the saved account is written.
        // Launching then reaches the main screen with nothing typed.
        PttLoginSp.instance().init(host.app);
        PttLoginSp.instance().setLastAccountInfo("13800000001", "123456");
        launch();
        assertNotNull(mainScreen());
    }

    @Test
    public void backOnTheLoginScreenStopsTheService() {
        LoginActivity login = launch();
        login.onBackPressed();
        ServiceHost.idle();
        assertTrue(login.isFinishing());
        // The service shadow records that the service stopped itself.
        assertTrue(shadowOf(host.service).isStoppedBySelf());
    }

    @Test
    public void theMainScreensDrawerShowsTheUserAndBackClosesIt() {
        type(launch(), "13800000001", "123456");
        MainActivity main = mainScreen();
        main.findViewById(R.id.message_btn_more).performClick();
        // A second of frames is drawn so the drawer's opening animation finishes before
        // isDrawerOpen is read.
        Screen.frames(main, 1000);
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        List<String> texts = Screen.texts(main);
        assertTrue(texts.contains("张伟"));
        assertTrue(texts.contains("13800000001"));
        assertTrue(texts.contains(main.getString(R.string.app_version, "1.0")));

        // The first back only closes the open drawer. The second starts a HOME-category intent,
        // and the main activity is not finishing.
        main.onBackPressed();
        Screen.frames(main, 1000);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        main.onBackPressed();
        Intent home = shadowOf(main).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(main.isFinishing());
    }
}
