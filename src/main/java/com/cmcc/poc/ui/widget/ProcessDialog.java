/*
 * Shows a cancelable progress dialog whose text comes from a string resource and whose bar
 * advances on a timer. The constructor builds the view and starts a java.util.Timer at once, so
 * the clock runs from construction rather than from show(). Each 100 ms tick moves onto the UI
 * thread of the owning BaseActivity and adds 100 ms and 20 progress steps. Once past 10 seconds it
 * stops the timer and posts PTT_UNREGIST_FINISH on the default EventBus. Calling dismiss() first
 * stops the timer, so no event is posted.
 */
package com.cmcc.poc.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cmcc.poc.R;
import com.cmcc.poc.ui.activity.BaseActivity;
import com.dalvelio.ptt.pttservice.event.PttEvent;

import de.greenrobot.event.EventBus;

import java.util.Timer;
import java.util.TimerTask;

public class ProcessDialog extends Dialog {

    private TextView textText;
    private ProgressBar progressBar;
    private Context context;
    private int resText;
    public Object tag;

    private Timer processTimer;

    private int processTime = 0;

    /**
     * The context must be a BaseActivity, because the timer task casts it to one to reach its UI
     * thread.
     */
    public ProcessDialog(Context context, int resText) {
        super(context, R.style.CommonDialog);
        this.context = context;
        this.resText = resText;
        init();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void init() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_process, null);
        textText = (TextView) view.findViewById(R.id.dialog_txt);
        textText.setText(resText);

        progressBar = (ProgressBar) view.findViewById(R.id.dialog_progress_bar);
        setContentView(view);
        setCanceledOnTouchOutside(true);
        setCancelable(true);

        // This guard keeps a repeated init() call from starting a second timer while one is still
        // set.
        if (processTimer == null) {
            processTimer = new Timer();
            processTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    BaseActivity activity = (BaseActivity) context;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //增加运行时间
                            processTime += 100;
                            //增加进度
                            progressBar.setProgress(progressBar.getProgress() + 20);
                            //10秒超时
                            if (processTime > 10 * 1000) {
                                // Each tick adds 100, so the check first passes on the 101st tick,
                                // at 10100 ms. Resetting processTime restores the starting count
                                // for any timer started later.
                                processTimer.cancel();
                                processTimer = null;
                                processTime = 0;
                                
                                EventBus.getDefault().post(PttEvent.PTT_UNREGIST_FINISH);
                            }
                        }
                    });
                }
            }, 100, 100);
        }

    }

    @Override
    public void dismiss() {
        // Cancelling here stops further ticks, so the timeout event fires only for a dialog left
        // open past 10 seconds.
        super.dismiss();
        if (processTimer != null) {
            processTimer.cancel();
            processTimer = null;
        }
    }

}
