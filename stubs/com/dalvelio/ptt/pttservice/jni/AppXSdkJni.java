/*
 * Stand-in for the vendor's native AppX SDK (SIP/RTP stack, XDM client, AMR codec) and the PoC and
 * XDM servers behind it, which cannot be had here. It keeps the server's side in memory (who is
 * registered, which calls are up and who is in them) over the accounts and groups of PocServer,
 * and answers each pushMsg as the SDK does: after pushMsg has returned, on the main thread, as an
 * AppXEvent carrying the output message (service type, message id, body) that AppXManager routes
 * to the manager's processMsg. No address it is given is ever dialled.
 */
package com.dalvelio.ptt.pttservice.jni;

import android.os.Handler;
import android.os.Looper;

import com.dalvelio.ptt.pttservice.event.AppXEvent;
import com.dalvelio.ptt.pttservice.jni.AppXSdkAccess.BjNxPttReturnCode;
import com.dalvelio.ptt.pttservice.jni.AppXSdkAccess.ServiceType;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import de.greenrobot.event.EventBus;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AppXSdkJni {

    /** A call the server has set up for the registered user. */
    static class Call {
        final int sessionId;
        final PocServer.Group group;
        final Set<String> inCall = new LinkedHashSet<String>();

        Call(int sessionId, PocServer.Group group) {
            this.sessionId = sessionId;
            this.group = group;
        }
    }

    private static AppXSdkJni inst = new AppXSdkJni(PocServer.instance());

    private final PocServer server;
    private int lastId = 0;
    private boolean pttStarted = false;
    private boolean xdmStarted = false;
    private String registered = null;
    private final Map<Integer, Call> calls = new LinkedHashMap<Integer, Call>();

    AppXSdkJni(PocServer server) {
        this.server = server;
    }

    public static AppXSdkJni instance() {
        return inst;
    }

    public int pushMsg(ServiceType type, int msgId) {
        return pushMsg(type, msgId, new byte[0]).getReturnValue();
    }

    public synchronized AppXSdkAccess.ServiceCallReturnBase pushMsg(ServiceType type, int msgId, byte[] data) {
        int ret;
        try {
            if (type == ServiceType.SERVICE_BJNXPTT) {
                ret = ptt(msgId, data);
            } else if (type == ServiceType.SERVICE_BJNXXDM) {
                ret = xdm(msgId, data);
            } else {
                ret = 0;
            }
        } catch (InvalidProtocolBufferException e) {
            ret = -1;
        }
        return AppXSdkAccess.ServiceCallReturnBase.newBuilder().setReturnValue(ret).build();
    }

    /** The user registered with the server, or null. */
    public synchronized String getRegistered() {
        return registered;
    }

    private int ptt(int msgId, byte[] data) throws InvalidProtocolBufferException {
        switch (msgId) {
            case 0:
                pttStarted = true;
                answer(ServiceType.SERVICE_BJNXPTT, 101, pttReturn(BjNxPttReturnCode.BJNXPTT_RETURNCODE_SUCCESS, 0));
                return 0;
            case 1:
                pttStarted = false;
                registered = null;
                calls.clear();
                answer(ServiceType.SERVICE_BJNXPTT, 103, pttReturn(BjNxPttReturnCode.BJNXPTT_RETURNCODE_SUCCESS, 0));
                return 0;
            case 2:
                return regist(AppXSdkAccess.BjNxPttMsgInRegist.parseFrom(data));
            case 3: {
                int sessionId = AppXSdkAccess.BjNxPttMsgInBaseReq.parseFrom(data).getSessionId();
                registered = null;
                calls.clear();
                answer(ServiceType.SERVICE_BJNXPTT, 107, pttReturn(BjNxPttReturnCode.BJNXPTT_RETURNCODE_SUCCESS, sessionId));
                return 0;
            }
            case 4: {
                AppXSdkAccess.BjNxPttMsgInPocSettings msg = AppXSdkAccess.BjNxPttMsgInPocSettings.parseFrom(data);
                answer(ServiceType.SERVICE_BJNXPTT, registered != null ? 109 : 110, AppXSdkAccess.BjNxPttMsgOutPocSettings.newBuilder()
                        .setReturn(pttReturn(registeredCode(), 0)).setStatus(msg.getStatus()).build());
                return 0;
            }
            case 5: {
                AppXSdkAccess.BjNxPttMsgInPresence msg = AppXSdkAccess.BjNxPttMsgInPresence.parseFrom(data);
                answer(ServiceType.SERVICE_BJNXPTT, registered != null ? 111 : 112, AppXSdkAccess.BjNxPttMsgOutPresence.newBuilder()
                        .setReturn(pttReturn(registeredCode(), 0)).setStatus(msg.getStatus()).build());
                return 0;
            }
            case 7: {
                int sessionId = AppXSdkAccess.BjNxPttMsgInBaseReq.parseFrom(data).getSessionId();
                if (!calls.containsKey(sessionId)) {
                    return -1;
                }
                answer(ServiceType.SERVICE_BJNXPTT, 115, pttReturn(BjNxPttReturnCode.BJNXPTT_RETURNCODE_SUCCESS, sessionId));
                return nextId();
            }
            case 8: {
                int sessionId = AppXSdkAccess.BjNxPttMsgInBaseReq.parseFrom(data).getSessionId();
                answer(ServiceType.SERVICE_BJNXPTT, 117, pttReturn(BjNxPttReturnCode.BJNXPTT_RETURNCODE_SUCCESS, sessionId));
                return 0;
            }
            case 10:
                return makeCall(AppXSdkAccess.BjNxPttMsgInMakeCall.parseFrom(data));
            case 11: {
                int sessionId = AppXSdkAccess.BjNxPttMsgInBaseReq.parseFrom(data).getSessionId();
                if (calls.remove(sessionId) == null) {
                    return -1;
                }
                answer(ServiceType.SERVICE_BJNXPTT, 122, pttReturn(BjNxPttReturnCode.BJNXPTT_RETURNCODE_SUCCESS, sessionId));
                return 0;
            }
            default:
                return 0;
        }
    }

    private int regist(AppXSdkAccess.BjNxPttMsgInRegist msg) {
        int registId = nextId();
        String userId = msg.getUserId().toStringUtf8();
        if (pttStarted && server.checkPassword(userId, msg.getPasswd().toStringUtf8())) {
            registered = userId;
            answer(ServiceType.SERVICE_BJNXPTT, 105, pttReturn(BjNxPttReturnCode.BJNXPTT_RETURNCODE_SUCCESS, registId));
        } else {
            registered = null;
            answer(ServiceType.SERVICE_BJNXPTT, 106, pttReturn(BjNxPttReturnCode.BJNXPTT_RETURNCODE_UNAUTHORIZED, registId));
        }
        return registId;
    }

    private int makeCall(AppXSdkAccess.BjNxPttMsgInMakeCall msg) {
        int sessionId = nextId();
        PocServer.Group group = server.getGroup(msg.getTo().toStringUtf8());
        if (registered == null) {
            answer(ServiceType.SERVICE_BJNXPTT, 122, pttReturn(BjNxPttReturnCode.BJNXPTT_RETURNCODE_UNAUTHORIZED, sessionId));
        } else if (group == null || !group.members.contains(registered)) {
            answer(ServiceType.SERVICE_BJNXPTT, 122, pttReturn(BjNxPttReturnCode.BJNXPTT_RETURNCODE_FAILURE, sessionId));
        } else {
            Call call = new Call(sessionId, group);
            call.inCall.add(registered);
            calls.put(sessionId, call);
            answer(ServiceType.SERVICE_BJNXPTT, 120, pttReturn(BjNxPttReturnCode.BJNXPTT_RETURNCODE_SUCCESS, sessionId));
            answer(ServiceType.SERVICE_BJNXPTT, 121, AppXSdkAccess.BjNxPttMsgOutCallEstablish.newBuilder()
                    .setReturn(pttReturn(BjNxPttReturnCode.BJNXPTT_RETURNCODE_SUCCESS, sessionId)).setSessionPriority(0).build());
            answerCallStatus(call);
        }
        return sessionId;
    }

    /** Tells the app who of the call's group is in the call (126). */
    private void answerCallStatus(Call call) {
        AppXSdkAccess.BjNxPttMsgOutCallStatus.Builder builder = AppXSdkAccess.BjNxPttMsgOutCallStatus.newBuilder()
                .setReturn(pttReturn(BjNxPttReturnCode.BJNXPTT_RETURNCODE_SUCCESS, call.sessionId));
        for (String member : call.group.members) {
            builder.addMemberLst(AppXSdkAccess.BjNxPttCallMemberInfo.newBuilder()
                    .setMemberId(ByteString.copyFromUtf8(server.uri(member)))
                    .setMemberStatus(call.inCall.contains(member)
                            ? AppXSdkAccess.BjNxPttCallMemberStatus.BJNXPTT_CALL_MEMBER_INCALL
                            : AppXSdkAccess.BjNxPttCallMemberStatus.BJNXPTT_CALL_MEMBER_OUTCALL));
        }
        answer(ServiceType.SERVICE_BJNXPTT, 126, builder.build());
    }

    private int xdm(int msgId, byte[] data) throws InvalidProtocolBufferException {
        switch (msgId) {
            case 0:
                xdmStarted = true;
                answer(ServiceType.SERVICE_BJNXXDM, 101, xdmReturn(true, 0));
                return 0;
            case 1:
                xdmStarted = false;
                answer(ServiceType.SERVICE_BJNXXDM, 103, xdmReturn(true, 0));
                return 0;
            case 3:
                return refreshDirectory(AppXSdkAccess.BjNxXdmMsgInRefreshDirectory.parseFrom(data));
            default:
                return 0;
        }
    }

    /** Reports each of the user's groups (105), then the end of the refresh (108). */
    private int refreshDirectory(AppXSdkAccess.BjNxXdmMsgInRefreshDirectory msg) {
        int sessionId = nextId();
        String userId = msg.getUserId().toStringUtf8();
        boolean ok = xdmStarted && server.checkPassword(userId, msg.getPasswd().toStringUtf8());
        if (ok) {
            for (PocServer.Group group : server.getGroups(userId)) {
                answer(ServiceType.SERVICE_BJNXXDM, 105, groupInfo(group));
            }
        }
        answer(ServiceType.SERVICE_BJNXXDM, ok ? 108 : 109, xdmReturn(ok, sessionId));
        return sessionId;
    }

    private AppXSdkAccess.BjNxXdmMsgOutGrpInfo groupInfo(PocServer.Group group) {
        AppXSdkAccess.BjNxXdmMsgOutGrpInfo.Builder builder = AppXSdkAccess.BjNxXdmMsgOutGrpInfo.newBuilder()
                .setGrpId(ByteString.copyFromUtf8(group.groupId))
                .setGrpName(ByteString.copyFromUtf8(group.name))
                .setGrpType(AppXSdkAccess.BjNxXdmGrpType.valueOf(group.type))
                .setFileName(ByteString.copyFromUtf8(group.groupId))
                .setUserId(ByteString.copyFromUtf8(server.uri(group.owner)));
        for (String member : group.members) {
            PocServer.Account account = server.getAccount(member);
            builder.addMemberLst(AppXSdkAccess.BjNxXdmMemberInfo.newBuilder()
                    .setMemberId(ByteString.copyFromUtf8(server.uri(member)))
                    .setMemberName(ByteString.copyFromUtf8(account == null ? "" : account.name)));
        }
        return builder.build();
    }

    private BjNxPttReturnCode registeredCode() {
        return registered != null ? BjNxPttReturnCode.BJNXPTT_RETURNCODE_SUCCESS : BjNxPttReturnCode.BJNXPTT_RETURNCODE_UNAUTHORIZED;
    }

    private static AppXSdkAccess.BjNxPttMsgOutReturn pttReturn(BjNxPttReturnCode code, int sessionId) {
        return AppXSdkAccess.BjNxPttMsgOutReturn.newBuilder().setReturnCode(code).setSessionId(sessionId).build();
    }

    private static AppXSdkAccess.BjNxXdmMsgOutReturn xdmReturn(boolean success, int sessionId) {
        return AppXSdkAccess.BjNxXdmMsgOutReturn.newBuilder().setSessionId(sessionId).setReturnCode(success
                ? AppXSdkAccess.BjNxXdmReturnCode.BJNXXDM_RETURNCODE_SUCCESS
                : AppXSdkAccess.BjNxXdmReturnCode.BJNXXDM_RETURNCODE_FAILURE).build();
    }

    private int nextId() {
        return ++lastId;
    }

    /** Hands the app an output message once the current pushMsg has returned, in order. */
    private void answer(ServiceType type, int msgId, MessageLite body) {
        final AppXEvent event = new AppXEvent(AppXSdkAccess.AppMsgOut.newBuilder().setServiceType(type).setMsgId(msgId)
                .setMsgData(body.toByteString()).build().toByteArray());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(event);
            }
        });
    }
}
