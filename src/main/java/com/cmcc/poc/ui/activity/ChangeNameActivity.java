/*
 * Lets the user edit their display name and waits for the PTT service to accept or reject it.
 * After the service connects, the field is filled with the stored login name and the activity
 * subscribes to XdmEvent. The confirm button or an Enter key release calls changeName, which sends
 * the trimmed name and shows a progress dialog. While that dialog exists, any further request is
 * ignored. The success event closes the screen, and the failure event restores the stored name and
 * shows a prompt.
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
import com.dalvelio.ptt.db.sp.PttLoginSp;
import com.dalvelio.ptt.pttservice.event.XdmEvent;
import com.dalvelio.ptt.pttservice.service.PttService;
import com.dalvelio.ptt.pttservice.support.PttServiceConnector;

import de.greenrobot.event.EventBus;

public class ChangeNameActivity extends BaseActivity implements View.OnClickListener {
    private ImageButton btnBack;
    private EditText editName;
    private Button btnConfirm;
    private PttService pttService;
    private ProcessDialog processDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_name);
        this.initView();
        this.pttServiceConnector.connect(this);
    }

    private void initView() {
        btnBack = (ImageButton) this.findViewById(R.id.change_name_btn_back);
        editName = (EditText) this.findViewById(R.id.change_name_txt_name);
        btnConfirm = (Button) this.findViewById(R.id.change_name_btn_confirm);

        btnBack.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);

        editName.addTextChangedListener(nameWatch);
    }

    private void initData() {
        //加载用户名字
        editName.setText(PttLoginSp.instance().getName());
        editName.requestFocus(View.FOCUS_RIGHT);
    }

    /**
     * pttService stays null until this callback delivers a service, and both send paths check it.
     * Event registration also waits until then, so no events arrive before the field is filled.
     */
    private PttServiceConnector pttServiceConnector = new PttServiceConnector() {

        @Override
        public void onServiceConnected() {
            logger.v("onServiceConnected");
            pttService = this.getPttService();
            if (pttService != null) {
                initData();
                EventBus.getDefault().register(ChangeNameActivity.this);
            }
        }

        @Override
        public void onServiceDisconnected() {

        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        pttServiceConnector.disconnect(this);
        // Unregisters only when registered, because registration is skipped if the service never
        // connected.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.change_name_btn_back:
                finish();
                break;
            case R.id.change_name_btn_confirm:
                // as with Enter, nothing is sent before the service has connected
                if (pttService != null) {
                    this.changeName();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        //点击回车键和确定按钮等效
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            if (pttService != null) {
                this.changeName();
            }
        } else {
            return super.dispatchKeyEvent(event);
        }
        return true;
    }

    private void changeName() {
        // Enter skips the disabled button, so an empty or whitespace-only name is rejected here as
        // well; for example, "  " trims to length 0.
        if (editName.getText().toString().trim().length() <= 0) {
            DialogUtil.showPromptDialog(this, R.drawable.common_icon_prompt_warn, R.string.change_name_prompt_name_is_empty, 3);
        } else if (processDialog == null) {
            //修改名字等待确认
            pttService.getXdmManager().changeName(1, editName.getText().toString().trim());
            processDialog = DialogUtil.showProcessDialog(this, R.string.change_name_prompt_processing);
            processDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Clearing the field on any dismissal allows a new request after the dialog
                    // closes.
                    processDialog = null;
                }
            });
        }
    }

    private TextWatcher nameWatch = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Keeps the confirm button enabled only while the trimmed text is non-empty.
            String name = editName.getText().toString().trim();
            if (!TextUtils.isEmpty(name)) {
                btnConfirm.setEnabled(true);
            } else {
                btnConfirm.setEnabled(false);
            }
        }
    };

    /**
     * Receives XdmEvent on the main thread once registered. Both outcomes clear the pending dialog
     * before acting, and other event values are ignored.
     */
    public void onEventMainThread(XdmEvent event) {
        logger.v("onEventMainThread " + event);
        switch (event) {
            case XDM_CHANGE_NAME_SUCCESS:
                if (processDialog != null) {
                    processDialog.dismiss();
                    processDialog = null;
                }

                this.finish();
                break;
            case XDM_CHANGE_NAME_FAILURE:
                if (processDialog != null) {
                    processDialog.dismiss();
                    processDialog = null;
                }
                // A rejected name is replaced by the stored one, so the field shows the name that
                // is still in effect.
                editName.setText(PttLoginSp.instance().getName());
                DialogUtil.showPromptDialog(this, R.drawable.common_icon_prompt_warn, R.string.change_name_prompt_fail, 3);
                break;
            default:
                break;
        }
    }
}
