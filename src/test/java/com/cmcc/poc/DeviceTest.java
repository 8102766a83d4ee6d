/*
 * Robolectric tests of the ways the device reaches the app from outside the screens. They cover
 * PTT key broadcasts, a hardware key, boot, kick-out and turn-off, package installs, permission
 * results, task removal and exit, connectivity loss with a heartbeat, and the GPS setting. Each
 * test starts from the LoggedIn state and drives the app through the application's broadcasts,
 * activity callbacks and location shadows. Asynchronous results are awaited with ServiceHost.idle
 * or waitFor.
 */
package com.cmcc.poc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.CompoundButton;

import com.cmcc.poc.ui.activity.LoginActivity;
import com.cmcc.poc.ui.activity.MainActivity;
import com.cmcc.poc.ui.activity.SettingActivity;
import com.dalvelio.ptt.constant.PttConstant;
import com.dalvelio.ptt.db.sp.PttSystemConfigSp;
import com.dalvelio.ptt.db.sp.PttSystemConfigSp.SysCfgKey;
import com.dalvelio.ptt.pttservice.ServiceHost;
import com.dalvelio.ptt.pttservice.event.SystemEvent;
import com.dalvelio.ptt.pttservice.manager.PttManager;
import com.dalvelio.ptt.pttservice.service.PttService;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;


@RunWith(RobolectricTestRunner.class)
public class DeviceTest extends LoggedIn {
    /**
     * Broadcasts sent through this application reach the receivers the app registered or declared.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads the burst status of the active call on G1, which the first test joins.
     */
    int burstStatus() {
        return PttManager.instance().getActiveCall(G1).getBurstStatus();
    }

    @Test
    public void pttKeysFromReceiversAndTheHeadsetTalk() {
        sdk.join(G1, LI);
        // Idling lets the join finish, so a call exists before any key arrives.
        ServiceHost.idle();
        // Each press is followed by idle, because Robolectric queues broadcast delivery on the
        // main looper.
        app.sendBroadcast(new Intent("com.dalvelio.ptt.ACTION_DOWN"));
        ServiceHost.idle();
        assertEquals(PttConstant.TALKING, burstStatus());
        app.sendBroadcast(new Intent("com.dalvelio.ptt.ACTION_UP"));
        // Release is awaited with waitFor rather than asserted at once, since reaching IDLE may
        // take longer than one idle.
        ServiceHost.waitFor(() -> burstStatus() == PttConstant.IDLE);

        app.sendBroadcast(new Intent("com.yl.ptt.keydown"));
        ServiceHost.idle();
        assertEquals(PttConstant.TALKING, burstStatus());
        app.sendBroadcast(new Intent("com.yl.ptt.keyup"));
        ServiceHost.waitFor(() -> burstStatus() == PttConstant.IDLE);

        // The same HEADSETHOOK key-up intent is sent twice: the first switches to TALKING and the
        // second back to IDLE.
        Intent hook = new Intent("com.dalvelio.ptt.ACTION_HEADSETHOOK")
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
        app.sendBroadcast(hook);
        ServiceHost.idle();
        assertEquals(PttConstant.TALKING, burstStatus());
        app.sendBroadcast(hook);
        ServiceHost.waitFor(() -> burstStatus() == PttConstant.IDLE);
    }

    @Test
    public void theHardwarePttKeyBringsTheMainScreenAndBootStartsTheService() {
        main.findViewById(R.id.drawer_setting).performClick();
        SettingActivity settings = host.next(SettingActivity.class);
        // A key-down with code 251 is expected to finish the settings screen and start
        // MainActivity.
        settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 251));
        ServiceHost.idle();
        assertTrue(settings.isFinishing());
        started(settings, MainActivity.class);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ServiceHost.idle();
        // The boot broadcast must make PttService the next started service.
        assertEquals(PttService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void kickOutAndTurnOffReopenTheLoginScreenWithTheirPrompt() {
        // "terminated" must reopen login with KICKOUT_FLAG set, and launching that intent must
        // show the kick-out prompt.
        sdk.userControl("terminated");
        ServiceHost.idle();
        Intent login = started(main, LoginActivity.class);
        assertTrue(login.getBooleanExtra(LoginActivity.KICKOUT_FLAG, false));
        LoginActivity screen = host.launch(LoginActivity.class, login);
        assertTrue(shown(screen).contains(screen.getString(R.string.login_prompt_kickout)));
        // one press of login gets the user back in
        logIn(screen);

        // After the new login, "turn off" must reopen login with TURNOFF_FLAG and its own prompt.
        sdk.userControl("turn off");
        ServiceHost.idle();
        login = started(main, LoginActivity.class);
        assertTrue(login.getBooleanExtra(LoginActivity.TURNOFF_FLAG, false));
        screen = host.launch(LoginActivity.class, login);
        assertTrue(shown(screen).contains(screen.getString(R.string.login_prompt_turnoff)));
    }

    @Test
    public void aNewPackageReachesTheAppReceiver() {
        // A package-added broadcast with a package: Uri is expected to lead the app to send
        // ACTION_REBOOT.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.dalvelio.ptt")));
        ServiceHost.idle();
        boolean reboot = false;
        // Scans every broadcast sent, so neither the position of the reboot intent nor other
        // broadcasts affect the check.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            reboot |= Intent.ACTION_REBOOT.equals(sent.getAction());
        }
        assertTrue(reboot);
    }

    @Test
    public void permissionsAreAskedInTurnAndALocationGrantStartsGps() {
        // The grant and an enabled GPS provider come first, so registering for updates neither
        // throws nor finds no provider.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Coarse is denied and fine granted; the check expects at least one update listener to be
        // registered after this mix.
        main.onRequestPermissionsResult(0x7005, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertFalse(shadowOf(locations).getRequestLocationUpdateListeners().isEmpty());

        main.onRequestPermissionsResult(0x7001, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Granting RECORD_AUDIO must be followed by a request for READ_PHONE_STATE, so requests go
        // one after another.
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        main.onRequestPermissionsResult(0x7006, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
        // Denying the phone permission must show the permission_phone text.
        assertTrue(shown(main).contains(main.getString(R.string.permission_phone)));

        Intent whitelist;
        // Skips other started activities until the battery-optimization request. If none is found,
        // getNextStartedActivity returns null and the test fails with a NullPointerException.
        do {
            whitelist = shadowOf(main).getNextStartedActivity();
        } while (!Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(whitelist.getAction()));
        // The request must name the app's own package.
        assertEquals("package:com.cmcc.poc", whitelist.getDataString());
    }

    @Test
    public void exitAndTaskRemovalStopTheService() {
        host.service.onTaskRemoved(new Intent());
        // Removing the task from recents must make the service stop itself.
        assertTrue(shadowOf(host.service).isStoppedBySelf());
        EventBus.getDefault().post(SystemEvent.EXIT);
        ServiceHost.idle();
        // SystemEvent.EXIT on EventBus must finish the main screen.
        assertTrue(main.isFinishing());
    }

    @Test
    public void networkLossAndTheHeartbeatKeepTheRegistration() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network plus CONNECTIVITY_ACTION must stop PttManager.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ServiceHost.idle();
        assertFalse(PttManager.instance().isStart());

        // Restoring the saved network must lead back to REGISTED; Screen.frames(main, 100) is
        // called on each poll of the wait.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ServiceHost.waitFor(() -> { Screen.frames(main, 100); return PttManager.instance().getRegistStatus() == PttConstant.REGISTED; });

        sdk.dropRegistration();
        ServiceHost.idle();
        // A dropped registration must show as NOTREGIST until the heartbeat broadcast brings
        // REGISTED back.
        assertEquals(PttConstant.NOTREGIST, PttManager.instance().getRegistStatus());
        app.sendBroadcast(new Intent("com.dalvelio.ptt.pttservice.manager.heartbeatmanager"));
        ServiceHost.waitFor(() -> PttManager.instance().getRegistStatus() == PttConstant.REGISTED);
    }

    @Test
    public void theGpsSwitchInSettingsReportsEachFixOnce() {
        // The interval is set before the switch is turned on.
        PttSystemConfigSp.instance().setIntConfig(SysCfgKey.SYSTEM_GPS_INTERVAL, 1);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        main.findViewById(R.id.drawer_setting).performClick();
        SettingActivity settings = host.next(SettingActivity.class);
        ((CompoundButton) settings.findViewById(R.id.setting_switch_gps)).setChecked(true);
        fix(locations, 31.25);
        fix(locations, 31.5);
        // Two locations must give exactly two lines, one each and none repeated.
        assertEquals(2, host.gps.getLines().size());
    }

    /** A location fix at the latitude, the providers' 5 s after the last, and the wait until the GPS stand-in has it. */
    void fix(LocationManager locations, double latitude) {
        // Advances the clock by 5 s, GpsController's MIN_TIME of 5000 ms, before each location.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(121.5);
        // Dates the location to the clock just advanced.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);
        // The line must begin with ME, the latitude and 121.5, comma-separated; for 31.25 the
        // prefix is ME + ",31.25,121.5,".
        ServiceHost.waitFor(() -> host.gps.getLines().stream().anyMatch(line -> line.startsWith(ME + "," + latitude + ",121.5,")));
    }
}
