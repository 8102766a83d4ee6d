/*
 * Turns a group entity, a call entity, both or neither into display values for one recent-session
 * entry. Each getter checks which entity is set and falls back to a fixed value when the one it
 * needs is missing, so an entry works with any combination of entities attached through the
 * setters. The session key is set on its own and is not derived from either entity.
 */
package com.dalvelio.ptt.pttservice.entity;

import com.dalvelio.ptt.constant.XdmConstant;
import com.dalvelio.ptt.constant.PttConstant;
import com.dalvelio.ptt.db.entity.PttCallEntity;
import com.dalvelio.ptt.db.entity.PttGroupEntity;

public class PttRecentInfo {
    private PttGroupEntity groupEntity;
    private PttCallEntity callEntity;
    private String sessionKey;

    public String getSessionKey (){
        return sessionKey;
    }


    /**
     * Returns 0 when no call is attached.
     */
    public int getSessionId() {
        if (callEntity != null) {
            return callEntity.getSessionId();
        } else {
            return 0;
        }
    }

    /**
     * A group name takes priority over a call name, and with neither entity the fixed label for a
     * temporary multi-party talk is shown.
     */
    public String getName() {
        if (groupEntity != null) {
            return groupEntity.getGroupName();
        } else if (callEntity != null) {
            return callEntity.getCallName();
        } else {
            return "多人临时对讲";
        }
    }

    /**
     * Returns 0 for a GROUP_CHAT group or when no group is set, and 1 for any other group type, so
     * 0 alone does not show whether a group exists.
     */
    public int getCallType() {

        if (groupEntity != null) {
            if (groupEntity.getGroupType() == XdmConstant.GROUP_CHAT) {
                return 0;
            } else {
                return 1;
            }
        }
        return 0;
    }

    public int getGroupType() {
        if (groupEntity != null) {
            return groupEntity.getGroupType();
        }
        return 0;
    }


    /**
     * Only the ESTABLISH status counts as connected.
     */
    public boolean isConnected() {
        if (callEntity != null) {
            return callEntity.getStatus() == PttConstant.ESTABLISH;
        } else {
            return false;
        }
    }

    public boolean isConnecting() {
        if (callEntity != null) {
            // status 2 and 3: call set-up in progress
            return
                    callEntity.getStatus() == 2 ||
                            callEntity.getStatus() == 3;
        } else {
            return false;
        }
    }

    /**
     * TALKING means the local user holds the floor. LISTENING prefixes the speaker's burst name to
     * the text.
     */
    public String getBurstDisplay() {
        if (callEntity == null) {
            return "";
        } else {
            // Unknown burst states show the same text as IDLE.
            switch (callEntity.getBurstStatus()) {
                case PttConstant.IDLE:
                    return "空闲";
                case PttConstant.TALKING:
                    return "您正在讲话";
                case PttConstant.LISTENING:
                    return callEntity.getBurstName() + "正在讲话";
                default:
                    return "空闲";
            }
        }
    }


    /**
     * Without a call, this returns the group's member count as a bare number, or "0". With a call,
     * it returns in-call over total, so 3 of 8 members gives "(3/8)".
     */
    public String getMemberNumber() {

        if (callEntity == null) {
            return groupEntity != null ? String.valueOf(groupEntity.getMemberCount()) : "0";
        } else {
            return "(" + callEntity.getInCallMemberCount() + "/" + callEntity.getMemberCount() + ")";
        }
    }

    /**
     * True whenever a group is attached, whether or not a call is also set.
     */
    public boolean isGroupValid (){
        return groupEntity != null;
    }

    public void setSessionKey(String sessionKey){
        this.sessionKey = sessionKey;
    }
    public void setGroupEntity(PttGroupEntity groupEntity) {
        this.groupEntity = groupEntity;
    }

    public void setCallEntity(PttCallEntity callEntity) {
        this.callEntity = callEntity;
    }
}
