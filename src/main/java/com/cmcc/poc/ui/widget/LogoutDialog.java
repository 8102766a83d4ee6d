/*
 * A modal dialog, built from the logout layout, with two buttons and a check box whose events go
 * to listeners the caller supplies. The setters only store listeners. onCreate runs init, which
 * inflates the layout, wires one shared click handler and a check-box relay, and fixes the window
 * width. Listeners are read when an event fires, so they may be set before or after the dialog is
 * shown. Each button click runs its listener, if any, and then closes the dialog.
 */
package com.cmcc.poc.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.cmcc.poc.R;
import com.cmcc.poc.utils.DisplayMetricsUtil;

/**
 * The stored context is used again in init for inflation and for the width conversion.
 */
public class LogoutDialog extends Dialog {
    private Context context;
    private View.OnClickListener leftOnClickListener, rightOnClickListener;
    private CompoundButton.OnCheckedChangeListener checkedChangeListener;

    public void setLeftOnClickListener(View.OnClickListener leftOnClickListener) {
        this.leftOnClickListener = leftOnClickListener;
    }

    public void setRightOnClickListener(View.OnClickListener rightOnClickListener) {
        this.rightOnClickListener = rightOnClickListener;
    }

    public void setCheckedChangeListener(CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        this.checkedChangeListener = checkedChangeListener;
    }

    public LogoutDialog(Context context) {
        super(context, R.style.CommonDialog);
        this.context = context;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    public void init() {
        // With a null parent, the root's layout_width and layout_height are ignored, so the window
        // width set below decides the dialog's size.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_logout, null);
        setContentView(view);
        Button btnLeft = view.findViewById(R.id.dialog_btn_left);
        Button btnRight = view.findViewById(R.id.dialog_btn_right);
        CheckBox checkBox = view.findViewById(R.id.dialog_txt_desc);

        ButtonClickListener clickListener = new ButtonClickListener();
        btnLeft.setOnClickListener(clickListener);
        btnRight.setOnClickListener(clickListener);
        // The relay reads the field at change time, so a listener set later still gets events;
        // while it is null, toggles change only the box.
        checkBox.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (checkedChangeListener != null) {
                    checkedChangeListener.onCheckedChanged(buttonView, isChecked);
                }
            }
        });

        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();

        // Only the width is changed: 260 goes through dip2px, and the other window attributes stay
        // as they were.
        lp.width = DisplayMetricsUtil.shareInstance(context).dip2px(260);

        dialogWindow.setAttributes(lp);
        // Touching outside does not close the dialog, but the back key still cancels it.
        setCanceledOnTouchOutside(false);
        setCancelable(true);
    }

    private class ButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.dialog_btn_left:
                    if (leftOnClickListener != null) {
                        leftOnClickListener.onClick(v);
                    }
                    break;
                case R.id.dialog_btn_right:
                    if (rightOnClickListener != null) {
                        rightOnClickListener.onClick(v);
                    }
                    break;
                default:
                    break;
            }
            // This runs after the switch for every id, so the dialog closes even when no listener
            // is set.
            dismiss();
        }
    }
}
