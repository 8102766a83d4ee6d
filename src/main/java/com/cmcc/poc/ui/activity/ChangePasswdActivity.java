/*
 * Lets the user change the account password. The three fields enable the confirm button, and a
 * click or an Enter release triggers changePasswd once the PttService connection has supplied a
 * service. changePasswd checks the input locally and then sends one XDM change request, showing a
 * process dialog while it waits. The reply arrives as an XdmEvent through EventBus; success closes
 * the screen, and either failure shows a prompt and leaves the form open for another try. The
 * EventBus registration made on connect is undone in onDestroy.
 */
package com.cmcc.poc.ui.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.cmcc.poc.R;
import com.cmcc.poc.ui.widget.ProcessDialog;
import com.cmcc.poc.utils.DialogUtil;
import com.dalvelio.ptt.pttservice.event.XdmEvent;
import com.dalvelio.ptt.pttservice.service.PttService;
import com.dalvelio.ptt.pttservice.support.PttServiceConnector;

import de.greenrobot.event.EventBus;

import java.util.regex.Pattern;

public class ChangePasswdActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton btnBack;
    private EditText editOld;
    private EditText editNew;
    private EditText editConfirm;
    private Button btnConfirm;

    /**
     * Non-null while a change request is pending. It is set when the request is sent, and it is
     * cleared by its own dismiss listener or by the XdmEvent handler.
     */
    private ProcessDialog processDialog;
    //业务服务
    private PttService pttService;

    //PTT SERVICE连接器
    private PttServiceConnector pttServiceConnector = new PttServiceConnector() {
        @Override
        public void onServiceConnected() {
            logger.v("onServiceConnected");
            pttService = pttServiceConnector.getPttService();
            // The activity registers only once a service instance exists, so XdmEvent results can
            // only arrive after that. onDestroy checks isRegistered because this registration may
            // never have happened.
            if (pttService != null) {
                //注册事件总线
                EventBus.getDefault().register(ChangePasswdActivity.this);
            }
        }

        @Override
        public void onServiceDisconnected() {
        }
    };

    /**
     * Shared by all three fields. It disables the button only when every trimmed field is empty;
     * one filled field is enough to enable it. For example, with only the old password typed the
     * button is enabled, and the remaining checks fall to changePasswd.
     */
    private TextWatcher passwdWatch = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String oldPasswd = editOld.getText().toString().trim();
            String newPasswd = editNew.getText().toString().trim();
            String confirmPasswd = editConfirm.getText().toString().trim();
            if (TextUtils.isEmpty(oldPasswd) &&
                    TextUtils.isEmpty(newPasswd) &&
                    TextUtils.isEmpty(confirmPasswd)) {
                btnConfirm.setEnabled(false);
            } else {
                btnConfirm.setEnabled(true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_passwd);
        initView();
        //连接service
        pttServiceConnector.connect(this);
    }

    private void initView() {
        btnBack = (ImageButton) findViewById(R.id.change_passwd_btn_back);
        editOld = (EditText) findViewById(R.id.change_passwd_edit_old);
        editNew = (EditText) findViewById(R.id.change_passwd_edit_new);
        editConfirm = (EditText) findViewById(R.id.change_passwd_edit_confirm);
        btnConfirm = (Button) findViewById(R.id.change_passwd_btn_confirm);

        btnBack.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);
        editOld.addTextChangedListener(passwdWatch);
        editNew.addTextChangedListener(passwdWatch);
        editConfirm.addTextChangedListener(passwdWatch);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        //解绑service
        pttServiceConnector.disconnect(this);
        //注销事件总线
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.change_passwd_btn_back:
                finish();
                break;
            case R.id.change_passwd_btn_confirm:
                // as with Enter, nothing is sent before the service has connected
                if (pttService != null) {
                    changePasswd();
                }
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean bol;
        // Only the Enter release is handled here, and it is consumed (true) even when the service
        // is not yet connected. The Enter press and all other keys go to the default dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            if (pttService != null) {
                changePasswd();
            }
            bol = true;
        } else {
            //交给父类处理事件
            bol = super.dispatchKeyEvent(event);
        }
        return bol;
    }

    /**
     * 校验密码格式是否正确
     */
    private boolean isPasswordRegex(String password) {
        // 密码只能是数字和英文，长度为6-15
        String regex = "[a-zA-Z0-9]{6,15}";
        // Pattern.matches requires the whole string to match. "abc123" passes, while "abc12" (five
        // characters) and "abc_123" (underscore) fail.
        return Pattern.matches(regex, password);
    }

    //修改密码
    private void changePasswd() {
        // The checks run in order, and the first failure shows a prompt and stops. First any field
        // empty after trimming, then the new or the confirm value failing the format rule, then
        // new differing from confirm. The old password only has to be non-empty; it is not
        // format-checked.
        if (editOld.getText().toString().trim().length() <= 0 ||
                editNew.getText().toString().trim().length() <= 0 ||
                editConfirm.getText().toString().trim().length() <= 0) {
            //密码为空
            DialogUtil.showPromptDialog(ChangePasswdActivity.this,
                    R.drawable.common_icon_prompt_warn,
                    R.string.change_passwd_prompt_passwd_is_empty,
                    3);
        } else {
            //判断格式是否正确
            if (!isPasswordRegex(editNew.getText().toString().trim()) ||
                    !isPasswordRegex(editConfirm.getText().toString().trim())) {
                //密码格式有误
                DialogUtil.showPromptDialog(ChangePasswdActivity.this,
                        R.drawable.common_icon_prompt_warn,
                        R.string.change_passwd_prompt_format_error,
                        3);
            } else {
                //判断新密码和确认密码是否一致
                if (!editNew.getText().toString().trim().equals(editConfirm.getText().toString().trim())) {
                    //新密码和确认密码不一样
                    DialogUtil.showPromptDialog(ChangePasswdActivity.this,
                            R.drawable.common_icon_prompt_warn,
                            R.string.change_passwd_prompt_new_and_confirm_diff,
                            3);
                } else {
                    // A non-null dialog means a request is still waiting for its result, so
                    // another click or Enter sends nothing more.
                    if (processDialog == null) {
                        //发送xdm修改密码的请求
                        pttService.getXdmManager()
                                .changePassword(editOld.getText().toString().trim(), editNew.getText().toString().trim());
                        processDialog = DialogUtil.showProcessDialog(ChangePasswdActivity.this,
                                R.string.change_passwd_prompt_processing);
                        // Clears the field however the dialog closes, so a later attempt can send
                        // a new request.
                        processDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                processDialog = null;
                            }
                        });
                    }
                }
            }
        }
    }

    //处理XDM事件
    public void onEventMainThread(XdmEvent event) {
        logger.v("onEventMainThread " + event);
        // EventBus calls onEventMainThread on the main thread, so dialogs and finish can be used
        // directly. XdmEvent values other than these three are ignored.
        switch (event) {
            //修改密码成功
            case XDM_CHANGE_PASSWD_SUCCESS:
                // On success the progress dialog is closed and the screen finishes, returning to
                // the previous activity.
                if (processDialog != null) {
                    processDialog.dismiss();
                    processDialog = null;
                }
                finish();
                break;
            //修改密码失败
            case XDM_CHANGE_PASSWD_WRONG:
                // The WRONG and FAILURE results are handled the same way: the dialog is closed,
                // the same failure prompt is shown, and the form stays open for a retry.
                if (processDialog != null) {
                    processDialog.dismiss();
                    processDialog = null;
                }
                DialogUtil.showPromptDialog(ChangePasswdActivity.this,
                        R.drawable.common_icon_prompt_warn,
                        R.string.change_passwd_prompt_fail, 3);
                break;
            case XDM_CHANGE_PASSWD_FAILURE:
                if (processDialog != null) {
                    processDialog.dismiss();
                    processDialog = null;
                }
                DialogUtil.showPromptDialog(ChangePasswdActivity.this,
                        R.drawable.common_icon_prompt_warn,
                        R.string.change_passwd_prompt_fail, 3);
                break;
        }
    }
}
