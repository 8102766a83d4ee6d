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
import android.util.Base64;
import android.os.Looper;

import com.dalvelio.ptt.pttservice.event.AppXEvent;
import com.dalvelio.ptt.pttservice.jni.AppXSdkAccess.BjNxPttReturnCode;
import com.dalvelio.ptt.pttservice.jni.AppXSdkAccess.ServiceType;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppXSdkJni {

    /** A call the server has set up for the registered user. */
    static class Call {
        final int sessionId;
        final PocServer.Group group;
        final Set<String> inCall = new LinkedHashSet<String>();
        // the member who holds the floor, or null
        String talker;

        Call(int sessionId, PocServer.Group group) {
            this.sessionId = sessionId;
            this.group = group;
        }
    }

    private static AppXSdkJni inst = new AppXSdkJni(PocServer.instance());

    private PocServer server;
    private int lastId = 0;
    private boolean pttStarted = false;
    private boolean xdmStarted = false;
    // false while the PoC server cannot be reached: requests to it time out
    private boolean reachable = true;
    private String registered = null;
    private final Map<Integer, Call> calls = new LinkedHashMap<Integer, Call>();
    // the other terminals present in each group's conversation
    private final Map<String, Set<String>> present = new LinkedHashMap<String, Set<String>>();
    // how many 20 ms voice frames the registered user has sent to each group
    private final Map<String, Integer> voiceFrames = new LinkedHashMap<String, Integer>();
    // the messages the registered user has sent, as the other members receive them
    private final List<AppXSdkAccess.BjNxPttMsgInSendMessage> sent = new ArrayList<AppXSdkAccess.BjNxPttMsgInSendMessage>();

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
            if (type == ServiceType.SERVICE_BJNXPTT && msgId == 18) {
                return encode(AppXSdkAccess.BjNxPttMsgInPcmFrame.parseFrom(data));
            }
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

    /** The servers start again from their data file: every change, registration and call is gone. */
    public synchronized void restart() {
        server = PocServer.restart();
        pttStarted = false;
        xdmStarted = false;
        reachable = true;
        registered = null;
        calls.clear();
        present.clear();
        voiceFrames.clear();
        sent.clear();
    }

    /** Cuts the PoC server off, or brings it back: while it is cut off, registering times out. */
    public synchronized void setReachable(boolean reachable) {
        this.reachable = reachable;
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
            case 12:
            case 13: {
                int sessionId = AppXSdkAccess.BjNxPttMsgInBaseReq.parseFrom(data).getSessionId();
                answer(ServiceType.SERVICE_BJNXPTT, msgId == 12 ? 118 : 119, pttReturn(calls.containsKey(sessionId)
                        ? BjNxPttReturnCode.BJNXPTT_RETURNCODE_SUCCESS : BjNxPttReturnCode.BJNXPTT_RETURNCODE_FAILURE, sessionId));
                return 0;
            }
            case 16:
                return talkRequest(AppXSdkAccess.BjNxPttMsgInBaseReq.parseFrom(data).getSessionId());
            case 17: {
                Call call = calls.get(AppXSdkAccess.BjNxPttMsgInBaseReq.parseFrom(data).getSessionId());
                if (call != null && registered != null && registered.equals(call.talker)) {
                    call.talker = null;
                    answer(ServiceType.SERVICE_BJNXPTT, 131, pttReturn(BjNxPttReturnCode.BJNXPTT_RETURNCODE_SUCCESS, call.sessionId));
                }
                return 0;
            }
            case 20:
                return sendMessage(AppXSdkAccess.BjNxPttMsgInSendMessage.parseFrom(data));
            case 21: {
                Call call = calls.get(AppXSdkAccess.BjNxPttMsgInBaseReq.parseFrom(data).getSessionId());
                if (call == null) {
                    return -1;
                }
                answer(ServiceType.SERVICE_BJNXPTT, 137, AppXSdkAccess.BjNxPttMsgOutTalkQueueResponse.newBuilder()
                        .setReturn(pttReturn(BjNxPttReturnCode.BJNXPTT_RETURNCODE_SUCCESS, call.sessionId))
                        .setPriority(0).setQueuePosition(call.talker == null ? 0 : 1).build());
                return 0;
            }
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
        if (!reachable) {
            answer(ServiceType.SERVICE_BJNXPTT, 106, pttReturn(BjNxPttReturnCode.BJNXPTT_RETURNCODE_TIMEOUT, registId));
        } else if (pttStarted && server.checkPassword(userId, msg.getPasswd().toStringUtf8())) {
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
            call.inCall.addAll(present(group.groupId));
            calls.put(sessionId, call);
            answer(ServiceType.SERVICE_BJNXPTT, 120, pttReturn(BjNxPttReturnCode.BJNXPTT_RETURNCODE_SUCCESS, sessionId));
            answer(ServiceType.SERVICE_BJNXPTT, 121, AppXSdkAccess.BjNxPttMsgOutCallEstablish.newBuilder()
                    .setReturn(pttReturn(BjNxPttReturnCode.BJNXPTT_RETURNCODE_SUCCESS, sessionId)).setSessionPriority(0).build());
            answerCallStatus(call);
        }
        return sessionId;
    }

    /**
     * The floor goes to the registered user only while it is free and another member is in the
     * call: then 127; else 128 with the floor-taken reason (48) or, alone, 51.
     */
    private int talkRequest(int sessionId) {
        Call call = calls.get(sessionId);
        if (call == null) {
            return -1;
        }
        if (call.talker != null && !call.talker.equals(registered)) {
            answer(ServiceType.SERVICE_BJNXPTT, 128, pttReturn(BjNxPttReturnCode.BJNXPTT_RETURNCODE_BURST_OCCUPY, sessionId));
        } else if (call.inCall.size() < 2) {
            answer(ServiceType.SERVICE_BJNXPTT, 128, pttReturn(BjNxPttReturnCode.BJNXPTT_RETURNCODE_BURST_ONLY_ONE, sessionId));
        } else {
            call.talker = registered;
            answer(ServiceType.SERVICE_BJNXPTT, 127, AppXSdkAccess.BjNxPttMsgOutTalkGrant.newBuilder()
                    .setReturn(pttReturn(BjNxPttReturnCode.BJNXPTT_RETURNCODE_SUCCESS, sessionId)).setTalkTime(60).build());
        }
        return 0;
    }

    /** Encodes the PCM at once and sends it to the call while the user holds the floor. */
    private AppXSdkAccess.ServiceCallReturnBase encode(AppXSdkAccess.BjNxPttMsgInPcmFrame msg) {
        Call call = calls.get(msg.getRequest().getSessionId());
        int frameCount = msg.getFrameLen() / PCM_FRAME_BYTES;
        if (call != null && registered != null && registered.equals(call.talker)) {
            Integer frames = voiceFrames.get(call.group.groupId);
            voiceFrames.put(call.group.groupId, (frames == null ? 0 : frames) + frameCount);
        }
        AppXSdkAccess.BjNxPttMsgAmrFrame amr = AppXSdkAccess.BjNxPttMsgAmrFrame.newBuilder()
                .setFrame(ByteString.copyFrom(amrFrames(msg.getFrame().toByteArray(), frameCount))).setFrameCount(frameCount).build();
        return AppXSdkAccess.ServiceCallReturnBase.newBuilder().setReturnValue(call == null ? -1 : 0).setMsgbuf(amr.toByteString()).build();
    }

    // 20 ms of 8 kHz 16-bit mono PCM
    static final int PCM_FRAME_BYTES = 320;
    // AMR storage format, 7.95 kbit/s (mode 5): a TOC byte and 20 bytes a frame
    static final byte AMR_TOC_795 = 0x2C;
    static final int AMR_FRAME_BYTES = 21;

    /**
     * A plain codec stand-in, not AMR: each 20 ms of PCM becomes one frame in AMR's storage
     * layout, its 20 bytes the high bytes of every eighth sample.
     */
    static byte[] amrFrames(byte[] pcm, int frameCount) {
        byte[] amr = new byte[frameCount * AMR_FRAME_BYTES];
        for (int f = 0; f < frameCount; f++) {
            amr[f * AMR_FRAME_BYTES] = AMR_TOC_795;
            for (int i = 0; i < AMR_FRAME_BYTES - 1; i++) {
                amr[f * AMR_FRAME_BYTES + 1 + i] = pcm[f * PCM_FRAME_BYTES + i * 16 + 1];
            }
        }
        return amr;
    }

    /** Relays the message to the members of its group (134), or refuses it (135). */
    private int sendMessage(AppXSdkAccess.BjNxPttMsgInSendMessage msg) {
        PocServer.Group group = server.getGroup(msg.getConversationId().toStringUtf8());
        boolean ok = registered != null && group != null && group.members.contains(registered);
        if (ok) {
            sent.add(msg);
        }
        answer(ServiceType.SERVICE_BJNXPTT, ok ? 134 : 135, AppXSdkAccess.BjNxPttMsgOutSendMessage.newBuilder()
                .setContributionId(msg.getContributionId()).build());
        return 0;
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

    // ---- the side of the other terminals, for tests and tries ----

    private Set<String> present(String groupId) {
        Set<String> members = present.get(groupId);
        if (members == null) {
            members = new LinkedHashSet<String>();
            present.put(groupId, members);
        }
        return members;
    }

    /** The registered user's call with the group, or null. */
    private Call callOf(String groupId) {
        for (Call call : calls.values()) {
            if (call.group.groupId.equals(groupId)) {
                return call;
            }
        }
        return null;
    }

    /** Another member enters the group's conversation, and so any call with it. */
    public synchronized void join(String groupId, String userId) {
        present(groupId).add(userId);
        Call call = callOf(groupId);
        if (call != null) {
            call.inCall.add(userId);
            answerCallStatus(call);
        }
    }

    /** Another member leaves the group's conversation, giving up the floor if it held it. */
    public synchronized void leave(String groupId, String userId) {
        present(groupId).remove(userId);
        Call call = callOf(groupId);
        if (call != null) {
            if (userId.equals(call.talker)) {
                releaseFloor(groupId);
            }
            call.inCall.remove(userId);
            answerCallStatus(call);
        }
    }

    /** Another member asks for the floor; the app hears it taken (129). False when it is not free. */
    public synchronized boolean takeFloor(String groupId, String userId) {
        Call call = callOf(groupId);
        if (call == null || call.talker != null) {
            return false;
        }
        call.talker = userId;
        answer(ServiceType.SERVICE_BJNXPTT, 129, AppXSdkAccess.BjNxPttMsgOutTalkTaken.newBuilder()
                .setReturn(pttReturn(BjNxPttReturnCode.BJNXPTT_RETURNCODE_SUCCESS, call.sessionId))
                .setTalkId(ByteString.copyFromUtf8(server.uri(userId))).build());
        return true;
    }

    /** The talker's voice, 8 kHz 16-bit PCM: played by the app (133) and recorded as AMR (132), 10 frames a packet. */
    public synchronized void speak(String groupId, byte[] pcm) {
        Call call = callOf(groupId);
        if (call == null || call.talker == null || call.talker.equals(registered)) {
            return;
        }
        int packetBytes = 10 * PCM_FRAME_BYTES;
        for (int pos = 0; pos + PCM_FRAME_BYTES <= pcm.length; pos += packetBytes) {
            int len = Math.min(packetBytes, (pcm.length - pos) / PCM_FRAME_BYTES * PCM_FRAME_BYTES);
            byte[] packet = new byte[len];
            System.arraycopy(pcm, pos, packet, 0, len);
            answer(ServiceType.SERVICE_BJNXPTT, 133, AppXSdkAccess.BjNxPttMsgOutRtpPacket.newBuilder()
                    .setReturn(pttReturn(BjNxPttReturnCode.BJNXPTT_RETURNCODE_SUCCESS, call.sessionId))
                    .setPayload(ByteString.copyFrom(packet)).setPayloadLen(len).build());
            answer(ServiceType.SERVICE_BJNXPTT, 132, AppXSdkAccess.BjNxPttMsgOutAmrFrame.newBuilder()
                    .setReturn(pttReturn(BjNxPttReturnCode.BJNXPTT_RETURNCODE_SUCCESS, call.sessionId))
                    .setFrame(ByteString.copyFrom(amrFrames(packet, len / PCM_FRAME_BYTES)))
                    .setFrameCount(len / PCM_FRAME_BYTES).build());
        }
    }

    /** The floor is free again (131). */
    public synchronized void releaseFloor(String groupId) {
        Call call = callOf(groupId);
        if (call != null && call.talker != null) {
            call.talker = null;
            answer(ServiceType.SERVICE_BJNXPTT, 131, pttReturn(BjNxPttReturnCode.BJNXPTT_RETURNCODE_SUCCESS, call.sessionId));
        }
    }

    /** The server takes the floor back from the registered user (130). */
    public synchronized void revokeFloor(String groupId) {
        Call call = callOf(groupId);
        if (call != null && registered != null && registered.equals(call.talker)) {
            call.talker = null;
            answer(ServiceType.SERVICE_BJNXPTT, 130, pttReturn(BjNxPttReturnCode.BJNXPTT_RETURNCODE_BURST_PREEMPTED, call.sessionId));
        }
    }

    /** The 20 ms voice frames the registered user has sent to the group. */
    public synchronized int getVoiceFrames(String groupId) {
        Integer frames = voiceFrames.get(groupId);
        return frames == null ? 0 : frames;
    }

    /** The messages the registered user has sent, in order. */
    public synchronized List<AppXSdkAccess.BjNxPttMsgInSendMessage> getSentMessages() {
        return new ArrayList<AppXSdkAccess.BjNxPttMsgInSendMessage>(sent);
    }

    /**
     * Another member sends a message to the group: the registered user, when a member, receives
     * it (136); each other member keeps it until it fetches its offline messages.
     */
    public synchronized void sendMessage(String groupId, String fromUserId, String contentType, String encoding, String body) {
        PocServer.Group group = server.getGroup(groupId);
        if (group == null) {
            return;
        }
        for (String member : group.members) {
            if (member.equals(fromUserId)) {
                continue;
            }
            if (member.equals(registered)) {
                AppXSdkAccess.BjNxPttBody.Builder bodyBuilder = AppXSdkAccess.BjNxPttBody.newBuilder()
                        .setContentType(ByteString.copyFromUtf8(contentType)).setBody(ByteString.copyFromUtf8(body))
                        .addHeaders(header("From", server.uri(fromUserId)));
                if (encoding != null) {
                    bodyBuilder.addHeaders(header("Content-Transfer-Encoding", encoding));
                }
                answer(ServiceType.SERVICE_BJNXPTT, 136, AppXSdkAccess.BjNxPttMsgOutRecvMessage.newBuilder()
                        .setFrom(ByteString.copyFromUtf8(server.uri(fromUserId))).setConversationId(ByteString.copyFromUtf8(groupId))
                        .setBody(bodyBuilder).build());
            } else if (contentType.contains("plain")) {
                String text = "base64".equals(encoding) ? new String(Base64.decode(body, Base64.DEFAULT)) : body;
                server.keepOffline(member, new PocServer.OfflineMessage(server.uri(fromUserId), groupId, "text/plain", text));
            } else {
                Matcher fileType = Pattern.compile("<fileType>(.*?)</fileType>").matcher(body);
                Matcher url = Pattern.compile("<url>(.*?)</url>").matcher(body);
                if (fileType.find() && url.find()) {
                    server.keepOffline(member, new PocServer.OfflineMessage(server.uri(fromUserId), groupId, fileType.group(1), url.group(1)));
                }
            }
        }
    }

    private static AppXSdkAccess.BjNxPttHeader.Builder header(String name, String value) {
        return AppXSdkAccess.BjNxPttHeader.newBuilder().setName(ByteString.copyFromUtf8(name)).setValue(ByteString.copyFromUtf8(value));
    }

    private void control(String contentType, String xml) {
        answer(ServiceType.SERVICE_BJNXPTT, 136, AppXSdkAccess.BjNxPttMsgOutRecvMessage.newBuilder()
                .setFrom(ByteString.copyFromUtf8(server.uri("admin"))).setConversationId(ByteString.copyFromUtf8(""))
                .setBody(AppXSdkAccess.BjNxPttBody.newBuilder().setContentType(ByteString.copyFromUtf8(contentType))
                        .setBody(ByteString.copyFromUtf8(xml))).build());
    }

    /** The server's user control for the registered user: "terminated" (kicked out) or "turn off". */
    public synchronized void userControl(String action) {
        if (registered != null) {
            control("application/user-control+xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><user-control><action>"
                    + action + "</action></user-control>");
        }
    }

    private void groupControl(String action, PocServer.Group group) {
        control("application/group-control+xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><group-control><action>" + action
                + "</action><groupUri>" + group.groupId + "</groupUri><groupName>" + group.name + "</groupName></group-control>");
    }

    /** A member is added to a group: the server changes it and tells the registered user (Member). */
    public synchronized void addMember(String groupId, String userId) {
        PocServer.Group group = server.getGroup(groupId);
        if (group != null && server.addMember(group, userId) && registered != null && group.members.contains(registered)) {
            groupControl("Member", group);
        }
    }

    /** A group is deleted: the server drops it and tells its members (Del). */
    public synchronized void deleteGroup(String groupId) {
        PocServer.Group group = server.removeGroup(groupId);
        if (group != null && registered != null && group.members.contains(registered)) {
            groupControl("Del", group);
        }
    }

    /** Another member calls the registered user into the group's call (123); the SDK answers it (121, 126). */
    public synchronized int invite(String groupId, String fromUserId) {
        PocServer.Group group = server.getGroup(groupId);
        if (registered == null || group == null || !group.members.contains(registered) || callOf(groupId) != null) {
            return -1;
        }
        Call call = new Call(nextId(), group);
        call.inCall.add(registered);
        call.inCall.add(fromUserId);
        call.inCall.addAll(present(groupId));
        calls.put(call.sessionId, call);
        answer(ServiceType.SERVICE_BJNXPTT, 123, AppXSdkAccess.BjNxPttMsgOutIncomingInvite.newBuilder()
                .setReturn(pttReturn(BjNxPttReturnCode.BJNXPTT_RETURNCODE_SUCCESS, call.sessionId))
                .setFrom(ByteString.copyFromUtf8(server.uri(fromUserId)))
                .setCallType(AppXSdkAccess.BjNxPttCallType.valueOf(group.type)).setCallId(ByteString.copyFromUtf8(groupId)).build());
        answer(ServiceType.SERVICE_BJNXPTT, 121, AppXSdkAccess.BjNxPttMsgOutCallEstablish.newBuilder()
                .setReturn(pttReturn(BjNxPttReturnCode.BJNXPTT_RETURNCODE_SUCCESS, call.sessionId)).setSessionPriority(0).build());
        answerCallStatus(call);
        return call.sessionId;
    }

    /** The caller hangs up the call it made (124). */
    public synchronized void cancelInvite(String groupId) {
        Call call = callOf(groupId);
        if (call != null) {
            calls.remove(call.sessionId);
            answer(ServiceType.SERVICE_BJNXPTT, 124, pttReturn(BjNxPttReturnCode.BJNXPTT_RETURNCODE_SUCCESS, call.sessionId));
        }
    }

    /** A member comes online or goes offline (125). */
    public synchronized void presence(String userId, boolean online) {
        if (registered != null) {
            answer(ServiceType.SERVICE_BJNXPTT, 125, AppXSdkAccess.BjNxPttMsgOutPresenceStatus.newBuilder()
                    .setReturn(pttReturn(BjNxPttReturnCode.BJNXPTT_RETURNCODE_SUCCESS, 0))
                    .addMemberLst(AppXSdkAccess.BjNxPttPresenceMemberInfo.newBuilder()
                            .setMemberId(ByteString.copyFromUtf8(server.uri(userId)))
                            .setMemberStatus(online ? AppXSdkAccess.BjNxPttMemberStatus.BJNXPTT_MEMBER_ONLINE
                                    : AppXSdkAccess.BjNxPttMemberStatus.BJNXPTT_MEMBER_OFFLINE)).build());
        }
    }

    /** The registration's refresh fails: the server forgets the user (108). */
    public synchronized void dropRegistration() {
        if (registered != null) {
            registered = null;
            calls.clear();
            answer(ServiceType.SERVICE_BJNXPTT, 108, pttReturn(BjNxPttReturnCode.BJNXPTT_RETURNCODE_TIMEOUT, 0));
        }
    }

    /** The server no longer knows the user's session: each call closes as unauthorized (122). */
    public synchronized void unauthorize() {
        registered = null;
        for (Call call : calls.values()) {
            answer(ServiceType.SERVICE_BJNXPTT, 122, pttReturn(BjNxPttReturnCode.BJNXPTT_RETURNCODE_UNAUTHORIZED, call.sessionId));
        }
        calls.clear();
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
