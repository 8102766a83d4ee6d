/*
 * Shows a cancelable prompt with an icon and a message, given either as a string resource or as
 * text. Both constructors resolve the text to a String and build the view right away, so
 * setResIcon and setResText can be called before show(). Tapping the content or outside it
 * dismisses the dialog. startTimeout adds a one-shot timer that dismisses it on the owning
 * BaseActivity's UI thread.
 */
package com.cmcc.poc.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcc.poc.R;
import com.cmcc.poc.ui.activity.BaseActivity;

import java.util.Timer;
import java.util.TimerTask;

public class PromptDialog extends Dialog {

    private TextView textText;
    private ImageView imageView;
    private Context context;
    private int resIcon;
    private String resText;

    public Object tag;

    public PromptDialog(Context context, int resIcon, int resText) {
        super(context, R.style.PromptDialog);
        this.context = context;
        this.resIcon = resIcon;
        this.resText = context.getResources().getString(resText);
        init();
    }

    public PromptDialog(Context context, int resIcon, String resText) {
        super(context, R.style.PromptDialog);
        this.context = context;
        this.resIcon = resIcon;
        this.resText = resText;
        init();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void init() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_prompt, null);
        textText = (TextView) view.findViewById(R.id.dialog_txt);
        textText.setText(resText);

        imageView = (ImageView) view.findViewById(R.id.dialog_icon);
        imageView.setBackgroundResource(resIcon);
        setContentView(view);
        // A click anywhere on the whole content view closes the dialog, not only a click on a
        // button.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    /**
     * 设置对话框计时器
     * @param second 超时时间(秒)
     */
    public void startTimeout(int second) {
        //设置对话框销毁定时器
        if (second > 0) {
            // Each call makes a fresh Timer. With second = 3 the task fires once after 3000 ms. A
            // value of 0 or less schedules nothing, and the dialog stays open until it is
            // dismissed some other way.
            final Timer timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // its one task run, the timer's thread ends
                    timer.cancel();
                    // The context must be a BaseActivity. dismiss() is moved onto its UI thread
                    // because this task runs on the timer's own thread.
                    final BaseActivity activity = (BaseActivity) PromptDialog.this.context;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PromptDialog.this.dismiss();
                        }
                    });
                }
            };
            timer.schedule(timerTask, second * 1000);
        }
    }

    public void setResIcon(int resIcon) {
        imageView.setBackgroundResource(resIcon);
    }

    public void setResText(int resText) {
        textText.setText(resText);
    }

    /**
     * This is a plain holder for caller data, and the public tag field holds the same value.
     */
    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

}
