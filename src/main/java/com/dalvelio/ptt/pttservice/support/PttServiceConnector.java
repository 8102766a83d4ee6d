/*
 * Gives a screen both a started and a bound PttService. connect starts the service and binds to
 * it. When the binding arrives, the service is taken from the binder and stored before the
 * subclass's onServiceConnected runs on the main looper. Loss of the service clears the stored
 * reference and runs onServiceDisconnected the same way. getPttService returns null before the
 * first connection and after a loss or a disconnect.
 */
package com.dalvelio.ptt.pttservice.support;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.dalvelio.ptt.pttservice.service.PttService;

/**
 * Starts and binds PttService for a screen, and tells it on the main thread when the service is
 * there and when it has gone.
 */
public abstract class PttServiceConnector {
    /**
     * Written by the binder callbacks and by disconnect; read by subclasses through getPttService.
     */
    private PttService pttService;
    /**
     * Tied to the main looper, so the abstract callbacks run on the UI thread whichever thread
     * delivers the binding.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Stored before the post, so getPttService already returns the service inside
            // onServiceConnected.
            pttService = ((PttService.PttServiceBinder) binder).getService();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    PttServiceConnector.this.onServiceConnected();
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            pttService = null;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    PttServiceConnector.this.onServiceDisconnected();
                }
            });
        }
    };

    public abstract void onServiceConnected();

    public abstract void onServiceDisconnected();

    public void connect(Context context) {
        Intent intent = new Intent(context, PttService.class);
        // Starting before binding keeps the service running after unbindService, until it is
        // stopped some other way.
        context.startService(intent);
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public void disconnect(Context context) {
        // Android does not call onServiceDisconnected for an unbind, so the reference is cleared
        // here instead.
        context.unbindService(connection);
        pttService = null;
    }

    public PttService getPttService() {
        return pttService;
    }
}
