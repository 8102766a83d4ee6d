/*
 * Checks that starting PttService through a PttServiceConnector binds it and hands the connector
 * the running service, that PttManager gets the application as its context, and that the service
 * runs in the foreground with a notification whose channel exists.
 */
package com.dalvelio.ptt.pttservice;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.dalvelio.ptt.pttservice.manager.PttManager;
import com.dalvelio.ptt.pttservice.service.PttService;
import com.dalvelio.ptt.pttservice.support.PttServiceConnector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PttServiceTest {
    private final ServiceHost host = new ServiceHost();
    /**
     * Set by the connector's callback once the bind completes; null before that.
     */
    private PttService connected;

    @Before
    public void setUp() {
        // start creates the service, connects this connector and runs the start commands, so
        // connected is set before the test body runs.
        host.start(new PttServiceConnector() {
            @Override
            public void onServiceConnected() {
                connected = getPttService();
            }

            @Override
            public void onServiceDisconnected() {
            }
        });
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void serviceIsStartedAndBound() {
        assertSame(host.service, connected);
        assertSame(host.app, PttManager.instance().getContext());
        // in the foreground, its notification in a channel of the app's, as Android 8 and later require
        Notification shown = shadowOf(host.service).getLastForegroundNotification();
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A foreground notification id must be nonzero, since 0 is not accepted by
        // startForeground.
        assertNotEquals(0, shadowOf(host.service).getLastForegroundNotificationId());
        assertNotNull(notifications.getNotificationChannel(shown.getChannelId()));
    }
}
