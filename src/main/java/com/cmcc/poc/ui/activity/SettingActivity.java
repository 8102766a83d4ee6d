/*
 * Shows the saved values of five switches and passes each change, as well as logout, to the bound
 * PTT service; the other rows open further screens or dialogs. The service is reached only through
 * pttServiceConnector. Until onServiceConnected sets pttService, switch changes are dropped and
 * logout skips the service calls, and only at that point does the screen register for UpdateEvent.
 * onDestroy undoes both the binding and that registration. Logout writes the shared PocApplication
 * flags that the login screen and the PTT-key handler read.
 */
package com.cmcc.poc.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import com.cmcc.poc.R;
import com.cmcc.poc.app.PocApplication;
import com.cmcc.poc.app.UpdateDetection;
import com.cmcc.poc.event.UpdateEvent;
import com.cmcc.poc.utils.DialogUtil;
import com.dalvelio.ptt.db.sp.PttSystemConfigSp;
import com.dalvelio.ptt.db.sp.PttSystemConfigSp.SysCfgKey;
import com.dalvelio.ptt.pttservice.event.SystemEvent;
import com.dalvelio.ptt.pttservice.service.PttService;
import com.dalvelio.ptt.pttservice.support.PttServiceConnector;

import de.greenrobot.event.EventBus;

/**
 * The settings screen, opened from the drawer: the display name, the password, the default
 * group, the PTT key, the tone, no-disturb, vibration, Bluetooth-on-Wi-Fi and GPS switches, the update
 * check and logout.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Null until the connector reports the service, so every use checks for null first.
     */
    private PttService pttService;
    private CompoundButton switchTip;
    private CompoundButton switchNodisturb;
    private CompoundButton switchVibrator;
    private CompoundButton switchBluetoothWifi;
    private CompoundButton switchGps;
    /**
     * Follows the checkbox in the logout dialog, and logout reads it to choose between exiting the
     * app and returning to the login screen.
     */
    private boolean exitOnLogout = false;

    private PttServiceConnector pttServiceConnector = new PttServiceConnector() {
        @Override
        public void onServiceConnected() {
            logger.v("onServiceConnected");
            pttService = getPttService();
            // Registration waits for the service, so this screen receives update events only after
            // it is connected.
            EventBus.getDefault().register(SettingActivity.this);
        }

        @Override
        public void onServiceDisconnected() {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initView();
        pttServiceConnector.connect(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        pttServiceConnector.disconnect(this);
        // Registration happens only once the service connects, so a screen closed before that
        // point is not registered and is skipped here.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    private void initView() {
        ImageButton btnBack = (ImageButton) findViewById(R.id.setting_btn_back);
        btnBack.setOnClickListener(this);
        findViewById(R.id.setting_change_name).setOnClickListener(this);
        findViewById(R.id.setting_change_passwd).setOnClickListener(this);
        findViewById(R.id.setting_attach).setOnClickListener(this);
        findViewById(R.id.setting_pttkey).setOnClickListener(this);
        findViewById(R.id.setting_check_update).setOnClickListener(this);
        findViewById(R.id.setting_logout).setOnClickListener(this);

        PttSystemConfigSp config = PttSystemConfigSp.instance();
        // Each switch starts from the value saved in the system config.
        switchTip = initSwitch(R.id.setting_switch_tip, config.getBooleanConfig(SysCfgKey.SYSTEM_TIP_SWITCH));
        switchNodisturb = initSwitch(R.id.setting_switch_nodisturb, config.getBooleanConfig(SysCfgKey.SYSTEM_NO_DISTURB_SWITCH));
        switchVibrator = initSwitch(R.id.setting_switch_vibrator, config.getBooleanConfig(SysCfgKey.SYSTEM_VIBRATOR_SWITCH));
        switchBluetoothWifi = initSwitch(R.id.setting_switch_bluetooth_wifi, config.getBooleanConfig(SysCfgKey.SYSTEM_BLUETOOTH_WIFI_SWITCH));
        switchGps = initSwitch(R.id.setting_switch_gps, config.getBooleanConfig(SysCfgKey.SYSTEM_GPS_SWITCH));
    }

    private CompoundButton initSwitch(int id, boolean checked) {
        CompoundButton button = (CompoundButton) findViewById(id);
        // The saved value is set before the listener is attached, so loading it does not trigger
        // onCheckedChanged and send it straight back to the service.
        button.setChecked(checked);
        button.setOnCheckedChangeListener(this);
        return button;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A toggle made before the service connects changes only the switch on screen and is not
        // passed on.
        if (pttService == null) {
            return;
        }
        // Switches are told apart by identity against the fields set in initView. The GPS switch
        // goes to the GPS manager and the other four go to the PTT manager.
        if (buttonView == switchTip) {
            pttService.getPttManager().changeTipSwitch(isChecked);
        } else if (buttonView == switchNodisturb) {
            pttService.getPttManager().changeNodisturbSwitch(isChecked);
        } else if (buttonView == switchVibrator) {
            pttService.getPttManager().changeVibratorSwitch(isChecked);
        } else if (buttonView == switchBluetoothWifi) {
            pttService.getPttManager().changeBluetoothWifiSwitch(isChecked);
        } else if (buttonView == switchGps) {
            pttService.getCwtGpsManager().changeGpsSwitch(isChecked);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_btn_back:
                finish();
                break;
            case R.id.setting_change_name:
                startActivity(new Intent(this, ChangeNameActivity.class));
                break;
            case R.id.setting_change_passwd:
                startActivity(new Intent(this, ChangePasswdActivity.class));
                break;
            case R.id.setting_attach:
                startActivity(new Intent(this, AttachActivity.class));
                break;
            case R.id.setting_pttkey:
                DialogUtil.showPttkeyDialog(this, R.string.cancel, null, R.string.confirm, null);
                break;
            case R.id.setting_check_update:
                UpdateDetection.instance().checkUpdateInfo(false);
                break;
            case R.id.setting_logout:
                // Reset each time the dialog opens, so a choice made in an earlier dialog does not
                // carry over; the dialog's checkbox then sets it.
                exitOnLogout = false;
                DialogUtil.showLogoutDialog(this, null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Runs only from the dialog's confirm button.
                        logout();
                    }
                }, new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        exitOnLogout = isChecked;
                    }
                });
                break;
            default:
                break;
        }
    }

    /** Unregisters and returns to the login screen, which then does not log in by itself; or closes the app. */
    private void logout() {
        // With no service bound, the service-side steps are skipped and only the local flags and
        // navigation run.
        if (pttService != null) {
            pttService.getReconnectManager().isStart = false;
            pttService.getPttManager().unRegist();
            pttService.getPttManager().setBurstAttachCallId("");
        }
        // isLogout stops the login screen from logging in by itself. Clearing isEntry makes the
        // PTT entry key open the login screen instead of the main one.
        PocApplication.isLogout = true;
        PocApplication.isEntry = false;
        if (exitOnLogout) {
            triggerEvent(SystemEvent.EXIT);
        } else {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra(LoginActivity.LOGOUT_FLAG, true);
            // CLEAR_TASK removes the task's existing screens, so Back from the login screen cannot
            // return to them.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        // This screen closes in both branches.
        finish();
    }

    /**
     * EventBus calls this on the main thread, but only while the screen is registered, that is,
     * after the service connects and before onDestroy.
     */
    public void onEventMainThread(UpdateEvent event) {
        UpdateDetection.instance().handleUpdateEvent(this, event);
    }
}
