/*
 * Maps the PTT broadcast actions sent by several device makers, plus boot completion, to
 * PttKeyEvent values posted on the default EventBus. Most actions name their direction, and one
 * carries it in a boolean extra. Any other action posts nothing.
 */
package com.dalvelio.ptt.pttservice.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvelio.ptt.utils.Logger;

import de.greenrobot.event.EventBus;

public class PttKeyReceiver extends BroadcastReceiver {
    private Logger logger = Logger.getLogger(PttKeyReceiver.class);

    /**
     * This action names no direction, so the fromPttDown extra tells down from up.
     */
    public static final String PTT_SG_ACTION = "com.android.action.OPEN_THIRDPARTY_PTT_APPLICATION";
    /**
     * Same string as Intent.ACTION_BOOT_COMPLETED.
     */
    public static final String BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
    public static final String PTT_DEFAULT_DOWN = "com.dalvelio.ptt.ACTION_DOWN";
    public static final String PTT_DEFAULT_UP = "com.dalvelio.ptt.ACTION_UP";
    public static final String PTT_TL_DOWN = "com.agold.ppt.ACTION_DOWN";
    public static final String PTT_TL_UP = "com.agold.ppt.ACTION_UP";
    public static final String PTT_ACTION_DOWN = "android.intent.action.PTT.down";
    public static final String PTT_ACTION_UP = "android.intent.action.PTT.up";
    public static final String PTT_ACTION_KEY_DOWN = "android.intent.ACTION_PTT_KEY";
    public static final String PTT_ACTION_KEY_UP = "android.intent.ACTION_PTT_KEY_RELEASE";

    public static final String PTT_DOWN = "com.yl.ptt.keydown";
    public static final String PTT_UP = "com.yl.ptt.keyup";

    private void trigger(Object object) {
        EventBus.getDefault().post(object);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        logger.v("onReceive "+action);

        // Five aliases each for down and up, matched exactly and case-sensitively against the
        // action.
        if (intent.getAction().equals(PTT_DOWN)
                || intent.getAction().equals(PTT_TL_DOWN)
               || intent.getAction().equals(PTT_DEFAULT_DOWN)
                || intent.getAction().equals(PTT_ACTION_DOWN)
                || intent.getAction().equals(PTT_ACTION_KEY_DOWN)) {

            trigger(PttKeyEvent.PTT_KEY_DOWN);

        } else if (intent.getAction().equals(PTT_UP)
                || intent.getAction().equals(PTT_TL_UP)
                || intent.getAction().equals(PTT_DEFAULT_UP)
                || intent.getAction().equals(PTT_ACTION_UP)
                || intent.getAction().equals(PTT_ACTION_KEY_UP)) {

            trigger(PttKeyEvent.PTT_KEY_UP);

        } else if (action.equals(PTT_SG_ACTION)) {
            // A missing extra reads as false, so this action posts PTT_KEY_UP unless fromPttDown
            // is present and true.
            Boolean pttDown = intent.getBooleanExtra("fromPttDown", false);

            if (pttDown) {
                trigger(PttKeyEvent.PTT_KEY_DOWN);
            } else {
                trigger(PttKeyEvent.PTT_KEY_UP);
            }
        }

        // Checked apart from the chain above. Since every action string differs, at most one event
        // is posted per broadcast.
        if (intent.getAction().equals(BOOT_COMPLETED)) {
            trigger(PttKeyEvent.BOOT_COMPLETED);
        }

    }
}
