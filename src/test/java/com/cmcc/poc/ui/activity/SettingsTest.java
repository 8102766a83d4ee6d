/*
 * Builds on LoggedIn, so each test starts with ME logged in and attached to G1, then opens the
 * settings screen from the main screen's drawer. The tests go through the settings entries: name,
 * password, default group, PTT key and switches, logout and the update check. They verify the
 * effect in PocServer, in the preference singletons or in what the screen shows. entry() clicks a
 * settings row and takes the activity it started from the host. tryPasswords() fills the password
 * form and returns the latest dialog's text. Steps whose replies arrive after the click are polled
 * with ServiceHost.waitFor.
 */
package com.cmcc.poc.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.cmcc.poc.LoggedIn;
import com.cmcc.poc.R;
import com.cmcc.poc.app.PocApplication;
import com.cmcc.poc.app.UpdateDetection;
import com.dalvelio.ptt.constant.PttConstant;
import com.dalvelio.ptt.db.sp.PttLoginSp;
import com.dalvelio.ptt.db.sp.PttSystemConfigSp;
import com.dalvelio.ptt.db.sp.PttSystemConfigSp.SysCfgKey;
import com.dalvelio.ptt.pttservice.ServiceHost;
import com.dalvelio.ptt.pttservice.jni.PocServer;
import com.dalvelio.ptt.pttservice.manager.PttManager;
import com.dalvelio.ptt.pttservice.service.PttService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends LoggedIn {
    SettingActivity settings;

    @Before
    public void openSettings() {
        main.findViewById(R.id.drawer_setting).performClick();
        settings = host.next(SettingActivity.class);
        assertNotNull(settings);
    }

    <T extends android.app.Activity> T entry(int id, Class<T> cls) {
        // Generic over the activity class, so each test gets the entry's screen typed without a
        // cast.
        settings.findViewById(id).performClick();
        return host.next(cls);
    }

    @Test
    public void theNameIsChangedOrItsFailureShown() {
        ChangeNameActivity screen = entry(R.id.setting_change_name, ChangeNameActivity.class);
        EditText name = (EditText) screen.findViewById(R.id.change_name_txt_name);
        // A name of one space gets the empty-name prompt. The dialog is then dismissed so the next
        // shown() does not still see its text.
        name.setText(" ");
        screen.findViewById(R.id.change_name_btn_confirm).performClick();
        assertTrue(shown(screen).contains(screen.getString(R.string.change_name_prompt_name_is_empty)));
        ShadowDialog.getLatestDialog().dismiss();

        name.setText("张工");
        screen.findViewById(R.id.change_name_btn_confirm).performClick();
        // Success finishes the screen, and the server then holds the new name for ME.
        ServiceHost.waitFor(screen::isFinishing);
        assertEquals("张工", PocServer.instance().getAccount(ME).name);

        screen = entry(R.id.setting_change_name, ChangeNameActivity.class);
        // The stored user is swapped for another account before confirming, so the rename ends in
        // the failure prompt. The lambda reads failed because screen is reassigned and so cannot
        // be captured.
        PttLoginSp.instance().setUserInfo("19900000000", "x");
        ((EditText) screen.findViewById(R.id.change_name_txt_name)).setText("无名");
        screen.findViewById(R.id.change_name_btn_confirm).performClick();
        ChangeNameActivity failed = screen;
        ServiceHost.waitFor(() -> shown(failed).contains(failed.getString(R.string.change_name_prompt_fail)));
    }

    @Test
    public void screensOpenedWhileTheServiceIsAwaySendNothing() {
        // With the service made unbindable, screens launched directly get no service. The rename,
        // the password change and the upload menu are used anyway, and the server must keep the
        // account's earlier name and its password 123456.
        shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, PttService.class));
        ChangeNameActivity name = host.launch(ChangeNameActivity.class, new Intent());
        ((EditText) name.findViewById(R.id.change_name_txt_name)).setText("无名");
        name.findViewById(R.id.change_name_btn_confirm).performClick();
        tryPasswords(host.launch(ChangePasswdActivity.class, new Intent()), "123456", "abcdef", "abcdef");
        host.launch(UploadActivity.class, new Intent()).findViewById(R.id.upload_btn_menu).performClick();
        assertEquals("张伟", PocServer.instance().getAccount(ME).name);
        assertTrue(PocServer.instance().checkPassword(ME, "123456"));
    }

    @Test
    public void thePasswordIsCheckedThenChanged() {
        ChangePasswdActivity screen = entry(R.id.setting_change_passwd, ChangePasswdActivity.class);
        // The first three checks each return the latest dialog's text: an empty old password, a
        // three-letter new password, and a new password differing from its confirmation.
        assertEquals(screen.getString(R.string.change_passwd_prompt_passwd_is_empty), tryPasswords(screen, "", "abcdef", "abcdef"));
        assertEquals(screen.getString(R.string.change_passwd_prompt_format_error), tryPasswords(screen, "123456", "abc", "abc"));
        assertEquals(screen.getString(R.string.change_passwd_prompt_new_and_confirm_diff), tryPasswords(screen, "123456", "abcdef", "abcdeg"));
        ChangePasswdActivity wrong = screen;
        // A wrong old password passes the local checks and fails only at the server. The failure
        // prompt comes later and is waited for, with wrong captured because screen is not
        // effectively final.
        tryPasswords(screen, "000000", "abcdef", "abcdef");
        ServiceHost.waitFor(() -> shown(wrong).contains(wrong.getString(R.string.change_passwd_prompt_fail)));
        ShadowDialog.getLatestDialog().dismiss();

        tryPasswords(screen, "123456", "abcdef", "abcdef");
        ServiceHost.waitFor(screen::isFinishing);
        assertTrue(PocServer.instance().checkPassword(ME, "abcdef"));
    }

    /**
     * Returns an empty string when no dialog has ever been created. Otherwise it returns the
     * latest dialog's dialog_txt text, which may belong to an earlier attempt if this one showed
     * no dialog.
     */
    static String tryPasswords(ChangePasswdActivity screen, String old, String password, String confirm) {
        ((EditText) screen.findViewById(R.id.change_passwd_edit_old)).setText(old);
        ((EditText) screen.findViewById(R.id.change_passwd_edit_new)).setText(password);
        ((EditText) screen.findViewById(R.id.change_passwd_edit_confirm)).setText(confirm);
        screen.findViewById(R.id.change_passwd_btn_confirm).performClick();
        ServiceHost.idle();
        return org.robolectric.shadows.ShadowDialog.getLatestDialog() == null ? ""
                : ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_txt)).getText().toString();
    }

    @Test
    public void theDefaultGroupIsSaved() {
        AttachActivity screen = entry(R.id.setting_attach, AttachActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.attach_list);
        // Each row is built fresh, and the row whose text is the group the test expects to be
        // saved as G3 gets its radio checked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            if ("值班三组".equals(((android.widget.TextView) row.findViewById(R.id.attach_txt_item)).getText().toString())) {
                ((RadioButton) row.findViewById(R.id.attach_btn_radio)).setChecked(true);
            }
        }
        // a row recycled from another group to the chosen one keeps the choice
        android.view.View row = list.getAdapter().getView(1, null, list);
        // One view is passed back as convertView for every later position, so the adapter rebinds
        // a view that held another group's radio state. Confirm must still save G3.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            row = list.getAdapter().getView(i, row, list);
        }
        screen.findViewById(R.id.attach_btn_confirm).performClick();
        // The chosen group is stored as the attach id in the login preferences.
        assertEquals(G3, PttLoginSp.instance().getAttachId());

        // after logout and login it is the group talked in
        settings.findViewById(R.id.setting_logout).performClick();
        // Logout asks for confirmation, and the dialog's right button confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_right).performClick();
        ServiceHost.idle();
        // Logging in again on the screen the logout opened must attach the user to G3, not G1.
        logIn(host.next(LoginActivity.class));
        ServiceHost.waitFor(() -> ServiceHost.attached(G3));
    }

    @Test
    public void thePttKeyAndTheSwitchesAreSaved() {
        settings.findViewById(R.id.setting_pttkey).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // The key pressed while the PTT key dialog is up becomes the burst key, and confirm saves
        // its key code.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        dialog.findViewById(R.id.dialog_btn_right).performClick();
        assertEquals(KeyEvent.KEYCODE_CAMERA, PttSystemConfigSp.instance().getIntConfig(SysCfgKey.SYSTEM_BURST_VALUE));

        ((CompoundButton) settings.findViewById(R.id.setting_switch_tip)).setChecked(false);
        ((CompoundButton) settings.findViewById(R.id.setting_switch_nodisturb)).setChecked(true);
        ((CompoundButton) settings.findViewById(R.id.setting_switch_vibrator)).setChecked(false);
        ((CompoundButton) settings.findViewById(R.id.setting_switch_bluetooth_wifi)).setChecked(false);
        // Each switch writes its config key as soon as it changes, with no save step, so the
        // values read back at once match.
        PttSystemConfigSp config = PttSystemConfigSp.instance();
        assertFalse(config.getBooleanConfig(SysCfgKey.SYSTEM_TIP_SWITCH));
        assertTrue(config.getBooleanConfig(SysCfgKey.SYSTEM_NO_DISTURB_SWITCH));
        assertFalse(config.getBooleanConfig(SysCfgKey.SYSTEM_VIBRATOR_SWITCH));
        assertFalse(config.getBooleanConfig(SysCfgKey.SYSTEM_BLUETOOTH_WIFI_SWITCH));
    }

    @Test
    public void logoutOpensTheLoginScreenWithoutAutoLogin() {
        // the login, main and settings screens each started the service: its start ran once
        settings.findViewById(R.id.setting_btn_back).performClick();
        // A receiver registered twice would make the set smaller than the list.
        ServiceHost.idle();
        List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
        for (ShadowApplication.Wrapper wrapper : shadowOf(settings.getApplication()).getRegisteredReceivers()) {
            receivers.add(wrapper.broadcastReceiver);
        }
        assertEquals(new HashSet<BroadcastReceiver>(receivers).size(), receivers.size());
        int cores = 0;
        // Every live thread in the JVM is checked by name suffix, and exactly one core thread must
        // exist after the three starts.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            cores += thread.getName().endsWith("BtHandMicCore$CoreThread") ? 1 : 0;
        }
        assertEquals(1, cores);

        // Called again because back finished the first settings screen.
        openSettings();
        settings.findViewById(R.id.setting_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_right).performClick();
        ServiceHost.idle();
        // started() skips the other started activities up to the LoginActivity one, whose intent
        // carries LOGOUT_FLAG.
        Intent login = started(settings, LoginActivity.class);
        assertTrue(login.getBooleanExtra(LoginActivity.LOGOUT_FLAG, false));
        assertTrue(PocApplication.isLogout);
        // Launched with that intent, the login screen shows its login text and no main screen
        // follows.
        LoginActivity screen = host.launch(LoginActivity.class, login);
        assertTrue(shown(screen).contains(screen.getString(R.string.login_login)));
        assertTrue(host.next(MainActivity.class) == null);
        // a minute of heartbeats does not register the user again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertNull(sdk.getRegistered());
        assertEquals(PttConstant.NOTREGIST, PttManager.instance().getRegistStatus());
    }

    @Test
    public void aManualCheckOffersTheNewVersionDownloadsAndInstalls() throws Exception {
        // the folder a process started on this test's storage saves the apk in
        ReflectionHelpers.setField(UpdateDetection.instance(), "savePath", Environment.getExternalStorageDirectory() + "/download");
        // With served version code 1 the check reports the app as newest. With 2 it offers the
        // update whose dialog title contains 1.1.
        host.http.setUpdateVersionCode(1);
        settings.findViewById(R.id.setting_check_update).performClick();
        ServiceHost.waitFor(() -> shown(settings).contains(settings.getString(R.string.update_version_newest)));

        host.http.setUpdateVersionCode(2);
        // a download cancelled leaves the next one whole
        settings.findViewById(R.id.setting_check_update).performClick();
        ServiceHost.waitFor(() -> shown(settings).contains("1.1 版本更新"));
        // The right button starts the download and cancel stops it. Joining downLoadThread waits
        // for the cancelled download to end, and clearing started activities drops anything it
        // started, so the later wait sees only the new install intent.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_right).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_cancel).performClick();
        ((Thread) ReflectionHelpers.getField(UpdateDetection.instance(), "downLoadThread")).join();
        ServiceHost.idle();
        shadowOf(settings.getApplication()).clearNextStartedActivities();

        settings.findViewById(R.id.setting_check_update).performClick();
        ServiceHost.waitFor(() -> shown(settings).contains("1.1 版本更新"));
        // the host's package manager reads the downloaded apk as this app, signed alike
        File apk = new File(Environment.getExternalStorageDirectory(), "download/cmccpoc.apk");
        PackageInfo archive = new PackageInfo();
        archive.packageName = settings.getPackageName();
        archive.signatures = new Signature[]{new Signature("00")};
        shadowOf(settings.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        // The same signature array is set on both the archive info and the installed package's
        // info.
        shadowOf(settings.getPackageManager()).getInternalMutablePackageInfo(settings.getPackageName()).signatures = archive.signatures;
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_right).performClick();
        // Polled because the download runs on its own thread. The install must start as a VIEW
        // intent with a content URI.
        ServiceHost.waitFor(() -> {
            Intent install = shadowOf(settings.getApplication()).getNextStartedActivity();
            return install != null && Intent.ACTION_VIEW.equals(install.getAction()) && "content".equals(install.getData().getScheme());
        });

        settings.findViewById(R.id.setting_check_update).performClick();
        ServiceHost.waitFor(() -> shown(settings).contains("1.1 版本更新"));
        // Serving stops after the offer is shown, so the download itself fails with the download
        // error prompt.
        host.http.setUpdateServing(false);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_right).performClick();
        ServiceHost.waitFor(() -> shown(settings).contains(settings.getString(R.string.update_prompt_download_error)));

        settings.findViewById(R.id.setting_check_update).performClick();
        // With serving still off, the check itself fails and shows the check error prompt.
        ServiceHost.waitFor(() -> shown(settings).contains(settings.getString(R.string.update_prompt_check_error)));

        ConnectivityManager connectivity = (ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the check shows the network error prompt instead.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        settings.findViewById(R.id.setting_check_update).performClick();
        ServiceHost.waitFor(() -> shown(settings).contains(settings.getString(R.string.update_prompt_network_error)));
    }
}
