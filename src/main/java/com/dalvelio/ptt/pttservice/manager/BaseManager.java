package com.dalvelio.ptt.pttservice.manager;

import android.content.Context;

import de.greenrobot.event.EventBus;

/**
 * Base of the service's managers: PttService hands each one its context on start and resets it on
 * destroy.
 */
public abstract class BaseManager {
    protected Context ctx;

    public void onStartManager(Context ctx) {
        this.ctx = ctx;
        doOnStart();
    }

    public abstract void doOnStart();

    public abstract void reset();

    public void triggerEvent(Object event) {
        EventBus.getDefault().post(event);
    }
}
