/*
 * Runs sign-in for the PTT service. When the service connection comes up, the activity goes
 * straight to MainActivity, shows the account form, or logs in automatically with the last saved
 * account. Both manual and automatic login go through regist, which shows a loading panel driven
 * by a 100 ms timer and starts the reconnect manager. Results arrive as PttEvent and XdmEvent on
 * the main thread through EventBus. Registration success starts a directory refresh, and any
 * refresh result leads into MainActivity. System errors, failure, timeout or lost network return
 * to the form, unregister and show a prompt. loadingTimer and processTime are shared by
 * showLoginProcess, the event handlers and onDestroy.
 */
package com.cmcc.poc.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.constraint.ConstraintLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cmcc.poc.R;
import com.cmcc.poc.app.PocApplication;
import com.cmcc.poc.app.UpdateDetection;
import com.cmcc.poc.event.UpdateEvent;
import com.cmcc.poc.utils.DialogUtil;
import com.dalvelio.ptt.db.sp.PttLoginSp;
import com.dalvelio.ptt.db.sp.PttSystemConfigSp;
import com.dalvelio.ptt.pttservice.event.PttEvent;
import com.dalvelio.ptt.pttservice.event.PttNetworkEvent;
import com.dalvelio.ptt.pttservice.event.SystemEvent;
import com.dalvelio.ptt.pttservice.event.XdmEvent;
import com.dalvelio.ptt.pttservice.service.PttService;
import com.dalvelio.ptt.pttservice.support.PttServiceConnector;
import com.dalvelio.ptt.utils.NetworkUtil;

import de.greenrobot.event.EventBus;

import java.util.Timer;
import java.util.TimerTask;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra keys read in onCreate. A kick-out or turn-off launch suppresses auto-login and
     * shows the matching prompt, and a logout launch only skips the battery-optimization request.
     */
    public static String KICKOUT_FLAG = "isKickout";
    public static String TURNOFF_FLAG = "isTurnOff";
    public static String LOGOUT_FLAG = "isLogout";

    ConstraintLayout layoutAccountInfo;//帐号信息
    EditText editAccount;//帐号输入框
    EditText editPassword;//密码输入框

    ImageButton btnPasswordClean;//清空密码按钮
    ImageButton btnPasswordSwitch;//显示密码按钮

    Button btnLogin;//登录按钮

    ConstraintLayout layoutLoading;//登录过程显示
    ProgressBar progressBarLoading;//进度条动画
    TextView txtLoading;//加载显示内容

    /**
     * Non-null only while the loading panel is showing. It is created in showLoginProcess and
     * cancelled in showLoginAccountInfo and onDestroy.
     */
    private Timer loadingTimer;
    //业务服务
    private PttService pttService;
    //是否是重启进入
    boolean isRestart = false;
    //是否是自动登录进入
    boolean isForceLogin = false;

    /**
     * Milliseconds counted by the loading timer since the loading panel appeared or since the last
     * PttEvent or XdmEvent was handled.
     */
    private int processTime = 0;
    private boolean isKickout = false;
    private boolean isTurnoff = false;

    //PTT SERVICE连接器
    private PttServiceConnector pttServiceConnector = new PttServiceConnector() {
        @Override
        public void onServiceConnected() {
            logger.v("onServiceConnected");
            pttService = pttServiceConnector.getPttService();
            //注册事件总线
            EventBus.getDefault().register(LoginActivity.this);
            //获取上次登录的帐号和密码
            boolean isAutoLogin = pttService.getPttSystemConfigSp()
                    .getBooleanConfig(PttSystemConfigSp.SysCfgKey.SYSTEM_AUTO_LOGIN);
            String lastAccount = pttService.getPttLoginSp().getLastAccount();
            String lastPassword = pttService.getPttLoginSp().getLastPassword();

            // The fields are filled from the current user id and password, but the button state
            // and the auto-login decision below use the last saved account and password. Setting
            // the text also runs both text watchers.
            editAccount.setText(pttService.getPttLoginSp().getUserId());
            editPassword.setText(pttService.getPttLoginSp().getPassword());
            //如果上次登录的帐号和密码不为空，则启用登录按钮
            if (!TextUtils.isEmpty(lastAccount) &&
                    !TextUtils.isEmpty(lastPassword)) {
                btnLogin.setEnabled(true);
            }
            //如果是重启进入
            if (isRestart) {
                //直接登录主界面
                entryMainActivity();
            } else {
                //不满足自动登录条件
                if (TextUtils.isEmpty(lastAccount) ||
                        TextUtils.isEmpty(lastPassword) ||
                        !isAutoLogin ||
                        isKickout ||
                        isTurnoff ||
                        PocApplication.isLogout
                ) {
                    //显示登录界面
                    showLoginAccountInfo();
                    //检测是否有新版本
                    UpdateDetection.instance().checkUpdateInfo(true);
                    // The kick-out prompt takes precedence when both the kick-out and turn-off
                    // flags are set.
                    if (isKickout) {
                        DialogUtil.showPromptDialog(LoginActivity.this,
                                R.drawable.common_icon_prompt_warn,
                                R.string.login_prompt_kickout);
                    } else if (isTurnoff) {
                        DialogUtil.showPromptDialog(LoginActivity.this,
                                R.drawable.common_icon_prompt_warn,
                                R.string.login_prompt_turnoff);
                    }
                } else {
                    //自动登录
                    PttLoginSp.instance().setUserInfo(lastAccount, lastPassword);

                    // Auto-login with the entry flag already set skips registration and opens
                    // MainActivity with the saved account.
                    if (PocApplication.isEntry) {
                        //直接进入
                        entryMainActivity();
                    } else {
                        //进行注册
                        regist();
                        logger.v("forceLogin");
                        // Set even when regist found no network. entryMainActivity later turns it
                        // into the updateCheckFlag extra, because this path skipped the
                        // checkUpdateInfo call made when the form is shown.
                        isForceLogin = true;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected() {
        }
    };

    /**
     * Keeps the login button enabled only while both trimmed fields are non-empty. passwordWatch
     * repeats the same rule, so editing either field keeps the button current.
     */
    private TextWatcher accountWatch = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String name = editAccount.getText().toString().trim();
            String password = editPassword.getText().toString().trim();
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(password)) {
                btnLogin.setEnabled(true);
            } else {
                btnLogin.setEnabled(false);
            }
        }
    };

    private TextWatcher passwordWatch = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            logger.v("onTextChanged start " + start + " before " + before + " count " + count);
            // Acts only on edits at position 0. Typing the first character into an empty field
            // (start 0, before 0, count 1, length 1) shows both buttons and masks the text again.
            // Deleting the last character (start 0, before 1, length 0) hides the buttons.
            if (start == 0) {
                if (s.length() > 0 && before == 0) {
                    btnPasswordClean.setVisibility(View.VISIBLE);
                    btnPasswordSwitch.setVisibility(View.VISIBLE);
                    //设置不显示密码
                    logger.v("onTextChanged TYPE_TEXT_VARIATION_PASSWORD");
                    editPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    btnPasswordSwitch.setBackgroundResource(R.drawable.login_btn_display_password);
                } else if (s.length() == 0) {
                    btnPasswordClean.setVisibility(View.GONE);
                    btnPasswordSwitch.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            String name = editAccount.getText().toString().trim();
            String password = editPassword.getText().toString().trim();
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(password)) {
                btnLogin.setEnabled(true);
            } else {
                btnLogin.setEnabled(false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pan rather than resize, so the soft keyboard shifts the window instead of shrinking the
        // layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_login);
        logger.v("onCreate");
        initView();
        //是否是重启进入
        isRestart = getIntent().getBooleanExtra("isRestart", false);
        isKickout = getIntent().getBooleanExtra(KICKOUT_FLAG, false);
        isTurnoff = getIntent().getBooleanExtra(TURNOFF_FLAG, false);
        boolean isLogout = getIntent().getBooleanExtra(LOGOUT_FLAG, false);
        //连接service
        pttServiceConnector.connect(this);
        //检查文件读写权限
        checkStoragePermission();
        //检查定位权限
        checkLocationPermission();

        // The battery-optimization exemption is requested only on a plain launch and only on API
        // 23 and above. Any exception from starting the settings screen is caught and printed, so
        // the login screen still opens.
        if (!isRestart && !isKickout && !isTurnoff && !isLogout) {
            try {
                //请求加入白名单
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:com.cmcc.poc"));
                    startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onBackPressed() {
        logger.v("onBackPressed");
        // pttService is still null if the back key comes before the service connects; then only
        // the exit event and finish run.
        if (pttService != null) {
            pttService.getPttManager().unRegist();
        }
        triggerEvent(SystemEvent.EXIT);
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        logger.v("onDestroy");
        super.onDestroy();
        // Stops the timer so no further ticks are posted to the UI thread of a destroyed activity.
        if (loadingTimer != null) {
            loadingTimer.cancel();
            loadingTimer = null;
        }
        //解绑service
        pttServiceConnector.disconnect(this);
        //注销事件总线
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    private void initView() {

        layoutAccountInfo = (ConstraintLayout) findViewById(R.id.login_account_info);
        editAccount = (EditText) findViewById(R.id.login_txt_edit_account);
        editPassword = (EditText) findViewById(R.id.login_txt_edit_password);

        btnPasswordClean = (ImageButton) findViewById(R.id.login_btn_password_clean);
        btnPasswordSwitch = (ImageButton) findViewById(R.id.login_btn_password_switch);

        btnLogin = (Button) findViewById(R.id.login_btn_login);

        layoutLoading = (ConstraintLayout) findViewById(R.id.login_loading);
        progressBarLoading = (ProgressBar) findViewById(R.id.login_progress_bar_loading);
        txtLoading = (TextView) findViewById(R.id.login_txt_loading);
        btnPasswordClean.setOnClickListener(this);
        btnPasswordSwitch.setOnClickListener(this);
        btnLogin.setEnabled(false);
        btnLogin.setOnClickListener(this);
        editAccount.addTextChangedListener(accountWatch);
        editPassword.addTextChangedListener(passwordWatch);
    }

    private void showLoginAccountInfo() {
        layoutAccountInfo.setVisibility(View.VISIBLE);
        btnLogin.setVisibility(View.VISIBLE);
        layoutLoading.setVisibility(View.GONE);
        // Switching back to the form always stops the loading countdown.
        if (loadingTimer != null) {
            loadingTimer.cancel();
            loadingTimer = null;
        }
    }

    private void showLoginProcess() {
        layoutAccountInfo.setVisibility(View.GONE);
        btnLogin.setVisibility(View.GONE);
        layoutLoading.setVisibility(View.VISIBLE);
        txtLoading.setText(R.string.login_prompt_logining_and_later);
        // The null check keeps repeated calls from starting a second timer. Only a new timer
        // resets processTime and the progress bar.
        if (loadingTimer == null) {
            processTime = 0;
            progressBarLoading.setProgress(0);
            loadingTimer = new Timer();
            // The timer thread ticks every 100 ms after a first delay of 100 ms, and each tick is
            // moved to the UI thread because it touches views.
            loadingTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    LoginActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Each tick adds 100 ms and 20 progress units.
                            processTime += 100;
                            progressBarLoading.setProgress(progressBarLoading.getProgress() + 20);
                            //检查超时
                            if (processTime > 5000 * 12) {
                                // The limit is 5000 * 12 = 60000 ms, so the timeout event is
                                // raised on the 601st tick, about 60.1 s after the last counter
                                // reset. It keeps being raised on each tick until the timer is
                                // cancelled.
                                triggerEvent(PttEvent.PTT_REGIST_TIMEOUT);
                            }
                        }
                    });
                }
            }, 100, 100);
        }
    }

    private void entryMainActivity() {
        logger.v("entryMainActivity");
        String name = editAccount.getText().toString().trim();
        String password = editPassword.getText().toString().trim();
        //保存帐号和密码
        PttLoginSp.instance().setLastAccountInfo(name, password);

        // Stores the trimmed field values as the last account before leaving, so the next launch
        // can pre-fill and auto-login with them.
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        intent.putExtra("isRestart", false);

        if (isForceLogin) {
            intent.putExtra("updateCheckFlag", true);
        }

        startActivity(intent);
        finish();
    }

    //处理PTT事件
    public void onEventMainThread(PttEvent event) {
        logger.v("onEventMainThread " + event);
        switch (event) {
            case PTT_SYS_ERROR:
            case PTT_INIT_FAILURE:
                onSysError();
                break;
            case PTT_REGIST_SUCCESS:
                onRegistSuccess();
                break;
            case PTT_REGIST_FAILURE:
                onRegistFailure();
                break;
            case PTT_REGIST_TIMEOUT:
                onRegistTimeout();
                break;
        }
        // Any PttEvent, handled or not, restarts the 60 s timeout count. After registration
        // succeeds, for example, the directory refresh gets a fresh 60 s.
        processTime = 0;
    }

    //处理XDM事件
    public void onEventMainThread(XdmEvent event) {
        logger.v("onEventMainThread " + event);
        switch (event) {
            case XDM_SYS_ERROR:
            case XDM_INIT_FAILURE:
                onSysError();
                break;
            case XDM_REFRESH_OK:
                onRefreshFinish();
                break;
            case XDM_REFRESH_FAILURE:
                onRefreshTimeout();
                break;
        }
        // Resets the timeout count on every XdmEvent, as the PttEvent handler does.
        processTime = 0;
    }

    //更新检查结果、下载进度、下载结果
    public void onEventMainThread(UpdateEvent event) {
        UpdateDetection.instance().handleUpdateEvent(this, event);
    }

    //网络状态事件
    public void onEventMainThread(PttNetworkEvent event) {
        logger.d("reconnect#onEventMainThread#PttNetworkEvent " + event);
        switch (event) {
            // A lost network counts as a login failure only while the reconnect manager's isStart
            // flag is set. regist and onRegistSuccess set that flag, and unregist clears it.
            case DISABLE:
                //无网络事件
                if (pttService.getReconnectManager().isStart) {
                    //正在重连中有网络错误提示
                    onRegistNoNetwork();
                }
                break;
        }
    }

    //系统库初始化失败
    private void onSysError() {
        logger.v("onSysError");
        //恢复登录界面
        showLoginAccountInfo();
        //反注册
        unregist();
        //显示提示
        DialogUtil.showPromptDialog(this, R.drawable.common_icon_prompt_warn,
                R.string.login_prompt_system_init_error);
    }

    //注册成功回调
    private void onRegistSuccess() {
        logger.v("onRegistSuccess");
        //重连任务开始
        pttService.getReconnectManager().isStart = true;
        //刷新通讯录
        pttService.getXdmManager().refreshDirectory();
        // The login screen stays on the loading panel until XDM_REFRESH_OK or XDM_REFRESH_FAILURE
        // arrives.
        txtLoading.setText(R.string.login_prompt_update_channel);
    }

    //注册失败回调
    private void onRegistFailure() {
        logger.v("onRegistFailure");
        //恢复登录界面
        showLoginAccountInfo();
        //反注册
        unregist();
        //显示提示
        DialogUtil.showPromptDialog(this, R.drawable.common_icon_prompt_warn,
                R.string.login_prompt_account_or_password_error);
    }

    //注册超时回调
    private void onRegistTimeout() {
        logger.v("onRegistTimeout");
        //恢复登录界面
        showLoginAccountInfo();
        //反注册
        unregist();
        //显示提示
        DialogUtil.showPromptDialog(this, R.drawable.common_icon_prompt_warn,
                R.string.login_prompt_regist_timeout);
    }

    //注册时无网络回调
    private void onRegistNoNetwork() {
        logger.v("onRegistNoNetwork");
        //恢复登录界面
        showLoginAccountInfo();
        //反注册
        unregist();
        //显示提示
        DialogUtil.showPromptDialog(this, R.drawable.common_icon_prompt_warn,
                R.string.login_prompt_regist_nonetwork);
    }

    //通讯录刷新完成回调
    private void onRefreshFinish() {
        logger.v("onRefreshFinish");
        entryMainActivity();
    }

    //通讯录刷新超时回调
    private void onRefreshTimeout() {
        logger.v("onRefreshTimeout");
        // A refresh failure does not block login: the refresh is requested again and MainActivity
        // opens anyway.
        pttService.getXdmManager().refreshDirectory();
        //登录主页面
        entryMainActivity();
    }

    //注册
    private void regist() {
        logger.v("regist");
        // Without a network only a prompt is shown; the form stays visible and no timer starts.
        if (NetworkUtil.isNetWorkAvalible(this)) {
            //网络可用才去注册
            //显示加载界面
            showLoginProcess();
            //重连任务开始
            pttService.getReconnectManager().isStart = true;
            //注册
            pttService.getReconnectManager().onReconnectCheck();
        } else {
            DialogUtil.showPromptDialog(this,
                    R.drawable.common_icon_prompt_warn,
                    R.string.login_prompt_regist_nonetwork);
        }
    }

    //反注册
    private void unregist() {
        // Clearing isStart first stops the DISABLE handler from treating later network loss as a
        // login failure. The PTT manager is then unregistered and both managers stopped.
        logger.v("unregist");
        //重连任务结束
        pttService.getReconnectManager().isStart = false;
        //反注册
        pttService.getPttManager().unRegist();
        pttService.getPttManager().stop();
        pttService.getXdmManager().stop();
    }

    @Override
    public void onClick(View v) {
        logger.v("onClick");
        switch (v.getId()) {
            case R.id.login_btn_password_clean:
                logger.v("onClick login_btn_password_clean");
                editPassword.setText("");
                btnPasswordClean.setVisibility(View.GONE);
                btnPasswordSwitch.setVisibility(View.GONE);
                break;
            case R.id.login_btn_password_switch:
                // The caret position is saved before the transformation method changes and is
                // restored afterwards with setSelection, so the cursor stays where it was.
                int index = editPassword.getSelectionStart();
                logger.v("onClick login_btn_password_switch "
                        + editPassword.getSelectionStart() + " end " + editPassword.getSelectionEnd());
                // Compares the field's method with the shared PasswordTransformationMethod
                // instance. A match means the text is masked, so it switches to plain display.
                if (editPassword.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
                    editPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    logger.v("onClick login_btn_password_switch TYPE_TEXT_VARIATION_PASSWORD129");
                    btnPasswordSwitch.setBackgroundResource(R.drawable.login_btn_hide_password);
                } else {
                    //设置不显示密码
                    editPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    logger.v("onClick login_btn_password_switch TYPE_CLASS_TEXT");
                    btnPasswordSwitch.setBackgroundResource(R.drawable.login_btn_display_password);
                }
                editPassword.setSelection(index);
                break;
            case R.id.login_btn_login:
                logger.v("onClick login_btn_login");
                //登录
                login();
                break;

        }
    }

    //执行登录操作
    private void login() {
        logger.v("login");
        String name = editAccount.getText().toString().trim();
        String password = editPassword.getText().toString().trim();
        // The account is checked before the password. Each empty field shows its own prompt and
        // takes focus.
        if (TextUtils.isEmpty(name)) {
            DialogUtil.showPromptDialog(this,
                    R.drawable.common_icon_prompt_warn,
                    R.string.login_prompt_account_empty);
            editAccount.requestFocus();
        } else if (TextUtils.isEmpty(password)) {
            DialogUtil.showPromptDialog(this,
                    R.drawable.common_icon_prompt_warn,
                    R.string.login_prompt_password_empty);
            editPassword.requestFocus();
        } else {
            //填写检测通过，进行登录
            if (pttService != null) {
                // Runs only after the service has connected; before that a click does nothing. The
                // entered credentials are stored in the login store before registration starts.
                pttService.getPttLoginSp().setUserInfo(name, password);
                //进行注册
                regist();
            }
        }
    }
}
