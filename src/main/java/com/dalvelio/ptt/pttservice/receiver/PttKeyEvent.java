/*
 * Key and boot signals that the receivers post on the default EventBus.
 */
package com.dalvelio.ptt.pttservice.receiver;

public enum PttKeyEvent {
    NONE,
    PTT_KEY_DOWN,
    PTT_KEY_UP,
    PTT_KEY_ENTRY,
    BOOT_COMPLETED
}
