package com.cmcc.poc;

import android.content.Intent;
import android.widget.EditText;

import com.cmcc.poc.ui.activity.LoginActivity;
import com.cmcc.poc.ui.activity.MainActivity;
import com.dalvelio.ptt.pttservice.ServiceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The README's start command: runs the app as Android does, with Robolectric as the host and the
 * stand-ins up. It prints the texts the login screen shows and writes target/screens/login.png;
 * given -Daccount and -Dpassword it types them, presses login, and does the same for the main
 * screen that follows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ServiceHost host = new ServiceHost();
        host.create();
        LoginActivity login = host.launch(LoginActivity.class, new Intent());
        show("login", login);

        String account = System.getProperty("account");
        String password = System.getProperty("password");
        if (account != null && password != null) {
            ((EditText) login.findViewById(R.id.login_txt_edit_account)).setText(account);
            ((EditText) login.findViewById(R.id.login_txt_edit_password)).setText(password);
            login.findViewById(R.id.login_btn_login).performClick();
            MainActivity[] main = new MainActivity[1];
            ServiceHost.waitFor(() -> (main[0] = host.next(MainActivity.class)) != null || !Screen.texts(login).isEmpty() && login.isFinishing());
            ServiceHost.idle();
            show(main[0] != null ? "main" : "login", main[0] != null ? main[0] : login);
        }
        host.stop();
    }

    private static void show(String name, android.app.Activity activity) throws Exception {
        ServiceHost.idle();
        File file = new File("target/screens/" + name + ".png");
        Screen.png(activity, file);
        System.out.println("== " + name + " screen (" + file + ")");
        for (String text : Screen.texts(activity)) {
            System.out.println("  " + text);
        }
    }
}
