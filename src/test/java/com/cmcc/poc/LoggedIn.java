package com.cmcc.poc;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.cmcc.poc.app.PocApplication;
import com.cmcc.poc.ui.activity.LoginActivity;
import com.cmcc.poc.ui.activity.MainActivity;
import com.dalvelio.ptt.pttservice.ServiceHost;
import com.dalvelio.ptt.pttservice.jni.AppXSdkJni;
import com.dalvelio.ptt.pttservice.manager.PttManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** A user logged in through the login screen, on the main screen, with the stand-ins up. */
public abstract class LoggedIn {
    protected static final String G1 = "sip:9001@poc.example";
    protected static final String G3 = "sip:9003@poc.example";
    protected static final String ME = "13800000001";
    protected static final String LI = "13800000002";

    protected final ServiceHost host = new ServiceHost();
    protected final AppXSdkJni sdk = AppXSdkJni.instance();
    protected MainActivity main;

    @Before
    public void logIn() {
        PttManager.instance().setBurstAttachCallId("");
        PocApplication.isEntry = false;
        PocApplication.isLogout = false;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        host.create();
        main = logIn(host.launch(LoginActivity.class, new Intent()));
        ServiceHost.waitFor(() -> ServiceHost.attached(G1));
    }

    /** Types the account and password on the login screen, presses login, and brings up the main screen that follows. */
    protected MainActivity logIn(LoginActivity login) {
        ((EditText) login.findViewById(R.id.login_txt_edit_account)).setText(ME);
        ((EditText) login.findViewById(R.id.login_txt_edit_password)).setText("123456");
        login.findViewById(R.id.login_btn_login).performClick();
        MainActivity[] found = new MainActivity[1];
        ServiceHost.waitFor(() -> (found[0] = host.next(MainActivity.class)) != null);
        return found[0];
    }

    @After
    public void logOut() {
        sdk.leave(G1, LI);
        host.stop();
    }

    /** The texts the activity and the dialog over it show, as one string. */
    protected static String shown(Activity activity) {
        return Screen.texts(activity).toString();
    }

    /** The next activity of the class that the activity has started, its other starts skipped. */
    protected static Intent started(Activity activity, Class<?> cls) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        throw new AssertionError(cls.getSimpleName() + " not started");
    }
}
