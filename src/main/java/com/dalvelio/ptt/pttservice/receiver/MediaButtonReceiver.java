/*
 * Turns releases of the headset hook, delivered under a custom action, into alternating PTT down
 * and up events on the default EventBus.
 */
package com.dalvelio.ptt.pttservice.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.dalvelio.ptt.utils.Logger;

import de.greenrobot.event.EventBus;

public class MediaButtonReceiver extends BroadcastReceiver {
    Logger logger = Logger.getLogger(MediaButtonReceiver.class);
    public static final String ACTION_HEADSETHOOK = "com.dalvelio.ptt.ACTION_HEADSETHOOK";
    /**
     * Static so the alternation carries over between receiver instances within one process. It
     * starts true, so the first release posts PTT_KEY_DOWN, the second PTT_KEY_UP, and so on; a
     * lost release leaves down and up swapped from then on.
     */
    private static boolean toggleSwitch = true;

    private void trigger(Object object) {
        EventBus.getDefault().post(object);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        logger.i("Action ---->" + action + "  KeyEvent----->" + keyEvent.toString());
        if (ACTION_HEADSETHOOK.equals(action)) {
            // Only KEYCODE_HEADSETHOOK releases count. Key-down events are ignored, so holding the
            // button posts nothing until it is let go.
            int keyCode = keyEvent.getKeyCode();
            int keyAction = keyEvent.getAction();
            keyEvent.getEventTime();
            // each release of the headset hook alternates between PTT down and PTT up
            if (KeyEvent.KEYCODE_HEADSETHOOK == keyCode && (KeyEvent.ACTION_UP == keyAction)) {
                if (toggleSwitch) {
                    trigger(PttKeyEvent.PTT_KEY_DOWN);
                } else {
                    trigger(PttKeyEvent.PTT_KEY_UP);
                }
                toggleSwitch = !toggleSwitch;
            }

        }


    }
}
