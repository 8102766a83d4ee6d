/*
 * Enum of system-level signals, with NONE meaning no event.
 */
package com.dalvelio.ptt.pttservice.event;

public enum SystemEvent {
    NONE,
    SCHEDULE_RESTART,
    EXIT,
    PTTSERVICE_HAS_EXIT,
    PTT_KICKOUT,
    PTT_TURNOFF
}
