/*
 * Watches package installs and, when the installed package is com.dalvelio.ptt, broadcasts a
 * reboot intent with extra settings.
 */
package com.dalvelio.ptt.pttservice.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvelio.ptt.utils.Logger;

public class AppReceiver extends BroadcastReceiver {
    Logger logger = Logger.getLogger(AppReceiver.class);
    private static final int PACKAGE_NAME_START_INDEX = 8;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        logger.i("Action ---->" + action);
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
            String data = intent.getDataString();
            // The data string has the form package:<name>, and package: is 8 characters, so the
            // name starts at index 8; for package:com.dalvelio.ptt the substring is
            // com.dalvelio.ptt. Requiring more than 8 characters skips an empty name.
            if (data != null && data.length() > PACKAGE_NAME_START_INDEX) {
                String packageName = data.substring(PACKAGE_NAME_START_INDEX);
                logger.i("packageName " + packageName + " app packageName" + context.getPackageName());
                if (packageName.equals("com.dalvelio.ptt")) {
                    logger.i("reboot");
                    Intent intent_reboot = new Intent(Intent.ACTION_REBOOT);
                    intent_reboot.putExtra("nowait", 1);
                    intent_reboot.putExtra("interval", 1);
                    intent_reboot.putExtra("window", 0);
                    context.sendBroadcast(intent_reboot);
                }
            } else {
                logger.i("data length " + (data == null ? 0 : data.length()));
            }
        }

    }
}
