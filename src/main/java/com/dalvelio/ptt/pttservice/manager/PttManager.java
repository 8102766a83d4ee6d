/*
 * Runs the client side of a push-to-talk service on top of a native SDK. Requests for
 * registration, presence, calls, the talk floor and messages are built as protobuf messages and
 * sent as byte arrays through AppXSdkJni.pushMsg. Replies come back through processMsg, which
 * hands each message id to a process* handler; the handler updates shared state and raises events
 * with triggerEvent. The onEventMainThread handlers then turn those events into status changes and
 * follow-up requests: on PTT_REGIST_SUCCESS the PttEvent handler loads groups and opens PoC
 * settings, and an opened setting publishes presence and fetches offline messages. Calls live in a
 * group store and an active store that must be kept in step, and talk bursts are gathered into
 * per-call AMR buffers that are saved as voice messages.
 */
package com.dalvelio.ptt.pttservice.manager;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.dalvelio.ptt.audio.AppXAudioManager;
import com.dalvelio.ptt.burst.BurstManager;
import com.dalvelio.ptt.constant.PttConstant;
import com.dalvelio.ptt.constant.XdmConstant;
import com.dalvelio.ptt.db.PttDBInterface;
import com.dalvelio.ptt.db.entity.PttCallEntity;
import com.dalvelio.ptt.db.entity.PttCallMemberEntity;
import com.dalvelio.ptt.db.entity.PttContactEntity;
import com.dalvelio.ptt.db.entity.PttGroupEntity;
import com.dalvelio.ptt.db.entity.PttGroupMemberEntity;
import com.dalvelio.ptt.db.entity.PttMessageEntity;
import com.dalvelio.ptt.db.sp.PttLoginSp;
import com.dalvelio.ptt.db.sp.PttSystemConfigSp;
import com.dalvelio.ptt.db.sp.PttSystemConfigSp.SysCfgKey;
import com.dalvelio.ptt.pttservice.event.AudioEvent;
import com.dalvelio.ptt.pttservice.event.FileUploadEvent;
import com.dalvelio.ptt.pttservice.event.PttCallEvent;
import com.dalvelio.ptt.pttservice.event.PttEvent;
import com.dalvelio.ptt.pttservice.event.PttNetworkEvent;
import com.dalvelio.ptt.pttservice.event.SystemEvent;
import com.dalvelio.ptt.pttservice.event.XdmEvent;
import com.dalvelio.ptt.pttservice.jni.AppXSdkAccess;
import com.dalvelio.ptt.pttservice.jni.AppXSdkAccess.AppModuleType;
import com.dalvelio.ptt.pttservice.jni.AppXSdkAccess.AppServiceType;
import com.dalvelio.ptt.pttservice.jni.AppXSdkAccess.BjNxPttBody;
import com.dalvelio.ptt.pttservice.jni.AppXSdkAccess.BjNxPttCallMemberInfo;
import com.dalvelio.ptt.pttservice.jni.AppXSdkAccess.BjNxPttCallMemberStatus;
import com.dalvelio.ptt.pttservice.jni.AppXSdkAccess.BjNxPttCallType;
import com.dalvelio.ptt.pttservice.jni.AppXSdkAccess.BjNxPttHeader;
import com.dalvelio.ptt.pttservice.jni.AppXSdkAccess.BjNxPttMsgAmrFrame;
import com.dalvelio.ptt.pttservice.jni.AppXSdkAccess.BjNxPttMsgInBaseReq;
import com.dalvelio.ptt.pttservice.jni.AppXSdkAccess.BjNxPttMsgInConfig;
import com.dalvelio.ptt.pttservice.jni.AppXSdkAccess.BjNxPttMsgInMakeCall;
import com.dalvelio.ptt.pttservice.jni.AppXSdkAccess.BjNxPttMsgInPcmFrame;
import com.dalvelio.ptt.pttservice.jni.AppXSdkAccess.BjNxPttMsgInPocSettings;
import com.dalvelio.ptt.pttservice.jni.AppXSdkAccess.BjNxPttMsgInPresence;
import com.dalvelio.ptt.pttservice.jni.AppXSdkAccess.BjNxPttMsgInRegist;
import com.dalvelio.ptt.pttservice.jni.AppXSdkAccess.BjNxPttMsgInSendMessage;
import com.dalvelio.ptt.pttservice.jni.AppXSdkAccess.BjNxPttMsgOutAmrFrame;
import com.dalvelio.ptt.pttservice.jni.AppXSdkAccess.BjNxPttMsgOutCallEstablish;
import com.dalvelio.ptt.pttservice.jni.AppXSdkAccess.BjNxPttMsgOutCallStatus;
import com.dalvelio.ptt.pttservice.jni.AppXSdkAccess.BjNxPttMsgOutIncomingInvite;
import com.dalvelio.ptt.pttservice.jni.AppXSdkAccess.BjNxPttMsgOutPocSettings;
import com.dalvelio.ptt.pttservice.jni.AppXSdkAccess.BjNxPttMsgOutPresence;
import com.dalvelio.ptt.pttservice.jni.AppXSdkAccess.BjNxPttMsgOutPresenceStatus;
import com.dalvelio.ptt.pttservice.jni.AppXSdkAccess.BjNxPttMsgOutRecvMessage;
import com.dalvelio.ptt.pttservice.jni.AppXSdkAccess.BjNxPttMsgOutReturn;
import com.dalvelio.ptt.pttservice.jni.AppXSdkAccess.BjNxPttMsgOutRtpPacket;
import com.dalvelio.ptt.pttservice.jni.AppXSdkAccess.BjNxPttMsgOutSendMessage;
import com.dalvelio.ptt.pttservice.jni.AppXSdkAccess.BjNxPttMsgOutTalkGrant;
import com.dalvelio.ptt.pttservice.jni.AppXSdkAccess.BjNxPttMsgOutTalkQueueResponse;
import com.dalvelio.ptt.pttservice.jni.AppXSdkAccess.BjNxPttMsgOutTalkTaken;
import com.dalvelio.ptt.pttservice.jni.AppXSdkAccess.BjNxPttPocSettings;
import com.dalvelio.ptt.pttservice.jni.AppXSdkAccess.BjNxPttPresence;
import com.dalvelio.ptt.pttservice.jni.AppXSdkAccess.BjNxPttPresenceMemberInfo;
import com.dalvelio.ptt.pttservice.jni.AppXSdkAccess.BjNxPttReturnCode;
import com.dalvelio.ptt.pttservice.jni.AppXSdkAccess.ServiceCallReturnBase;
import com.dalvelio.ptt.pttservice.jni.AppXSdkAccess.ServiceType;
import com.dalvelio.ptt.pttservice.jni.AppXSdkJni;
import com.dalvelio.ptt.pttservice.support.FileMessageUpload;
import com.dalvelio.ptt.rsa.Base64Utils;
import com.dalvelio.ptt.utils.CommonUtil;
import com.dalvelio.ptt.utils.DateUtil;
import com.dalvelio.ptt.utils.FileUtil;
import com.dalvelio.ptt.utils.Logger;
import com.dalvelio.ptt.utils.NetworkUtil;
import com.dalvelio.ptt.utils.pinyin.PinYin;
import com.melvabex.bthandmic.BtHandMicManager;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Shared manager for the push-to-talk service. Most methods use pttBurstManager, which only exists
 * after doOnStart, so they must not run before the manager is started.
 */
public class PttManager extends AppXManager {
	private Logger logger = Logger.getLogger(PttManager.class);
	/**
	 * Session id the SDK returned for the current registration. Zero means no registration is
	 * held; unRegist sends the old value back to the SDK and then zeroes it.
	 */
	private int registId = 0;
	/**
	 * Session id of the presence subscription. A positive value makes subPresence unsubscribe
	 * first, and processUnSubMsg compares reply session ids against it to tell a presence
	 * unsubscribe from a call unsubscribe.
	 */
	private int subPresenceId = 0;
	/**
	 * The four status fields hold PttConstant codes and are changed only through their setters,
	 * mostly from the PttEvent handler; stop() sets all of them directly.
	 */
	private int initStatus = 0;
	private int registStatus = 0;
	private int presenceSubStatus = 0;
	private int pocSettingsStatus = 0;
	/**
	 * Raised when PoC settings first open and lowered by getOfflineMsg at the moment it starts the
	 * fetch thread, so directory refreshes that arrive later do not fetch again.
	 */
	private boolean offlineMsgPending = false;
	private int presenceStatus = 0;
	/**
	 * Created in doOnStart; burst requests, tones, closing active calls and the tip, no-disturb
	 * and vibrator switches all go through it.
	 */
	public PttBurstManager pttBurstManager;
	/**
	 * AMR mode sent with every batch of PCM in pcmFrame.
	 */
	private int amrMode = 5;
	/**
	 * Number of buffered PCM frames at which PttBurstManager.pcmDataNotify sends the batch to
	 * pcmFrame.
	 */
	private int amrFrameNum = 10;
	/**
	 * Guards communicationList and the voice buffers inside it. Java monitors are reentrant, so
	 * the save and lookup helpers can take it again while createCommunication already holds it.
	 */
	private Object communicationLock = new Object();
	/**
	 * True from a talk request until burstRelease. Grant, deny and revoke replies that arrive
	 * while it is false are ignored, so a floor granted after the user let go is never used.
	 */
	private boolean burstButtonClick = false;
	/**
	 * Call id the talk button acts on. getBurstAttachSessionId checks it on every use and picks a
	 * fallback when the call is gone.
	 */
	private String burstAttachCallId = "";
	/**
	 * Call id of the currently locked call. It is set from the SDK's lock reply and cleared when
	 * that call unlocks, closes, is cancelled or is cancelled remotely.
	 */
	private String lockedCallId = "";
	/**
	 * Group calls keyed by group id, rebuilt from the database by reLoadGroup. These entities stay
	 * closed; a live call works on a clone held in activeCallMap.
	 */
	private Map<String, PttCallEntity> groupCallMap = new HashMap<String, PttCallEntity>();
	/**
	 * Members of each group call, keyed first by call id and then by member id. addGroupCall
	 * always pairs a new group with a fresh empty map, and members of an unknown call id are
	 * dropped.
	 */
	private Map<String, HashMap<String, PttCallMemberEntity>> groupCallMemberMap = new HashMap<String, HashMap<String, PttCallMemberEntity>>();
	/**
	 * Calls with a live SDK session, keyed by call id. activeSessionMap holds the same entities
	 * keyed by session id, and addActiveCall and deleteActiveCall change both maps and
	 * activeCallMemberMap together.
	 */
	private Map<String, PttCallEntity> activeCallMap = new HashMap<String, PttCallEntity>();
	private Map<Integer, PttCallEntity> activeSessionMap = new HashMap<Integer, PttCallEntity>();
	private Map<String, HashMap<String, PttCallMemberEntity>> activeCallMemberMap = new HashMap<String, HashMap<String, PttCallMemberEntity>>();

	/**
	 * Outgoing messages waiting for a result, keyed by contribution id. Entries leave on the SDK's
	 * success or failure reply, on a failed upload, or when sendMessage cannot send. The resend
	 * methods skip any message whose id is still present.
	 */
	private Map<String, PttMessageEntity> sendMessageMap = new HashMap<String, PttMessageEntity>();
	// the received messages being downloaded; a download thread removes its own
	private Map<Long, PttMessageEntity> recvMessageMap = new HashMap<Long, PttMessageEntity>();
	private String account = "";

	/**
	 * Created when the class loads. EventBus registration and unregistration use this instance
	 * rather than this.
	 */
	private static PttManager inst = new PttManager();

	public static PttManager instance() {
		return inst;
	}

	/**
	 * Ties the manager to the PTT service, module and app-service types that getServiceType
	 * returns for every push to the SDK.
	 */
	public PttManager() {
		logger.v("creating PttManager");
		setServiceType(ServiceType.SERVICE_BJNXPTT);
		setAppModuleType(AppModuleType.APP_MODULE_BJNXPTT);
		setAppServiceType(AppServiceType.APP_SERVICE_BJNXPTT);
	}

	/**
	 * Registers for events, settles the Bluetooth hand-mic core, creates the burst manager and
	 * starts listening to the phone's call state. reset later reverses the registration and the
	 * listener.
	 */
	public void doOnStart() {
		super.doOnStart();
		// greenrobot EventBus refuses to register the same subscriber twice, so a second start
		// without reset would fail without this check. Priority 10 places this subscriber ahead of
		// those with a lower priority for the same event.
		if (!EventBus.getDefault().isRegistered(inst))
			EventBus.getDefault().register(inst, 10);
		checkBluetoothCore();
		// A new burst manager is built on each start. Any PCM batch still held by the old one is
		// discarded with it.
		pttBurstManager = new PttBurstManager(this);
		TelephonyManager telephonyManager = (TelephonyManager) getContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneStateListener,
				PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	/**
	 * Decides whether the hand-mic core runs. On network type 1 (logged as WIFI) it follows
	 * SYSTEM_BLUETOOTH_WIFI_SWITCH, starting the core when the switch is on and stopping it when
	 * off. On any other type it starts the core. The isStart check lets network and phone-state
	 * changes call this repeatedly without starting the core twice.
	 */
	private void checkBluetoothCore(){
		logger.v("startBluetoothCore");
		if(1 == NetworkUtil.getNetWorkType(getContext()) ){
			logger.v("startBluetoothCore WIFI");
			if(PttSystemConfigSp.instance().getBooleanConfig(SysCfgKey.SYSTEM_BLUETOOTH_WIFI_SWITCH)){
				logger.v("startBluetoothCore WIFI SYSTEM_BLUETOOTH_WIFI_SWITCH");
				if(!BtHandMicManager.isStart())
					BtHandMicManager.startCore(onEventListener,true);	
			}else{
				logger.v("startBluetoothCore WIFI stopCore");
				BtHandMicManager.stopCore();
			}
		}else{
			logger.v("startBluetoothCore startCore");
			if(!BtHandMicManager.isStart())
				BtHandMicManager.startCore(onEventListener,true);
		}
	}
	
	private void stopBluetoothCore(){
		BtHandMicManager.stopCore();
	}

	/**
	 * super.reset runs first and stop() runs last, so the SDK is told to stop only after events
	 * are no longer received.
	 */
	public void reset() {
		super.reset();
		logger.v("reset");
		EventBus.getDefault().unregister(inst);
		// a manager that was started listens to the phone's call state
		if (getContext() != null) {
			((TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener,
					PhoneStateListener.LISTEN_NONE);
		}
		stop();
	}

	public String getLockedCallId() {
		return lockedCallId;
	}

	public void setLockedCallId(String lockedCallId) {
		this.lockedCallId = lockedCallId;
	}

	/**
	 * Clears the lock only when it belongs to the given call, so closing one call never unlocks
	 * another. callId must not be null.
	 */
	private void cleanLockCallId(String callId) {
		if (callId.equals(lockedCallId)) {
			lockedCallId = null;
		}
	}

	public boolean isLocked(String callId) {
		return callId.equals(lockedCallId);
	}

	public boolean isBurstClick() {
		return burstButtonClick;
	}

	private void setBurstClick(boolean isClick) {
		burstButtonClick = isClick;
	}

	/**
	 * Calls getBurstAttachSessionId for its side effect: if the attached call no longer exists,
	 * the id is recomputed before it is returned.
	 */
	public String getBurstAttachCallId() {
		getBurstAttachSessionId();
		return burstAttachCallId;
	}

	/**
	 * Returns the session id of the call the talk button is bound to, or -1 when no call is found
	 * even after resetBurstAttachCallId has chosen a fallback. The burst methods look -1 up in
	 * activeSessionMap, find no call, and log or play the offline tone.
	 */
	public int getBurstAttachSessionId() {
		PttCallEntity callEntity = getCall(burstAttachCallId);
		if (null == callEntity) {
			resetBurstAttachCallId();
			callEntity = getCall(burstAttachCallId);
		}
		return callEntity != null ? callEntity.getSessionId() : -1;
	}

	/**
	 * Stores the id without checking it; an id that names no call is replaced on the next
	 * getBurstAttachSessionId.
	 */
	public void setBurstAttachCallId(String callId) {
		burstAttachCallId = callId;
		triggerEvent(PttEvent.PTT_ATTACH_CALLID_CHANGE);
	}

	public boolean isBurstAttach(String callId) {
		return callId.equals(burstAttachCallId);
	}

	/**
	 * Chooses the call for the talk button. An empty id is first loaded from the attach id saved
	 * in PttLoginSp. If the id is still empty or names no known call, the first active call in
	 * CallComparator order is used, then the first chat group, and otherwise the empty string. A
	 * valid id is kept. The hand-mic display is refreshed in every case.
	 */
	private void resetBurstAttachCallId() {
		if (TextUtils.isEmpty(burstAttachCallId)) {
			burstAttachCallId = PttLoginSp.instance().getAttachId();
		}
		PttCallEntity callEntity;
		if (TextUtils.isEmpty(burstAttachCallId)
				|| (callEntity = getCall(burstAttachCallId)) == null) {
			callEntity = getFirstActiveCall();
			if(callEntity == null){
				callEntity = getFirstGroupCall();
				if(callEntity == null){
					burstAttachCallId = "";
				}else{
					burstAttachCallId = callEntity.getCallId();
				}
			}else{
				burstAttachCallId = callEntity.getCallId();
			}
		}
		// Runs even when the id did not change, so a call that has just become active or just
		// closed updates the name on the hand mic.
		setBtHandMicGroupName();
	}
	
	/**
	 * Saves the switch, then reruns checkBluetoothCore so the new setting takes effect at once
	 * rather than on the next network change.
	 */
	public void changeBluetoothWifiSwitch(boolean wifiSwitch){
		PttSystemConfigSp.instance().setBooleanConfig(SysCfgKey.SYSTEM_BLUETOOTH_WIFI_SWITCH, wifiSwitch);
		checkBluetoothCore();
	}
	
	/**
	 * These switch setters pass straight to the burst manager and need doOnStart to have run.
	 */
	public void changeTipSwitch(boolean tipSwitch){
		pttBurstManager.changeTipSwitch(tipSwitch);
	}
	
	public void changeNodisturbSwitch(boolean nodisburbSwitch){
		pttBurstManager.changeNodisturbSwitch(nodisburbSwitch);
	}
	
	public void changeVibratorSwitch(boolean vibratorSwitch){
		pttBurstManager.changeVibratorSwitch(vibratorSwitch);
	}
	
	/**
	 * Shows the attached call's name only while that call is active. An attached group with no
	 * live session shows a fixed text instead.
	 */
	private void setBtHandMicGroupName(){
		PttCallEntity callEntity = getActiveCall(burstAttachCallId);
		if(callEntity!=null){
			BtHandMicManager.chatAttach(callEntity.getCallName());
		}else BtHandMicManager.chatAttach("通话未连接");
	}

	
	/**
	 * Builds the SDK configuration and pushes it with request code 0, returning the SDK's return
	 * value. super.start runs before the push.
	 */
	public int start() {
		logger.v("start");
		super.start();
		BjNxPttMsgInConfig.Builder builder = BjNxPttMsgInConfig.newBuilder();
		builder.setReqIp(ByteString.copyFromUtf8(NetworkUtil
				.getLocalIpAddress(getContext())));
		// The local port is 6060 plus the clock's milliseconds modulo 1000, so it falls in
		// 6060..7059; a clock ending in 437 ms gives 6497.
		builder.setReqPort((int) (System.currentTimeMillis() % 1000) + 6060);
		builder.setASServerIp(ByteString.copyFromUtf8("203.0.113.130"));
		builder.setASServerPort(6060);
		builder.setDomain(ByteString.copyFromUtf8("poc.example"));
		builder.setUA(ByteString.copyFromUtf8("PoC UA/OMA1.0"));
		builder.setSessionExpires(ByteString.copyFromUtf8("3600"));
		builder.setKeepAlive(1);
		builder.setKeepAliveInterval(10000);
    	builder.setPayload(ByteString.copyFromUtf8("106"));
    	builder.setModeSet(ByteString.copyFromUtf8("1"));
    	builder.setPTime(ByteString.copyFromUtf8("200"));
		BjNxPttMsgInConfig msg = builder.build();
		return AppXSdkJni.instance()
				.pushMsg(getServiceType(), 0, msg.toByteArray()).getReturnValue();
	}

	/**
	 * Zeroes both session ids and resets every status field through its setter, then pushes
	 * request code 1. This pushMsg overload takes no body and returns the int directly.
	 */
	public int stop() {
		logger.v("stop");
		super.stop();
		registId = 0;
		subPresenceId = 0;
		setInitStatus(PttConstant.INIT_FAILURE);
		setRegistStatus(PttConstant.NOTREGIST);
		setPresenceSubStatus(PttConstant.NOTSUB);
		setPocSettingsStatus(PttConstant.POCSETTINGS_CLOSED);
		setPresenceStatus(PttConstant.PRESENCE_OFFLINE);
		return AppXSdkJni.instance().pushMsg(getServiceType(), 1);
	}

	/**
	 * Builds the account's SIP URI as sip:account@domain. Member maps are keyed by this form,
	 * which is why the local member is looked up with it, for example when a call is established.
	 */
	private String getUserId() {
		return String.format("sip:%s@%s", account, "poc.example");
	}

	private boolean isUserSelf(String userId) {
		String phone = CommonUtil.ExtractPhone(userId);
		return phone != null && phone.equals(account);
	}

	private void setAccount(String account) {
		this.account = account;
	}

	private String getAccount() {
		return account;
	}

	/** Dispatches messages reported by the SDK to their handlers by message id. */
	@Override
	public int processMsg(int msgId, ByteString msgData) {
		logger.v("processMsg msgId: " + msgId);
		// Some ids share one handler. For example, 105 and 106 both reach processRegistryMsg,
		// which reads the outcome from the return code in the payload. Unknown ids are ignored,
		// and every id returns 0 whatever the handler reported.
		switch (msgId) {
		case 100:
			processSysErrMsg(msgData);
			break;
		case 101:
		case 102:
			processInitMsg(msgData);
			break;
		case 103:
		case 104:
			processShutdownMsg(msgData);
			break;
		case 105:
		case 106:
			processRegistryMsg(msgData);
			break;
		case 107:
			processUnRegistryMsg(msgData);
			break;
		case 108:
			processRegistryRefreshMsg(msgData);
			break;
		case 109:
		case 110:
			processPocSettingsMsg(msgData);
			break;
		case 111:
		case 112:
			processPresenceMsg(msgData);
			break;
		case 113:
		case 114:
			processSubPresenceMsg(msgData);
			break;
		case 115:
		case 116:
			processSubConfMsg(msgData);
			break;
		case 117:
			processUnSubMsg(msgData);
			break;
		case 118:
			processLockCallMsg(msgData);
			break;
		case 119:
			processUnLockCallMsg(msgData);
			break;
		case 120:
			processCallRingMsg(msgData);
			break;
		case 121:
			processCallEstablishMsg(msgData);
			break;
		case 122:
			processCallClosedMsg(msgData);
			break;
		case 123:
			processIncomingInviteMsg(msgData);
			break;
		case 124:
			processCallRemoteCancleMsg(msgData);
			break;
		case 125:
			processPresenceStatusMsg(msgData);
			break;
		case 126:
			processCallStatusMsg(msgData);
			break;
		case 127:
			processBurstGrantMsg(msgData);
			break;
		case 128:
			processBurstDenyMsg(msgData);
			break;
		case 129:
			processBurstTakenMsg(msgData);
			break;
		case 130:
			processBurstRevokeMsg(msgData);
			break;
		case 131:
			processBurstIdleMsg(msgData);
			break;
		case 132:
			processAmrFrameMsg(msgData);
			break;
		case 133:
			processRtpPacketMsg(msgData);
			break;
		case 134:
			processSendMessageSuccess(msgData);
			break;
		case 135:
			processSendMessageFailure(msgData);
			break;
		case 136:
			processRecvMessage(msgData);
			break;
		case 137:
			processBurstQueueResponseMsg(msgData);
			break;
		default:
			break;
		}
		return 0;
	}

	/**
	 * Main-thread state machine. SDK results arrive as PttEvent values and become status changes
	 * and follow-up requests. Talk-button and Bluetooth events become floor requests on the
	 * session from getBurstAttachSessionId.
	 */
	public void onEventMainThread(PttEvent event) {
		logger.v("onEventMainThread " + event);
		switch (event) {
		case PTT_INIT_FAILURE:
		case PTT_SYS_ERROR:
			setInitStatus(PttConstant.INIT_FAILURE);
			break;
		case PTT_INIT_SUCCESS:
			setInitStatus(PttConstant.INIT_SUCCESS);
			break;
		case PTT_SHUTDOWN:
			setInitStatus(PttConstant.SHUTDOWN);
			break;
		case PTT_REGISTING:
			setRegistStatus(PttConstant.REGISTING);
			break;
		case PTT_REGIST_SUCCESS:
			// The order matters. The per-account database must be open before reLoadGroup reads
			// groups from it, and the status is set to registered before PoC settings are
			// requested.
			PttDBInterface.instance().initDbHelp(getContext(), account);
			reLoadGroup();
			setRegistStatus(PttConstant.REGISTED);
			pocSettings(PttConstant.POCSETTINGS_OPEN);
			break;
		case PTT_REGIST_FAILURE:
		case PTT_REGIST_TIMEOUT:
		case PTT_REGIST_HEARTBEAT_FAILURE:
		case PTT_UNREGIST_FINISH:
			setRegistStatus(PttConstant.NOTREGIST);
			break;
		case PTT_UNREGISTING:
			setRegistStatus(PttConstant.UNREGISTING);
			break;
		// Raised when a call closes with an unauthorized or forbidden code; the stored credentials
		// are used to register again.
		case PTT_UNAUTHORIZED:
			setRegistStatus(PttConstant.NOTREGIST);
			regist();
			break;
		case PTT_POCSETTING_OPEN:
			// Only the first open acts: it publishes the saved presence and allows one
			// offline-message fetch. Later opens, such as the one raised again after a timed-out
			// reply, change nothing.
			if (PttConstant.POCSETTINGS_OPEN != getPocSettingsStatus()) {
				setPocSettingsStatus(PttConstant.POCSETTINGS_OPEN);
				presence(PttSystemConfigSp.instance().getIntConfig(SysCfgKey.PTT_PRESENCE));
				offlineMsgPending = true;
				getOfflineMsg();
			}
			break;
		// A PoC-settings reply with any failing code also lands here, so a failed open ends the
		// registration.
		case PTT_POCSETTING_CLOSE:
			unRegist();
			setPocSettingsStatus(PttConstant.POCSETTINGS_CLOSED);
			break;
		case PTT_PRESENCE_SUBING:
			setPresenceSubStatus(PttConstant.SUBING);
			break;
		case PTT_PRESENCE_SUB_FAILURE:
		case PTT_PRESENCE_UNSUB_FINISH:
			setPresenceSubStatus(PttConstant.NOTSUB);
			break;
		case PTT_PRESENCE_SUB_SUCCESS:
			setPresenceSubStatus(PttConstant.SUBED);
			break;
		case PTT_PRESENCE_UNSUBING:
			setPresenceSubStatus(PttConstant.UNSUBING);
			break;
		case PTT_PRESENCE_ONLINE:
			setPresenceStatus(PttConstant.PRESENCE_ONLINE);
			break;
		case PTT_PRESENCE_OFFLINE:
			setPresenceStatus(PttConstant.PRESENCE_OFFLINE);
			break;
		// Screen-button and hand-mic events both act on the attached call. A hand-mic press goes
		// through handMicRequest, which does not start local recording when the hand mic reports a
		// quick press.
		case PTT_BUTTON_DOWN:
			burstRequest(getBurstAttachSessionId());
			break;
		case PTT_BUTTON_UP:
			burstRelease(getBurstAttachSessionId());
			break;
		case PTT_BLUETOOTH_BUTTON_DOWN:
			handMicRequest(getBurstAttachSessionId());
			break;
		case PTT_BLUETOOTH_BUTTON_UP:
			burstRelease(getBurstAttachSessionId());
			break;
		// A new serial link clears the quick-press flag and shows the attached call's name on the
		// hand mic.
		case PTT_BLUETOOTH_SPP_CONNECT:
			BtHandMicManager.setPressedQuick(false);
			setBtHandMicGroupName();
			pttBurstManager.setBluetoothSppConnect(true);
			break;
		case PTT_BLUETOOTH_SPP_DISCONNECT:
			pttBurstManager.setBluetoothSppConnect(false);
			break;
		// When the audio link comes up after a press that was not quick, recording switches to the
		// hand mic's audio source and restarts on the attached call. A disconnect sets the source
		// back to 0.
		case PTT_BLUETOOTH_SCO_CONNECT:
			if(!BtHandMicManager.isPressedQuick()){
				pttBurstManager.setAudioSource(BtHandMicManager.getAudioSource());
				pttBurstManager.request(getBurstAttachSessionId());
			}
			break;
		case PTT_BLUETOOTH_SCO_DISCONNECT:
			pttBurstManager.setAudioSource(0);
			break;
		}
	}

	/**
	 * The user's answer to an incoming call arrives as a call event and is carried out by call id.
	 */
	public void onEventMainThread(PttCallEvent event) {
		logger.v("onEventMainThread " + event);
		switch (event.getEvent()) {
		case CALL_ACCEPT:
			acceptCall(event.getCallEntity().getCallId());
			break;
		case CALL_REJECT:
			rejectCall(event.getCallEntity().getCallId());
			break;
		}
	}

	/**
	 * Each directory refresh retries the offline fetch; getOfflineMsg itself decides whether the
	 * fetch still has to run.
	 */
	public void onEventMainThread(XdmEvent event) {
		logger.v("onEventMainThread " + event);
		switch (event) {
		case XDM_REFRESH_OK:
			getOfflineMsg();
			break;
		}
	}

	/**
	 * The same network events are delivered twice: here on the main thread to re-evaluate the
	 * hand-mic core, and in onEventAsync on a background thread for file cleanup.
	 */
	public void onEventMainThread(PttNetworkEvent event) {
		logger.v("onEventMainThread " + event);
		switch (event) {
		case ABLE:
		case DISABLE:
			checkBluetoothCore();
			break;
		}
	}

	/**
	 * onEventAsync is greenrobot's background-thread delivery, so deleting old files for the
	 * account does not block the main thread.
	 */
	public void onEventAsync(PttNetworkEvent event) {
		logger.v("onEventAsync");
		switch (event) {
		case ABLE:
		case DISABLE:
			FileUtil.deleteOldestFile(getAccount());
			break;
		}
	}

	/**
	 * Follows an attachment upload by contribution id. Uploading only marks the message syncing
	 * and notifies. Success sends an XML message carrying the file URL, whose own result later
	 * arrives as a send reply. Failure drops the pending entry, stores the message as failed and
	 * notifies.
	 */
	public void onEventMainThread(FileUploadEvent event) {
		logger.v("onEventMainThread " + event.getEvent());
		switch (event.getEvent()) {
		case FILE_UPLOADING:
			PttMessageEntity messageEntity = getSendMessage(event
					.getContributionId());
			if (messageEntity != null) {
				PttCallEntity callEntity = getCall(messageEntity.getCallId());
				// A message whose call no longer exists is left unchanged and raises no event.
				if (callEntity == null) {
					logger.v(
							"processSendMessageFailure ContributionId: %s call not exist",
							event.getContributionId());
					break;
				}
				messageEntity.setStatus(PttConstant.MSG_SYNCING);
				triggerEvent(new PttCallEvent(
						PttCallEvent.Event.CALL_SEND_MESSAGE_RSP, callEntity,
						messageEntity));
			}
			break;
		case FILE_UPLOAD_SUCCESS:
			messageEntity = getSendMessage(event.getContributionId());
			if (messageEntity != null) {
				if (messageEntity.getMsgType() == PttConstant.IMAGE) {
					// htmlEncode escapes characters such as & in the URL so they cannot break the
					// XML body. An image carries the account as its content, audio its duration in
					// the same units given to sendAudioMessage, and video a fixed text.
					String message = String
							.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?><msg><fileType>image/jpg</fileType><url>%s</url><content>%s</content></msg>\r\n",
									TextUtils.htmlEncode(event.getFileUrl()),
									getAccount());
					sendMessage(messageEntity.getCallId(),
							event.getContributionId(),
							"message/xml;charset=UTF-8", "UTF-8", message);
				} else if (messageEntity.getMsgType() == PttConstant.AUDIO) {
					String message = String
							.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?><msg><fileType>audio/amr</fileType><url>%s</url><content>%d</content></msg>\r\n",
									TextUtils.htmlEncode(event.getFileUrl()),
									messageEntity.getDuringTime());
					sendMessage(messageEntity.getCallId(),
							event.getContributionId(),
							"message/xml;charset=UTF-8", "UTF-8", message);
				} else if (messageEntity.getMsgType() == PttConstant.VIDEO) {
					String message = String
							.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?><msg><fileType>video/3gp</fileType><url>%s</url><content>视频</content></msg>\r\n",
									TextUtils.htmlEncode(event.getFileUrl()));
					sendMessage(messageEntity.getCallId(),
							event.getContributionId(),
							"message/xml;charset=UTF-8", "UTF-8", message);
				
				}
			}
			break;
		case FILE_UPLOAD_FAIL:
			messageEntity = getSendMessage(event.getContributionId());
			if (messageEntity != null) {
				PttCallEntity callEntity = getCall(messageEntity.getCallId());
				if (callEntity == null) {
					logger.v(
							"processSendMessageFailure ContributionId: %s call not exist",
							event.getContributionId());
					break;
				}
				// The pending entry is removed before the failed status is stored, so a resend
				// started from the event below is not blocked by it.
				deleteSendMessage(event.getContributionId());
				messageEntity.setStatus(PttConstant.MSG_SYNC_FAIL);
				PttDBInterface.instance().insertOrUpdateMessage(messageEntity);
				triggerEvent(new PttCallEvent(
						PttCallEvent.Event.CALL_SEND_MESSAGE_RSP, callEntity,
						messageEntity));
			}
			break;
		}
	}

	/**
	 * Registers with the user id and password stored in PttLoginSp. A registration already running
	 * or held is torn down first. A return value of 0 or less means the push failed and -1 is
	 * returned; otherwise the value becomes registId, PTT_REGISTING is raised and 0 is returned.
	 */
	public int regist() {
		int ret = 0;
		BjNxPttMsgInRegist.Builder builder = BjNxPttMsgInRegist.newBuilder();
		logger.v("regist");
		PttLoginSp pls = PttLoginSp.instance();
		builder.setUserId(ByteString.copyFromUtf8(pls.getUserId()));
		builder.setPasswd(ByteString.copyFromUtf8(pls.getPassword()));
		// The account is set before the push so that getUserId and getAccount already give the new
		// account when replies arrive.
		setAccount(pls.getUserId());
		BjNxPttMsgInRegist msg = builder.build();
		if (PttConstant.REGISTING == getRegistStatus() || PttConstant.REGISTED == getRegistStatus()) {
			logger.w("regist has registed, first unRegist");
			unRegist();
		}
		registId = AppXSdkJni
				.instance()
				.pushMsg(getServiceType(), 2, msg.toByteArray())
				.getReturnValue();
		if (registId <= 0) {
			logger.w("regist error");
			ret = -1;
		} else {
			triggerEvent(PttEvent.PTT_REGISTING);
			logger.v("regist registId: " + registId);
		}
		return ret;
	}

	public int unRegist() {
		int ret = 0;
		// Statuses 0 and 3 count as having nothing to unregister and only raise
		// PTT_UNREGIST_FINISH, which the PttEvent handler maps to not registered.
		if (0 == registStatus || 3 == registStatus) {
			logger.v("unRegist#not regist");
			triggerEvent(PttEvent.PTT_UNREGIST_FINISH);
		} else {
			// Teardown happens before the unregister request: active calls are closed, the
			// presence subscription is dropped, PoC settings are closed and presence is set
			// offline. Each of these pushes carries its own session or status, not the
			// registration.
			closeActiveCall();
			unSubPresence();
			pocSettings(PttConstant.POCSETTINGS_CLOSED);
			presence(PttConstant.PRESENCE_OFFLINE);
			BjNxPttMsgInBaseReq.Builder builder = BjNxPttMsgInBaseReq
					.newBuilder();
			logger.v("unRegist registId: " + registId);
			builder.setSessionId(registId);
			BjNxPttMsgInBaseReq msg = builder.build();
			triggerEvent(PttEvent.PTT_UNREGISTING);
			// The message above already holds the old registId, so zeroing it here only marks that
			// no registration is held.
			registId = 0;
			ret = AppXSdkJni.instance()
					.pushMsg(getServiceType(), 3, msg.toByteArray())
					.getReturnValue();
		}
		return ret;
	}

	/**
	 * status must be a number defined in BjNxPttPocSettings: protobuf's valueOf returns null for
	 * any other number, and the generated setter rejects null.
	 */
	public int pocSettings(int status) {
		BjNxPttMsgInPocSettings.Builder builder = BjNxPttMsgInPocSettings
				.newBuilder();
		logger.v("pocSettings status: " + status);
		builder.setStatus(BjNxPttPocSettings.valueOf(status));
		BjNxPttMsgInPocSettings msg = builder.build();
		return AppXSdkJni.instance()
				.pushMsg(getServiceType(), 4, msg.toByteArray()).getReturnValue();
	}
	
	/**
	 * The status is also saved as PTT_PRESENCE before the push; the PttEvent handler republishes
	 * that saved value each time PoC settings first open.
	 */
	public int presence(int status) {
		BjNxPttMsgInPresence.Builder builder = BjNxPttMsgInPresence.newBuilder();
		logger.v("presence status: " + status);
		builder.setStatus(BjNxPttPresence.valueOf(status));
		BjNxPttMsgInPresence msg = builder.build();
		PttSystemConfigSp.instance().setIntConfig(SysCfgKey.PTT_PRESENCE, status);
		return AppXSdkJni.instance()
				.pushMsg(getServiceType(), 5, msg.toByteArray()).getReturnValue();
	}
	
	private void getOfflineMsg(){
		// once a registration, after the user's groups are known: a message of an unknown conversation is dropped
		if (!offlineMsgPending || !XdmManager.instance().isGroupReady()) {
			return;
		}
		// The flag is lowered before the thread starts, so a refresh arriving while the fetch is
		// running does not start a second one.
		offlineMsgPending = false;
		GetOfflineMsgThread getOfflineMsgThread = new GetOfflineMsgThread();
		getOfflineMsgThread.start();
	}
	
	/**
	 * Fetches the offline-message index over HTTP on its own thread with 30-second connect and
	 * read timeouts. It joins the response lines without separators, which is enough for XML, and
	 * hands the text to the parser. Any failure is only printed.
	 */
	private class GetOfflineMsgThread extends Thread{
		public void run() {

			try {
				URL url = new URL("http://203.0.113.187:19998/services/user-offline-msg/users/sip:"+PttLoginSp.instance().getUserId()+"@poc.example/index");
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestProperty("User-Agent", "PoC-client/OMA2.0");
				conn.setRequestProperty("Content-Length", "0");
				conn.setRequestProperty("Connection", "Close");
				conn.setRequestProperty("Accept-Encoding", "gzip");		
				conn.setRequestProperty("Host", "203.0.113.187:19998");
				conn.setRequestProperty("X-3GPP-Intended-Identity", "sip:"+PttLoginSp.instance().getUserId()+"@poc.example");
				conn.setReadTimeout(30000);
				conn.setConnectTimeout(30000);
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				StringBuffer response = new StringBuffer();
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					response.append(line);
				}
				reader.close();
			  
				processOfflineMsg(response.toString());
			 
			}catch(Exception e) {
			 
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Fields of one offline message: sender and conversation come from attributes, the rest from
	 * child elements. Fields that are missing stay null.
	 */
	private class OfflineMsgInfo {
		public String fromId;
		public String conversationId;
		public String contentType;
		public String content;
		public String dateTime;

	}
	
	/**
	 * Parses the index as XML. Each direct child of the root named message becomes one
	 * OfflineMsgInfo and is handled straight away. Any exception stops the loop, so messages
	 * before the failing one are already stored and the rest are lost.
	 */
	private void processOfflineMsg(String msg){
		
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputStream is = new ByteArrayInputStream(msg.getBytes("UTF-8"));
			Document doc = builder.parse(is);
			
			
			OfflineMsgInfo offlineMsgInfo = null;
			Element rootElement = doc.getDocumentElement();
			NodeList nodeList = rootElement.getChildNodes();
			for(int i = 0; i < nodeList.getLength(); i++)
			{
				Node node=nodeList.item(i);
				  //如果节点的名称为message
				if (node.getNodeName().equals("message"))
				{
					offlineMsgInfo = new OfflineMsgInfo();
					if (node.hasAttributes()) {
						NamedNodeMap namenm=node.getAttributes();	
						for (int j = 0; j < namenm.getLength(); j++){                  
							Attr attr = (Attr)namenm.item(j);
							if (attr.getNodeName().equals("uri")){
								offlineMsgInfo.fromId = attr.getNodeValue();
							}else if (attr.getNodeName().equals("conversationId")){
								//群id
								 offlineMsgInfo.conversationId = attr.getNodeValue();
							}
						}  
					}
					
					NodeList listMessageNode = node.getChildNodes();
					for(int k = 0; k < listMessageNode.getLength(); k++)
					{
						Node messageNode = listMessageNode.item(k);
						if (messageNode.getNodeName().equals("contentType")){
							offlineMsgInfo.contentType = messageNode.getFirstChild().getNodeValue();
							
						}else if (messageNode.getNodeName().equals("content")){
							String content = messageNode.getFirstChild().getNodeValue();
							// Only the part before the first question mark is kept; for example a
							// content of base?k=v is stored as base. The query part is not used.
							String[] split = content.split("[?]");
							if (split.length > 1) {
								offlineMsgInfo.content = split[0];
								split[1].split("&");
							} else {
								offlineMsgInfo.content = content;
							}
						}else if (messageNode.getNodeName().equals("dateTime")){
							offlineMsgInfo.dateTime  = messageNode.getFirstChild().getNodeValue();
						}
					}
					
						processOfflineMsg(offlineMsgInfo);
					
				}
			}
		
		}catch(Exception e) {
			logger.w(e.getMessage());
		}	
	}
		
	/**
	 * Stores one offline message for a known call and drops the others. Plain text is stored as
	 * received. Image and AMR entries store their URL as both url and content. Any other content
	 * type is dropped without being saved. The created time comes from the server's dateTime
	 * through DateUtil.getTime.
	 */
	private void processOfflineMsg(OfflineMsgInfo offlineMsgInfo){
		PttCallEntity callEntity = getCall(offlineMsgInfo.conversationId);
			if (callEntity == null) {
				logger.v("processOfflineMsg conversationId:%s not exist",
						offlineMsgInfo.conversationId);
				return ;
			} else {
				logger.v("processOfflineMsg created:%s",offlineMsgInfo.dateTime);
				PttMessageEntity messageEntity = new PttMessageEntity();
				messageEntity.setCallId(offlineMsgInfo.conversationId);
				messageEntity.setUrl(null);
				messageEntity.setStatus(PttConstant.MSG_SYNC_SUCCESS);
				messageEntity.setPath(null);
				messageEntity.setCreated(DateUtil.getTime(offlineMsgInfo.dateTime));
				messageEntity.setDirectory(PttConstant.RECV);
				messageEntity.setFromId(offlineMsgInfo.fromId);
				messageEntity.setDuringTime(0);
			
				// text/plain is matched with contains so a charset suffix still matches, while
				// image/jpg and audio/amr must match exactly.
				if (offlineMsgInfo.contentType.contains("text/plain")) {
					messageEntity.setContent(offlineMsgInfo.content);
					messageEntity.setMsgType(PttConstant.TEXT);
					messageEntity.setId(PttDBInterface.instance()
							.insertOrUpdateMessage(messageEntity));
				
				} else if (offlineMsgInfo.contentType.equals("image/jpg")) {
					messageEntity.setUrl(offlineMsgInfo.content);
					messageEntity.setContent(offlineMsgInfo.content);
					messageEntity.setMsgType(PttConstant.IMAGE);
					messageEntity.setId(PttDBInterface.instance().insertOrUpdateMessage(messageEntity));
				}else if (offlineMsgInfo.contentType.equals("audio/amr")) {
					messageEntity.setUrl(offlineMsgInfo.content);
					messageEntity.setContent(offlineMsgInfo.content);
					messageEntity.setMsgType(PttConstant.AUDIO);
					// Audio is stored as failed until downMsg has fetched the file, after which
					// the download thread updates the row and raises its own event.
					messageEntity.setStatus(PttConstant.MSG_SYNC_FAIL);
					messageEntity.setId(PttDBInterface.instance().insertOrUpdateMessage(messageEntity));
					downMsg(messageEntity);
				}else {return;}

				triggerEvent(new PttCallEvent(PttCallEvent.Event.CALL_MESSAGE,
						callEntity, messageEntity));
			}

	}

	/**
	 * Replaces any existing presence subscription, then stores the SDK's returned id. A value of 0
	 * or less is an error and returns -1; otherwise PTT_PRESENCE_SUBING is raised and 0 returned.
	 */
	public int subPresence() {
		int ret = 0;
		logger.v("subPresence");
		if (subPresenceId > 0) {
			logger.v("subPresence has sub, first unsub");
			unSubPresence();
		}
		subPresenceId = AppXSdkJni.instance()
				.pushMsg(getServiceType(), 6);
		if (subPresenceId <= 0) {
			logger.w("subPresence error");
			ret = -1;
		} else {
			triggerEvent(PttEvent.PTT_PRESENCE_SUBING);
			logger.v("subPresence subPresenceId: " + subPresenceId);
		}
		return ret;
	}

	/**
	 * Subscribes once to member status of an active call. A call already subscribing or subscribed
	 * returns 0 without a push, and an unknown session returns -1.
	 */
	public int subCall(int sessionId) {
		int ret = -1;
		PttCallEntity callEntity = getActiveCall(sessionId);
		logger.v("subCall sessionId: " + sessionId);
		if (null == callEntity) {
			logger.w("subCall session " + sessionId + " not found");
		} else {
			int returnVal;
			if (PttConstant.SUBING == callEntity.getSubStatus()
					|| PttConstant.SUBED == callEntity.getSubStatus()) {
				logger.v("subCall session " + sessionId + " has subed");
				ret = 0;
			} else {
				BjNxPttMsgInBaseReq.Builder builder = BjNxPttMsgInBaseReq
						.newBuilder();
				builder.setSessionId(sessionId);
				BjNxPttMsgInBaseReq msg = builder.build();
				returnVal = AppXSdkJni.instance()
						.pushMsg(getServiceType(), 7, msg.toByteArray())
						.getReturnValue();
				// A negative return marks the call not subscribed and leaves -1. Zero or more is
				// stored as the call's subscription id, and the call waits for processSubConfMsg
				// to confirm it.
				if (returnVal < 0) {
					callEntity.setSubStatus(PttConstant.NOTSUB);
					logger.w("subCall session " + sessionId + " error");
				} else {
					callEntity.setSubId(returnVal);
					callEntity.setSubStatus(PttConstant.SUBING);
					ret = 0;
				}
			}
		}
		return ret;
	}

	/**
	 * Acts only while subPresenceId is positive. The id is left in place because processUnSubMsg
	 * needs it to recognise the reply.
	 */
	public int unSubPresence() {
		int ret = 0;
		logger.v("unSubPresence subId " + subPresenceId);
		if (subPresenceId <= 0) {
			logger.v("unSubPresence not need unsub");
		} else {
			triggerEvent(PttEvent.PTT_PRESENCE_UNSUBING);
			BjNxPttMsgInBaseReq.Builder builder = BjNxPttMsgInBaseReq
					.newBuilder();
			builder.setSessionId(subPresenceId);
			BjNxPttMsgInBaseReq msg = builder.build();
			ret = AppXSdkJni
					.instance()
					.pushMsg(getServiceType(), 8, msg.toByteArray())
					.getReturnValue();
		}
		return ret;
	}

	/**
	 * Marks the call as unsubscribing with subscription id -1 before the push, then returns the
	 * SDK's value; processUnSubMsg later sets it to not subscribed.
	 */
	public int unSubCall(int sessionId) {
		int ret = -1;
		PttCallEntity callEntity = getActiveCall(sessionId);
		logger.v("unSubCall sessionId: " + sessionId);
		if (null == callEntity) {
			logger.w("unSubCall session " + sessionId + " not found");
		} else {
			int returnVal;
			callEntity.setSubId(-1);
			callEntity.setSubStatus(PttConstant.UNSUBING);
			BjNxPttMsgInBaseReq.Builder builder = BjNxPttMsgInBaseReq
					.newBuilder();
			builder.setSessionId(sessionId);
			BjNxPttMsgInBaseReq msg = builder.build();
			returnVal = AppXSdkJni.instance()
					.pushMsg(getServiceType(), 9, msg.toByteArray())
					.getReturnValue();
			ret = returnVal;
		}
		return ret;
	}

	/**
	 * Starts a call of the given type. When the SDK accepts, a known group is cloned with its
	 * member map; otherwise a new entity is built for type 3 or type 2, and any other type returns
	 * -1. The result is the new session id, or -1 on failure or on any exception.
	 */
	public int makeCall(int callType, String to,
			List<PttContactEntity> contactEntityList) {
		try{
		int ret = -1;
		BjNxPttMsgInMakeCall.Builder builder = BjNxPttMsgInMakeCall
				.newBuilder();
		logger.v("makeCall callType: " + callType);
		builder.setCallType(BjNxPttCallType.valueOf(callType));
		// A null target is sent as the literal "0"; the same string then becomes the lookup key
		// for the active-call check below.
		if (to == null) {
			to = "0";
		}
		builder.setTo(ByteString.copyFromUtf8(to));
		logger.v("makeCall to: %s", to);
		// An active call to the same id is reused: its session id is returned and nothing is
		// pushed.
		PttCallEntity callEntity = getActiveCall(to);
		if (callEntity != null) {
			logger.v("makeCall to: %s has active", to);
			return callEntity.getSessionId();
		}
		if (contactEntityList != null) {
			for (PttContactEntity contactEntity : contactEntityList) {
				String tempTo = contactEntity.getContactId();
				logger.v("makeCall add member: " + tempTo);
				BjNxPttCallMemberInfo.Builder builder1 = BjNxPttCallMemberInfo
						.newBuilder();
				builder1.setMemberId(ByteString.copyFromUtf8(tempTo));
				builder1.setMemberStatus(AppXSdkAccess.BjNxPttCallMemberStatus.BJNXPTT_CALL_MEMBER_OUTCALL);
				BjNxPttCallMemberInfo msg1 = builder1.build();
				builder.addMemberLst(msg1);
			}
		}
		BjNxPttMsgInMakeCall msg = builder.build();
		int returnVal = AppXSdkJni.instance()
				.pushMsg(getServiceType(), 10, msg.toByteArray())
				.getReturnValue();
		// Only a return value above 0 counts as a session id; 0 and negatives return -1 and
		// nothing is stored.
		if (returnVal <= 0) {
			logger.w("makeCall callType: " + callType + " to: " + to
					+ " error");
			ret = -1;
		} else {
			int sessionId = returnVal;
			// The clone keeps the entity in groupCallMap closed, so the session, status and burst
			// state set below apply only to the active copy.
			callEntity = cloneGroupCall(to);
			if (callEntity == null) {
				callEntity = new PttCallEntity();
				// For type 3 the call is named after the first listed contact, so
				// contactEntityList must be non-empty here.
				if(callType == 3){
					PttContactEntity contactEntity = contactEntityList.get(0);
					if (contactEntity != null) {
						callEntity.setCallName(contactEntity
								.getContactName());
					} else {
						callEntity.setCallName("1对1临时对讲");
					}
				}else if(callType == 2){
					callEntity.setCallName("多人临时对讲");
				}else {
					logger.w("makeCall callType: " + callType + " to: " + to
							+ " not exist");
					return -1;
				}
				// The local user is appended to the caller's own list, so it becomes a member too
				// and is counted; two chosen contacts give a member count of 3.
				contactEntityList.add(XdmManager.instance().getContact(getUserId()));
				callEntity
						.setPinyinName(PinYin.getPinYin(callEntity
								.getCallName()));
				// An ad hoc call has no group id, so the current time from DateUtil.getTime
				// becomes its call id.
				callEntity.setCallId(String
						.valueOf(DateUtil.getTime()));
				callEntity.setCallType(callType);
				callEntity.setDirectory(0);
				callEntity.setStatus(PttConstant.CALLING);
				callEntity.setCreated(DateUtil.getTime());
				callEntity.setSessionId(sessionId);
				callEntity.setMemberCount(contactEntityList.size());
				callEntity.setInCallMemberCount(0);
				// addActiveCall installs an empty member map, so the members can only be added
				// after it.
				addActiveCall(callEntity);

				if (contactEntityList != null) {
					for (PttContactEntity contactEntity : contactEntityList) {
						PttCallMemberEntity callMemberEntity = new PttCallMemberEntity(null);
						callMemberEntity.setCallId(callEntity
								.getCallId());
						callMemberEntity.setMemberId(contactEntity
								.getContactId());
						callMemberEntity.setMemberName(contactEntity
								.getContactName());
						callMemberEntity
								.setPinyinName(PinYin
										.getPinYin(callMemberEntity
												.getMemberName()));
						callMemberEntity
								.setStatus(PttConstant.MEMBER_OUTCALL);
						addActiveCallMember(callMemberEntity);
					}
				}
			} else {
				// The cloned group call is reset to outgoing and calling with an idle floor, and
				// its members are cloned from the group so later status changes do not reach the
				// group's own entities.
				callEntity.setDirectory(0);
				callEntity.setStatus(PttConstant.CALLING);
				callEntity.setCreated(DateUtil.getTime());
				callEntity.setSessionId(sessionId);
				callEntity.setInCallMemberCount(0);
				callEntity.setBurstStatus(PttConstant.IDLE);
				addActiveCall(callEntity);
				addActiveCallMember(callEntity.getCallId(),
						cloneGroupCallMemberMap(callEntity.getCallId()));
			}
			logger.v("makeCall sessionId: " + sessionId);
			// Marks the group entity, not the active clone, as one to keep connected; cancelCall
			// and incoming invites clear this again. An ad hoc call id matches no group, so
			// nothing changes.
			updateGroupCallKeepConnect(callEntity.getCallId(), true);
			ret = sessionId;
		}
		return ret;
		}
		catch(Exception e){
			logger.e(e.getMessage());
			return -1; 
		}
	}

	/**
	 * Closes a call locally. The call is marked closing, its keep-connect flag and any lock are
	 * cleared, the close is pushed, the call leaves the active maps, the talk button is re-pointed
	 * and CALL_CLOSED is raised. A later close reply for the same session finds no call and is
	 * only logged.
	 */
	public int cancelCall(int sessionId) {
		int ret = -1;
		PttCallEntity callEntity = getActiveCall(sessionId);
		logger.v("cancelCall sessionId: " + sessionId);
		if (null == callEntity) {
			logger.w("cancelCall session " + sessionId + "not found");
		} else {
			callEntity.setStatus(PttConstant.CLOSING);
			updateGroupCallKeepConnect(callEntity.getCallId(), false);
			cleanLockCallId(callEntity.getCallId());
			ret = closeCall(sessionId);
			// Removal comes before resetBurstAttachCallId so the fallback cannot pick the call
			// that is closing.
			deleteActiveCall(callEntity.getCallId());
			resetBurstAttachCallId();
			triggerEvent(new PttCallEvent(PttCallEvent.Event.CALL_CLOSED,
					callEntity));
		}
		return ret;
	}

	/**
	 * Pushes request code 11 for the session. Any SDK return other than -1 counts as success: a
	 * return of 0 or 5 gives 0, and only -1 gives -1.
	 */
	private int closeCall(int sessionId) {
		logger.v("closeCall sessionId: " + sessionId);
		BjNxPttMsgInBaseReq.Builder builder = BjNxPttMsgInBaseReq.newBuilder();
		builder.setSessionId(sessionId);
		BjNxPttMsgInBaseReq msg = builder.build();
		int returnVal = AppXSdkJni.instance()
				.pushMsg(getServiceType(), 11, msg.toByteArray())
				.getReturnValue();
		return (-1 != returnVal) ? 0 : -1;
	}

	/**
	 * Only sends the request; lockedCallId changes when the SDK's lock reply reaches
	 * processLockCallMsg. Unknown sessions return -1 without a push.
	 */
	public int lockCall(int sessionId) {
		int ret = -1;
		PttCallEntity callEntity = getActiveCall(sessionId);
		logger.v("lockCall sessionId: " + sessionId);
		if (null == callEntity) {
			logger.w("lockCall session " + sessionId + "not found");
		} else {
			BjNxPttMsgInBaseReq.Builder builder = BjNxPttMsgInBaseReq
					.newBuilder();
			builder.setSessionId(sessionId);
			BjNxPttMsgInBaseReq msg = builder.build();
			ret = AppXSdkJni.instance()
					.pushMsg(getServiceType(), 12, msg.toByteArray())
					.getReturnValue();
		}
		return ret;
	}

	/**
	 * Sends the unlock request only; the lock is cleared when processUnLockCallMsg handles the
	 * reply.
	 */
	public int unlockCall(int sessionId) {
		int ret = -1;
		PttCallEntity callEntity = getActiveCall(sessionId);
		logger.v("unlockCall sessionId: " + sessionId);
		if (null == callEntity) {
			logger.w("unlockCall session " + sessionId + "not found");
		} else {
			BjNxPttMsgInBaseReq.Builder builder = BjNxPttMsgInBaseReq
					.newBuilder();
			builder.setSessionId(sessionId);
			BjNxPttMsgInBaseReq msg = builder.build();
			ret = AppXSdkJni.instance()
					.pushMsg(getServiceType(), 13, msg.toByteArray())
					.getReturnValue();
		}
		return ret;
	}

	/**
	 * Looks the call up by call id and pushes its session id; the call becomes established only
	 * when the SDK's establish reply arrives.
	 */
	public int acceptCall(String callId) {
		int ret = -1;
		PttCallEntity callEntity = getActiveCall(callId);
		logger.v("acceptCall callId: " + callId);
		if (null == callEntity) {
			logger.w("acceptCall call " + callId + "not found");
		} else {
			BjNxPttMsgInBaseReq.Builder builder = BjNxPttMsgInBaseReq
					.newBuilder();
			builder.setSessionId(callEntity.getSessionId());
			BjNxPttMsgInBaseReq msg = builder.build();
			ret = AppXSdkJni.instance()
					.pushMsg(getServiceType(), 14, msg.toByteArray())
					.getReturnValue();
		}
		return ret;
	}

	public int rejectCall(String callId) {
		int ret = -1;
		PttCallEntity callEntity = getActiveCall(callId);
		logger.v("rejectCall callId: " + callId);
		if (null == callEntity) {
			logger.w("rejectCall call " + callId + "not found");
		} else {
			// The call is marked closing but stays active until the SDK reports it closed or
			// cancelled.
			callEntity.setStatus(PttConstant.CLOSING);
			BjNxPttMsgInBaseReq.Builder builder = BjNxPttMsgInBaseReq
					.newBuilder();
			builder.setSessionId(callEntity.getSessionId());
			BjNxPttMsgInBaseReq msg = builder.build();
			ret = AppXSdkJni.instance()
					.pushMsg(getServiceType(), 15, msg.toByteArray())
					.getReturnValue();
		}
		return ret;
	}

	/**
	 * Floor request from the Bluetooth hand mic. For an unknown session the hand mic is set idle
	 * instead of a tone being played. Otherwise the button flag is raised, local recording starts
	 * unless the press was quick, and the same floor request as burstTalkRequest is pushed.
	 */
	public int handMicRequest(int sessionId) {
		int ret = -1;
		PttCallEntity callEntity = getActiveCall(sessionId);
		logger.v("handMicRequest sessionId: " + sessionId);
		if (null == callEntity) {
			logger.w("handMicRequest session " + sessionId + "not found");
			BtHandMicManager.burstIdle();
		} else {
			setBurstClick(true);
			if(!BtHandMicManager.isPressedQuick())
				pttBurstManager.request(sessionId);
			BjNxPttMsgInBaseReq.Builder builder = BjNxPttMsgInBaseReq
					.newBuilder();
			builder.setSessionId(sessionId);
			BjNxPttMsgInBaseReq msg = builder.build();
			ret = AppXSdkJni.instance()
					.pushMsg(getServiceType(), 16, msg.toByteArray())
					.getReturnValue();
		}
		return ret;
	}

	/**
	 * Same request as burstTalkRequest; kept as the entry point used for the screen button.
	 */
	public int burstRequest(int sessionId) {
		logger.v("burstRequest sessionId: " + sessionId);
		return burstTalkRequest(sessionId);
	}

	/**
	 * The button flag is set and the burst manager's request (which also clears the PCM batch)
	 * runs before the floor request is pushed, so a grant reply that comes back finds isBurstClick
	 * true. An unknown session plays the offline tone and returns -1.
	 */
	public int burstTalkRequest(int sessionId) {
		int ret = -1;
		PttCallEntity callEntity = getActiveCall(sessionId);
		logger.v("burstTalkRequest sessionId: " + sessionId);
		if (null == callEntity) {
			logger.w("burstTalkRequest session " + sessionId + "not found");
			startTonePlayer(AppXAudioManager.TONE_CALL_OFFLINE);
		} else {
			setBurstClick(true);
			pttBurstManager.request(sessionId);
			BjNxPttMsgInBaseReq.Builder builder = BjNxPttMsgInBaseReq
					.newBuilder();
			builder.setSessionId(sessionId);
			BjNxPttMsgInBaseReq msg = builder.build();
			ret = AppXSdkJni.instance()
					.pushMsg(getServiceType(), 16, msg.toByteArray())
					.getReturnValue();
		}
		return ret;
	}

	/**
	 * Releases the floor on the call the talk button is attached to.
	 */
	public int burstRelease() {
		return burstRelease(getBurstAttachSessionId());
	}

	/**
	 * The flag is cleared first, so a grant that is still on its way is ignored.
	 * pttBurstManager.release then sends any partly filled PCM batch through pcmFrame before the
	 * release is pushed, so the last frames of the burst go out ahead of it.
	 */
	public int burstRelease(int sessionId) {
		int ret = -1;
		PttCallEntity callEntity = getActiveCall(sessionId);
		logger.v("burstRelease sessionId: " + sessionId);
		if (null == callEntity) {
			logger.w("burstRelease session " + sessionId + "not found");
		} else {
			setBurstClick(false);
			pttBurstManager.release(sessionId);
			BjNxPttMsgInBaseReq.Builder builder = BjNxPttMsgInBaseReq
					.newBuilder();
			builder.setSessionId(sessionId);
			BjNxPttMsgInBaseReq msg = builder.build();
			ret = AppXSdkJni.instance()
					.pushMsg(getServiceType(), 17, msg.toByteArray())
					.getReturnValue();
		}
		return ret;
	}
	
	/**
	 * Same local steps as burstTalkRequest but pushes request code 21; the answer arrives in
	 * processBurstQueueResponseMsg with a priority and a queue position.
	 */
	public int burstQueueRequest(int sessionId) {
		int ret = -1;
		PttCallEntity callEntity = getActiveCall(sessionId);
		logger.v("burstQueueRequest sessionId: " + sessionId);
		if (null == callEntity) {
			logger.w("burstQueueRequest session " + sessionId + "not found");
			startTonePlayer(AppXAudioManager.TONE_CALL_OFFLINE);
		} else {
			setBurstClick(true);
			pttBurstManager.request(sessionId);
			BjNxPttMsgInBaseReq.Builder builder = BjNxPttMsgInBaseReq
					.newBuilder();
			builder.setSessionId(sessionId);
			BjNxPttMsgInBaseReq msg = builder.build();
			ret = AppXSdkJni.instance()
					.pushMsg(getServiceType(), 21, msg.toByteArray())
					.getReturnValue();
		}
		return ret;
	}
	
	/**
	 * Refused with -1 while the talk button is held; otherwise the burst manager locks media and 0
	 * is returned.
	 */
	public int mediaLock() {
		if(isBurstClick()){
			return -1;
		}else pttBurstManager.mediaLock();
		return 0;
	}
	
	public int mediaUnlock() {
		pttBurstManager.mediaUnlock();
		return 0;
	}

	/**
	 * Resends by message type; unknown types do nothing, and 0 is returned in every case.
	 */
	public int resendMessage(PttMessageEntity messageEntity) {
		switch (messageEntity.getMsgType()) {
		case PttConstant.TEXT:
			resendTxtMessage(messageEntity);
			break;
		case PttConstant.IMAGE:
			resendImageMessage(messageEntity);
			break;
		case PttConstant.AUDIO:
			resendAudioMessage(messageEntity);
			break;
		case PttConstant.VIDEO:
			resendVideoMessage(messageEntity);
			break;
		}
		return 0;
	}

	/**
	 * Sends a batch of recorded PCM for an active session with the current AMR mode; an unknown
	 * session returns 0 without a push. Only the first len bytes of pcm are sent.
	 */
	public int pcmFrame(int sessionId, byte[] pcm, int len, int frameCount) {
		int ret = 0;
		PttCallEntity callEntity = getActiveCall(sessionId);
		if (null == callEntity) {
		} else {
			byte[] buf = pcm;
			BjNxPttMsgInBaseReq.Builder req = BjNxPttMsgInBaseReq.newBuilder();
			req.setSessionId(sessionId);
			BjNxPttMsgInPcmFrame.Builder builder = BjNxPttMsgInPcmFrame
					.newBuilder();
			builder.setRequest(req);
			builder.setFrameCount(frameCount);
			builder.setFrameLen(len);
			builder.setFrame(ByteString.copyFrom(buf, 0, len));
			builder.setAmrMode(amrMode);
			BjNxPttMsgInPcmFrame msg = builder.build();
			ServiceCallReturnBase returnBase = AppXSdkJni.instance()
					.pushMsg(getServiceType(), 18, msg.toByteArray());
			if (returnBase == null) {
			} else {
				try {
					// The SDK's reply buffer holds the encoded AMR frames, which are appended to
					// the call's voice buffer so the local speaker's burst is saved as well. A
					// parse failure skips the append, but the SDK's return value is still
					// returned.
					BjNxPttMsgAmrFrame amrFrame = BjNxPttMsgAmrFrame
							.parseFrom(returnBase.getMsgbuf());
					addCommunicationPttData(callEntity.getCallId(), amrFrame
							.getFrame().toByteArray(), amrFrame.getFrameCount());
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
				}
				ret = returnBase.getReturnValue();
			}
		}
		return ret;
	}

	/**
	 * Sends a picture to a known call; a null path or an unknown call returns false. The upload
	 * result continues in the FileUploadEvent handler under the contribution id made here.
	 */
	public boolean sendImageMessage(String callId, String path) {
		if (path == null)
			return false;
		PttCallEntity callEntity = getCall(callId);
		if (callEntity == null) {
			return false;
		}
		PttMessageEntity messageEntity = new PttMessageEntity();
		messageEntity.setCallId(callId);
		messageEntity.setUrl(FileUtil.getImageContentUriPath(getContext(), path));
		messageEntity.setStatus(PttConstant.MSG_SYNC_FAIL);
		messageEntity.setPath(path);
		messageEntity.setContent("[图片]");
		messageEntity.setCreated(DateUtil.getTime());
		messageEntity.setMsgType(PttConstant.IMAGE);
		messageEntity.setDirectory(PttConstant.SEND);
		messageEntity.setFromId(getAccount());
		messageEntity.setDuringTime(0);
		// The row is written with failed status to obtain a database id. The syncing status below
		// is only set on the object, so a send that never finishes leaves the stored row failed
		// and open to resend.
		messageEntity.setId(PttDBInterface.instance().insertOrUpdateMessage(
				messageEntity));
		messageEntity.setStatus(PttConstant.MSG_SYNCING);
		triggerEvent(new PttCallEvent(PttCallEvent.Event.CALL_MESSAGE,
				callEntity, messageEntity));
		// The id is the account plus the path's hash, so sending the same file again while the
		// first send is pending gives the same id and replaces the earlier entry in
		// sendMessageMap.
		String contributionId = generateContributionID(messageEntity.getPath());
		addSendMessage(contributionId, messageEntity);

		FileMessageUpload.instance().uploadFile(path,
				PttConstant.IMAGE, contributionId, "image");
		return true;
	}

	/**
	 * Uploads again from the stored path unless a send with the same contribution id is still
	 * pending. The created time is renewed in either case, and nothing is written to the database
	 * here.
	 */
	private int resendImageMessage(PttMessageEntity messageEntity) {
		messageEntity.setCreated(DateUtil.getTime());
		String contributionId = generateContributionID(messageEntity.getPath());
		if (getSendMessage(contributionId) == null) {
			addSendMessage(contributionId, messageEntity);
			messageEntity.setStatus(PttConstant.MSG_SYNCING);
			FileMessageUpload.instance().uploadFile(messageEntity.getPath(),
					PttConstant.IMAGE, contributionId, "image");
		}
		return 0;
	}

	/**
	 * Rejects a null path, a duration of 0 or less, and an unknown call. The duration is passed to
	 * the upload as its description and later becomes the content of the XML message.
	 */
	public boolean sendAudioMessage(String callId, String path, int duringTime) {
		if (path == null)
			return false;
		if (duringTime <= 0)
			return false;
		PttCallEntity callEntity = getCall(callId);
		if (callEntity == null) {
			return false;
		}
		PttMessageEntity messageEntity = new PttMessageEntity();
		messageEntity.setCallId(callId);
		messageEntity.setUrl("");
		messageEntity.setStatus(PttConstant.MSG_SYNC_FAIL);
		messageEntity.setPath(path);
		messageEntity.setContent("[语音]");
		messageEntity.setCreated(DateUtil.getTime());
		messageEntity.setMsgType(PttConstant.AUDIO);
		messageEntity.setDirectory(PttConstant.SEND);
		messageEntity.setFromId(getAccount());
		messageEntity.setDuringTime(duringTime);
		messageEntity.setId(PttDBInterface.instance().insertOrUpdateMessage(
				messageEntity));
		messageEntity.setStatus(PttConstant.MSG_SYNCING);
		triggerEvent(new PttCallEvent(PttCallEvent.Event.CALL_MESSAGE,
				callEntity, messageEntity));
		String contributionId = generateContributionID(messageEntity.getPath());
		addSendMessage(contributionId, messageEntity);
		FileMessageUpload.instance().uploadFile(path,
				PttConstant.AUDIO, contributionId,
				String.valueOf(messageEntity.getDuringTime()));
		return true;
	}

	private int resendAudioMessage(PttMessageEntity messageEntity) {
		messageEntity.setCreated(DateUtil.getTime());
		String contributionId = generateContributionID(messageEntity.getPath());
		if (getSendMessage(contributionId) == null) {
			addSendMessage(contributionId, messageEntity);
			messageEntity.setStatus(PttConstant.MSG_SYNCING);
			FileMessageUpload.instance().uploadFile(
					messageEntity.getPath(), PttConstant.AUDIO,
					contributionId,
					String.valueOf(messageEntity.getDuringTime()));
		}
		return 0;
	}
	
	/**
	 * Follows sendImageMessage, with the video type and its own placeholder content.
	 */
	public boolean sendVideoMessage(String callId, String path) {
		if (path == null)
			return false;
		PttCallEntity callEntity = getCall(callId);
		if (callEntity == null) {
			return false;
		}
		PttMessageEntity messageEntity = new PttMessageEntity();
		messageEntity.setCallId(callId);
		messageEntity.setUrl(FileUtil.getImageContentUriPath(getContext(), path));
		messageEntity.setStatus(PttConstant.MSG_SYNC_FAIL);
		messageEntity.setPath(path);
		messageEntity.setContent("[视频]");
		messageEntity.setCreated(DateUtil.getTime());
		messageEntity.setMsgType(PttConstant.VIDEO);
		messageEntity.setDirectory(PttConstant.SEND);
		messageEntity.setFromId(getAccount());
		messageEntity.setDuringTime(0);
		messageEntity.setId(PttDBInterface.instance().insertOrUpdateMessage(
				messageEntity));
		messageEntity.setStatus(PttConstant.MSG_SYNCING);
		triggerEvent(new PttCallEvent(PttCallEvent.Event.CALL_MESSAGE,
				callEntity, messageEntity));
		String contributionId = generateContributionID(messageEntity.getPath());
		addSendMessage(contributionId, messageEntity);
		FileMessageUpload.instance().uploadFile(path,
				PttConstant.VIDEO, contributionId, "video");
		return true;
	}
	
	/**
	 * Same rule as resendImageMessage: no second upload while the same contribution id is pending.
	 */
	private int resendVideoMessage(PttMessageEntity messageEntity) {
		messageEntity.setCreated(DateUtil.getTime());
		String contributionId = generateContributionID(messageEntity.getPath());
		if (getSendMessage(contributionId) == null) {
			addSendMessage(contributionId, messageEntity);
			messageEntity.setStatus(PttConstant.MSG_SYNCING);
			FileMessageUpload.instance().uploadFile(messageEntity.getPath(),
					PttConstant.VIDEO, contributionId, "video");
		}
		return 0;
	}

	/**
	 * No call check is made here; sendMessage drops the pending entry when the call is unknown.
	 * The contribution id comes from the text's hash, so two identical texts pending together
	 * share one id.
	 */
	public PttMessageEntity sendTxtMessage(String callId, String content) {
		PttMessageEntity messageEntity = new PttMessageEntity();
		messageEntity.setCallId(callId);
		messageEntity.setUrl(null);
		messageEntity.setStatus(PttConstant.MSG_SYNC_FAIL);
		messageEntity.setPath(null);
		messageEntity.setContent(content);
		messageEntity.setCreated(DateUtil.getTime());
		messageEntity.setMsgType(PttConstant.TEXT);
		messageEntity.setDirectory(PttConstant.SEND);
		messageEntity.setFromId(getAccount());
		messageEntity.setDuringTime(0);
		messageEntity.setId(PttDBInterface.instance().insertOrUpdateMessage(
				messageEntity));
		messageEntity.setStatus(PttConstant.MSG_SYNCING);
		String contributionId = generateContributionID(messageEntity
				.getContent());
		addSendMessage(contributionId, messageEntity);
		sendTextMessage(messageEntity.getCallId(), contributionId,
				messageEntity.getContent());
		return messageEntity;
	}

	/**
	 * Resends only when no send with the same text is pending; the status becomes syncing after
	 * the push, on the object only.
	 */
	public int resendTxtMessage(PttMessageEntity messageEntity) {
		messageEntity.setCreated(DateUtil.getTime());
		String contributionId = generateContributionID(messageEntity
				.getContent());
		if (getSendMessage(contributionId) == null) {
			addSendMessage(contributionId, messageEntity);
			sendTextMessage(messageEntity.getCallId(), contributionId,
					messageEntity.getContent());
			messageEntity.setStatus(PttConstant.MSG_SYNCING);
		}
		return 0;
	}

	/**
	 * The text goes Base64-encoded with a base64 transfer-encoding header. getBytes() uses the
	 * platform's default charset, which is UTF-8 on Android, matching processRecvMessage's decode.
	 */
	private void sendTextMessage(String callId, String contributionId,
			String content) {
		String contentType = "text/plain;charset=UTF-8";
		sendMessage(callId, contributionId, contentType, "base64",
				new String(Base64Utils.encode(content.getBytes())));
	}

	/**
	 * Sends one message body to a known call and returns 0 once it is pushed. The SDK's return
	 * value is not checked here; the outcome arrives later as message 134 or 135. An unknown call,
	 * or any exception, removes the pending entry and returns -1.
	 */
	public int sendMessage(String to, String contributionId,
			String contentType, String ContentTransferEncoding, String body) {
		try{
		int ret = -1;
		BjNxPttMsgInSendMessage.Builder builder = BjNxPttMsgInSendMessage
				.newBuilder();
		logger.v("sendMessage to: " + to);
		PttCallEntity callEntity = getCall(to);
		if (callEntity == null) {
			logger.v("sendMessage to: %s not exist", to);
			deleteSendMessage(contributionId);
			return -1;
		}
		// The address depends on the call type. Chat and prearranged groups wrap the call id with
		// a session parameter, so a chat group with id g1 becomes <g1;session=chat>. Ad hoc and
		// one-to-one calls go to a fixed message-server URI. Any other type falls back to the chat
		// form.
		switch (callEntity.getCallType()) {
		case PttConstant.CALL_CHAT:
			builder.setTo(ByteString.copyFromUtf8(String.format("<%s;session=chat>", to)));
			break;
		case PttConstant.CALL_PREARRANGED:
			builder.setTo(ByteString.copyFromUtf8(String.format("<%s;session=prearranged>", to)));
			break;
		case PttConstant.CALL_ADHOC:
		case PttConstant.CALL_1_1:
			builder.setTo(ByteString.copyFromUtf8("sip:msgas@msg.example"));
			break;
		default:
			builder.setTo(ByteString.copyFromUtf8(String.format("<%s;session=chat>", to)));
			break;
		}
		
		// The conversation id is always the call id, which is how processRecvMessage and the
		// offline fetch tie incoming messages back to a call.
		builder.setContributionId(ByteString.copyFromUtf8(contributionId));
		builder.setConversationId(ByteString.copyFromUtf8(to));
		BjNxPttBody.Builder builder1 = BjNxPttBody.newBuilder();
		builder1.setContentType(ByteString.copyFromUtf8(contentType));
		builder1.setBody(ByteString.copyFromUtf8(body));
		BjNxPttHeader.Builder builder2 = BjNxPttHeader.newBuilder();
		builder2.setName(ByteString
				.copyFromUtf8("Content-Transfer-Encoding"));
		builder2.setValue(ByteString.copyFromUtf8(ContentTransferEncoding));
		builder1.addHeaders(builder2);

		builder.addBodys(builder1);

		BjNxPttMsgInSendMessage msg = builder.build();
		AppXSdkJni.instance()
				.pushMsg(getServiceType(), 20, msg.toByteArray())
				.getReturnValue();
		ret = 0;
		return ret;
		}
			catch(Exception e){
				logger.e(e.getMessage()); 
				deleteSendMessage(contributionId);
				return -1; 
			}
	}

	/**
	 * The payload is ignored; the PttEvent handler marks initialisation as failed.
	 */
	private int processSysErrMsg(ByteString msgData) {
		logger.v("processSysErrMsg");
		triggerEvent(PttEvent.PTT_SYS_ERROR);
		return 0;
	}

	/**
	 * A parse failure counts as an initialisation failure, the same as a non-success return code.
	 */
	private int processInitMsg(ByteString msgData) {
		BjNxPttMsgOutReturn msg;
		try {
			msg = BjNxPttMsgOutReturn.parseFrom(msgData);
			logger.v("processInitMsg returnCode: "
					+ msg.getReturnCode().getNumber());
			if (msg.getReturnCode() == BjNxPttReturnCode.BJNXPTT_RETURNCODE_SUCCESS) {
				triggerEvent(PttEvent.PTT_INIT_SUCCESS);
			} else {
				triggerEvent(PttEvent.PTT_INIT_FAILURE);
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
			triggerEvent(PttEvent.PTT_INIT_FAILURE);
		}
		return 0;
	}

	private int processShutdownMsg(ByteString msgData) {
		logger.v("processShutdownMsg");
		triggerEvent(PttEvent.PTT_SHUTDOWN);
		return 0;
	}

	/**
	 * Success, timeout and a not-acceptable code each raise their own event, and the last one
	 * raises the system turn-off event. Every other code, and a parse failure, counts as a
	 * registration failure.
	 */
	private int processRegistryMsg(ByteString msgData) {
		BjNxPttMsgOutReturn msg;
		try {
			msg = BjNxPttMsgOutReturn.parseFrom(msgData);
			logger.v("processRegistryMsg returnCode: "
					+ msg.getReturnCode().getNumber());
			if (BjNxPttReturnCode.BJNXPTT_RETURNCODE_SUCCESS == msg
					.getReturnCode()) {
				triggerEvent(PttEvent.PTT_REGIST_SUCCESS);
			} else if (msg.getReturnCode() == BjNxPttReturnCode.BJNXPTT_RETURNCODE_TIMEOUT) {
				triggerEvent(PttEvent.PTT_REGIST_TIMEOUT);
			}else if (msg.getReturnCode() == BjNxPttReturnCode.BJNXPTT_RETURNCODE_NOTACCEPTABLE) {
				triggerEvent(SystemEvent.PTT_TURNOFF);
			}else {
				triggerEvent(PttEvent.PTT_REGIST_FAILURE);
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
			triggerEvent(PttEvent.PTT_REGIST_FAILURE);
		}
		return 0;
	}

	private int processUnRegistryMsg(ByteString msgData) {
		logger.v("processUnRegistryMsg");
		triggerEvent(PttEvent.PTT_UNREGIST_FINISH);
		return 0;
	}

	/**
	 * Any refresh message is reported as a heartbeat failure, which the PttEvent handler turns
	 * into not registered.
	 */
	private int processRegistryRefreshMsg(ByteString msgData) {
		logger.v("processRegistryRefreshMsg");
		triggerEvent(PttEvent.PTT_REGIST_HEARTBEAT_FAILURE);
		return 0;
	}

	/**
	 * A status numbered 1 is reported as open and any other as closed. On a request timeout with
	 * status 1 the open is reported and the open request is pushed again. Any other failing code
	 * reports closed. A parse error raises nothing.
	 */
	private int processPocSettingsMsg(ByteString msgData) {
		BjNxPttMsgOutPocSettings msg;
		try {
			msg = BjNxPttMsgOutPocSettings.parseFrom(msgData);
			logger.v("processPocSettingsMsg returnCode: "
					+ msg.getReturn().getReturnCode().getNumber());
			if (BjNxPttReturnCode.BJNXPTT_RETURNCODE_SUCCESS == msg
					.getReturn().getReturnCode()) {
				if (1 == msg
						.getStatus().getNumber()) {
					triggerEvent(PttEvent.PTT_POCSETTING_OPEN);
				} else {
					triggerEvent(PttEvent.PTT_POCSETTING_CLOSE);
				}
			}else if (AppXSdkAccess.BjNxPttReturnCode.BJNXPTT_RETURNCODE_REQUESTTIMEOUT == msg
					.getReturn().getReturnCode()) {
				if (1 == msg
						.getStatus().getNumber()) {
					triggerEvent(PttEvent.PTT_POCSETTING_OPEN);
					pocSettings(PttConstant.POCSETTINGS_OPEN);
				} else {
					triggerEvent(PttEvent.PTT_POCSETTING_CLOSE);
				}
			}else {
				triggerEvent(PttEvent.PTT_POCSETTING_CLOSE);
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Success with an online status raises online; any other status or any failing code raises
	 * offline.
	 */
	private int processPresenceMsg(ByteString msgData) {
		BjNxPttMsgOutPresence msg;
		try {
			msg = BjNxPttMsgOutPresence.parseFrom(msgData);
			logger.v("processPresenceMsg returnCode: "
					+ msg.getReturn().getReturnCode().getNumber());
			if (BjNxPttReturnCode.BJNXPTT_RETURNCODE_SUCCESS == msg
					.getReturn().getReturnCode()) {
				if (AppXSdkAccess.BjNxPttPresence.BJNXPTT_PRESENCE_ONLINE == msg
						.getStatus()) {
					triggerEvent(PttEvent.PTT_PRESENCE_ONLINE);
				} else {
					triggerEvent(PttEvent.PTT_PRESENCE_OFFLINE);
				}
			}else {
				triggerEvent(PttEvent.PTT_PRESENCE_OFFLINE);
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * The subscription result only drives the presence-subscription status; the reply's session id
	 * is logged but not compared.
	 */
	private int processSubPresenceMsg(ByteString msgData) {
		BjNxPttMsgOutReturn msg;
		try {
			msg = BjNxPttMsgOutReturn.parseFrom(msgData);
			logger.v("processSubPresenceMsg returnCode: "
					+ msg.getReturnCode().getNumber() + " sessionId: "
					+ msg.getSessionId());
			if (BjNxPttReturnCode.BJNXPTT_RETURNCODE_SUCCESS == msg
					.getReturnCode()) {
				triggerEvent(PttEvent.PTT_PRESENCE_SUB_SUCCESS);
			} else {
				triggerEvent(PttEvent.PTT_PRESENCE_SUB_FAILURE);
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Confirms or rejects a call's member-status subscription made by subCall. An unknown session
	 * returns -1.
	 */
	private int processSubConfMsg(ByteString msgData) {
		int ret = 0;
		BjNxPttMsgOutReturn msg;
		try {
			msg = BjNxPttMsgOutReturn.parseFrom(msgData);
			PttCallEntity callEntity;
			logger.v("processSubConfMsg returnCode: "
					+ msg.getReturnCode().getNumber() + " sessionId: "
					+ msg.getSessionId());
			callEntity = getActiveCall(msg.getSessionId());
			if (null == callEntity) {
				logger.v("processSubConfMsg session " + msg.getSessionId()
						+ " not found");
				ret = -1;
			} else {
				if (BjNxPttReturnCode.BJNXPTT_RETURNCODE_SUCCESS == msg
						.getReturnCode()) {
					callEntity
							.setSubStatus(PttConstant.SUBED);
				} else {
					callEntity.setSubStatus(PttConstant.NOTSUB);
				}
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * A reply carrying the presence subscription's id ends that subscription; any other id is
	 * treated as a call's member subscription.
	 */
	private int processUnSubMsg(ByteString msgData) {
		BjNxPttMsgOutReturn msg;
		try {
			msg = BjNxPttMsgOutReturn.parseFrom(msgData);
			logger.v("processUnSubMsg sessionId: " + msg.getSessionId());
			if (subPresenceId == msg.getSessionId()) {
				triggerEvent(PttEvent.PTT_PRESENCE_UNSUB_FINISH);
			} else {
				PttCallEntity callEntity;
				callEntity = getActiveCall(msg.getSessionId());
				if (null != callEntity) {
					callEntity.setSubStatus(PttConstant.NOTSUB);
				}
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * lockedCallId is set only here, from the SDK's reply, and only for a session that is still
	 * active.
	 */
	private int processLockCallMsg(ByteString msgData) {
		BjNxPttMsgOutReturn msg;
		try {
			msg = BjNxPttMsgOutReturn.parseFrom(msgData);
			logger.v("processLockCallMsg sessionId: " + msg.getSessionId());
			PttCallEntity callEntity = getActiveCall(msg.getSessionId());
			if (callEntity != null) {
				setLockedCallId(callEntity.getCallId());
				triggerEvent(new PttCallEvent(PttCallEvent.Event.CALL_LOCK,
						callEntity));
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return 0;
	}

	private int processUnLockCallMsg(ByteString msgData) {
		BjNxPttMsgOutReturn msg;
		try {
			msg = BjNxPttMsgOutReturn.parseFrom(msgData);
			logger.v("processUnLockCallMsg sessionId: " + msg.getSessionId());
			PttCallEntity callEntity = getActiveCall(msg.getSessionId());
			if (callEntity != null) {
				cleanLockCallId(callEntity.getCallId());
				triggerEvent(new PttCallEvent(PttCallEvent.Event.CALL_UNLOCK,
						callEntity));
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Passes the ring on as CALL_RING for an active call; nothing else changes.
	 */
	private int processCallRingMsg(ByteString msgData) {
		BjNxPttMsgOutReturn msg;
		try {
			msg = BjNxPttMsgOutReturn.parseFrom(msgData);
			logger.v("processCallRingMsg sessionId: " + msg.getSessionId());
			PttCallEntity callEntity = getActiveCall(msg.getSessionId());
			if (callEntity != null) {
				triggerEvent(new PttCallEvent(PttCallEvent.Event.CALL_RING,
						callEntity));
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Establishes an active call. The tone plays, the call is marked established with its
	 * priority, the local member is marked in call, member status is subscribed, the talk button
	 * is re-pointed (the call can now be a fallback), and in-call members are recounted before
	 * CALL_ESTABLISH.
	 */
	private int processCallEstablishMsg(ByteString msgData) {
		BjNxPttMsgOutCallEstablish msg;
		try {
			msg = BjNxPttMsgOutCallEstablish.parseFrom(msgData);
			logger.v("processCallEstablishMsg sessionId: "
					+ msg.getReturn().getSessionId() + " priority: "
					+ msg.getSessionPriority());
			PttCallEntity callEntity = getActiveCall(msg.getReturn().getSessionId());
			if (callEntity != null) {
				startTonePlayer(AppXAudioManager.TONE_CALL_ESTABLISH);
				callEntity.setStatus(PttConstant.ESTABLISH);
				callEntity.setIsPriority(msg.getSessionPriority());
				PttCallMemberEntity callMemberEntity = getActiveCallMember(
						callEntity.getCallId(), getUserId());
				if (callMemberEntity != null) {
					callMemberEntity
							.setStatus(PttConstant.MEMBER_INCALL);
				}
				subCall(callEntity.getSessionId());
				resetBurstAttachCallId();
				callEntity.setInCallMemberCount(getActiveCallInCallCount(callEntity.getCallId()));
				triggerEvent(new PttCallEvent(PttCallEvent.Event.CALL_ESTABLISH,
						callEntity));
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Ends an active call on the SDK's report. Unauthorized and forbidden codes also trigger
	 * re-registration. The close tone plays only for a call that was established. The floor goes
	 * idle, the lock is cleared, the call leaves the active maps, the talk button is re-pointed
	 * and CALL_CLOSED is raised.
	 */
	private int processCallClosedMsg(ByteString msgData) {
		int ret = 0;
		BjNxPttMsgOutReturn msg;
		try {
			msg = BjNxPttMsgOutReturn.parseFrom(msgData);
			logger.v("processCallClosedMsg returnCode: "
					+ msg.getReturnCode().getNumber() + " sessionId: "
					+ msg.getSessionId());
			PttCallEntity callEntity = getActiveCall(msg.getSessionId());
			if (null == callEntity) {
				logger.w("processCallClosedMsg session not exist");
				ret = -1;
			} else {
				if(msg.getReturnCode() == AppXSdkAccess.BjNxPttReturnCode.BJNXPTT_RETURNCODE_UNAUTHORIZED
					|| msg.getReturnCode() == AppXSdkAccess.BjNxPttReturnCode.BJNXPTT_RETURNCODE_FORBIDDEN	){
					logger.v("processCallClosedMsg unauthorized");
					triggerEvent(PttEvent.PTT_UNAUTHORIZED);
				}
				if (callEntity.getStatus() == PttConstant.ESTABLISH) {
					startTonePlayer(AppXAudioManager.TONE_CALL_CLOSE);
				}
				pttBurstManager.idle(msg.getSessionId());
				cleanLockCallId(callEntity.getCallId());
				deleteActiveCall(callEntity.getCallId());
				resetBurstAttachCallId();
				triggerEvent(new PttCallEvent(PttCallEvent.Event.CALL_CLOSED,
						callEntity));
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Builds the active call for an incoming invite and raises CALL_INCOMING. The user's answer
	 * then comes back through the PttCallEvent handler as acceptCall or rejectCall.
	 */
	private int processIncomingInviteMsg(ByteString msgData) {
		BjNxPttMsgOutIncomingInvite msg;
		try {
			msg = BjNxPttMsgOutIncomingInvite.parseFrom(msgData);
			int sessionId = msg.getReturn().getSessionId();
			String fromId = msg.getFrom().toStringUtf8();
			int callType = msg.getCallType().getNumber();
			String callId = msg.getCallId().toStringUtf8();
			logger.v("processIncomingInviteMsg sessionId: %d from: %s callType: %d callId: %s",
					sessionId, fromId, callType, callId);
			// The caller's URI is replaced by a display name: the contact's name when known,
			// otherwise the phone part of the URI.
			PttContactEntity fromContact = XdmManager.instance().getContact(fromId);
			if (fromContact == null) {
				fromId = CommonUtil.ExtractPhone(fromId);
			} else {
				fromId = fromContact.getContactName();
			}
			// A call id that names a known group reuses a clone of that group and its members.
			// Anything else gets a new entity with directory 1, status 3 and exactly two members,
			// the caller and the local user.
			PttCallEntity callEntity = cloneGroupCall(callId);
			if (callEntity == null) {
				callEntity = new PttCallEntity();
				if(callType == 3){/**1对1*/
					callEntity.setCallName(fromId);
				}else if(callType == 2){/**一对多*/
					callEntity.setCallName("多人临时对讲");
				}else {	callEntity.setCallName("未知群组"); }
				callEntity.setPinyinName(PinYin.getPinYin(callEntity.getCallName()));
				callEntity.setCallId(callId);
				callEntity.setCallType(callType);
				callEntity.setFrom(fromId);
				callEntity.setDirectory(1);
				callEntity.setStatus(3);
				callEntity.setCreated(DateUtil.getTime());
				// An incoming call clears the group's keep-connect flag in both branches.
				updateGroupCallKeepConnect(callEntity.getCallId(), false);
				callEntity.setSessionId(sessionId);
				callEntity.setMemberCount(2);
				callEntity.setInCallMemberCount(2);
				addActiveCall(callEntity);
				/**对方*/
				PttContactEntity contactEntity = XdmManager.instance()
						.getContact(fromId);
				// With no matching contact, the raw URI from the invite becomes the member id and
				// the display name its name.
				if (contactEntity == null) {
					contactEntity = new PttContactEntity();
					contactEntity
							.setContactId(msg.getFrom().toStringUtf8());
					contactEntity.setContactName(fromId);
				}
				PttCallMemberEntity callMemberEntity = new PttCallMemberEntity(null);
				callMemberEntity.setCallId(callEntity.getCallId());
				callMemberEntity
						.setMemberId(contactEntity.getContactId());
				callMemberEntity.setMemberName(contactEntity
						.getContactName());
				callMemberEntity.setPinyinName(PinYin
						.getPinYin(callMemberEntity.getMemberName()));
				callMemberEntity.setStatus(PttConstant.MEMBER_INCALL);
				addActiveCallMember(callMemberEntity);
				/**自己*/
				contactEntity = XdmManager.instance().getContact(getAccount());
				// The local user falls back to its SIP URI and account when it is not in the
				// contact directory.
				if (contactEntity == null) {
					contactEntity = new PttContactEntity();
					contactEntity.setContactId(getUserId());
					contactEntity.setContactName(getAccount());
				}
				callMemberEntity = new PttCallMemberEntity(null);
				callMemberEntity.setCallId(callEntity.getCallId());
				callMemberEntity.setMemberId(contactEntity.getContactId());
				callMemberEntity.setMemberName(contactEntity.getContactName());
				callMemberEntity.setPinyinName(PinYin.getPinYin(callMemberEntity.getMemberName()));
				callMemberEntity.setStatus(PttConstant.MEMBER_INCALL);
				addActiveCallMember(callMemberEntity);
			} else {
				// Reusing a group: the clone is marked calling with an idle floor, and the caller
				// and the local user are then added or updated as in-call members.
				callEntity.setFrom(fromId);
				callEntity.setDirectory(0);
				callEntity.setStatus(PttConstant.CALLING);
				callEntity.setCreated(DateUtil.getTime());
				updateGroupCallKeepConnect(callEntity.getCallId(), false);
				callEntity.setSessionId(sessionId);
				callEntity.setInCallMemberCount(2);
				callEntity.setBurstStatus(PttConstant.IDLE);
				addActiveCall(callEntity);
				addActiveCallMember(callEntity.getCallId(),
						cloneGroupCallMemberMap(callEntity.getCallId()));

				PttCallMemberEntity callMemberEntity = getActiveCallMember(
						callEntity.getCallId(), fromId);
				if (callMemberEntity == null) {
					PttContactEntity contactEntity = XdmManager.instance()
							.getContact(fromId);
					if (contactEntity == null) {
						contactEntity = new PttContactEntity();
						contactEntity
								.setContactId(msg.getFrom().toStringUtf8());
						contactEntity.setContactName(fromId);
					}
					callMemberEntity = new PttCallMemberEntity(null);
					callMemberEntity.setCallId(callEntity.getCallId());
					callMemberEntity
							.setMemberId(contactEntity.getContactId());
					callMemberEntity.setMemberName(contactEntity
							.getContactName());
					callMemberEntity.setPinyinName(PinYin
							.getPinYin(callMemberEntity.getMemberName()));
					callMemberEntity
							.setStatus(PttConstant.MEMBER_INCALL);
					addActiveCallMember(callMemberEntity);
				} else {
					callMemberEntity.setStatus(PttConstant.MEMBER_INCALL);
				}

				callMemberEntity = getActiveCallMember(callEntity.getCallId(),
						getUserId());
				if (callMemberEntity == null) {
					PttContactEntity contactEntity = XdmManager.instance()
							.getContact(getAccount());
					if (contactEntity == null) {
						contactEntity = new PttContactEntity();
						contactEntity.setContactId(getUserId());
						contactEntity.setContactName(getAccount());
					}
					callMemberEntity = new PttCallMemberEntity(null);
					callMemberEntity.setCallId(callEntity.getCallId());
					callMemberEntity
							.setMemberId(contactEntity.getContactId());
					callMemberEntity.setMemberName(contactEntity
							.getContactName());
					callMemberEntity.setPinyinName(PinYin
							.getPinYin(callMemberEntity.getMemberName()));
					callMemberEntity
							.setStatus(PttConstant.MEMBER_INCALL);
					addActiveCallMember(callMemberEntity);
				} else {
					callMemberEntity.setStatus(PttConstant.MEMBER_INCALL);
				}
			}
			// The in-call count is taken from the member map after both members have been marked,
			// rather than from the fixed values set above.
			callEntity.setInCallMemberCount(getActiveCallInCallCount(callEntity.getCallId()));
			triggerEvent(new PttCallEvent(PttCallEvent.Event.CALL_INCOMING, callEntity));
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Remote cancel ends the call like processCallClosedMsg, except that the close tone always
	 * plays, no re-registration is attempted, and CALL_REMOTE_CANCLE is raised.
	 */
	private int processCallRemoteCancleMsg(ByteString msgData) {
		int ret = 0;
		BjNxPttMsgOutReturn msg;
		try {
			msg = BjNxPttMsgOutReturn.parseFrom(msgData);
			logger.v("processCallRemoteCancleMsg returnCode: "
					+ msg.getReturnCode().getNumber() + " sessionId: "
					+ msg.getSessionId());
			PttCallEntity callEntity = getActiveCall(msg.getSessionId());
			if (null == callEntity) {
				logger.w("processCallRemoteCancleMsg session not exist");
				ret = -1;
			} else {
				startTonePlayer(AppXAudioManager.TONE_CALL_CLOSE);
				pttBurstManager.idle(msg.getSessionId());
				cleanLockCallId(callEntity.getCallId());
				deleteActiveCall(callEntity.getCallId());
				resetBurstAttachCallId();
				triggerEvent(new PttCallEvent(
						PttCallEvent.Event.CALL_REMOTE_CANCLE, callEntity));
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Updates the online state of contacts in place and raises PTT_PRESENCE_STATUS once after the
	 * whole list, even when nothing matched. Reported members that are not contacts are skipped.
	 */
	private int processPresenceStatusMsg(ByteString msgData) {
		BjNxPttMsgOutPresenceStatus msg;
		try {
			msg = BjNxPttMsgOutPresenceStatus.parseFrom(msgData);
			logger.v("processPresenceStatusMsg sessionId: "
					+ msg.getReturn().getSessionId());
			List<BjNxPttPresenceMemberInfo> presenceMemberList = msg
					.getMemberLstList();
			for (BjNxPttPresenceMemberInfo presenceMemberInfo : presenceMemberList) {
				String memberId = presenceMemberInfo.getMemberId()
						.toStringUtf8();
				PttContactEntity contactEntity = XdmManager.instance()
						.getContact(memberId);
				if (contactEntity == null) {
					continue;
				}
				// Only a contact whose stored id equals the reported id exactly changes; one found
				// under a different id form is left as it is.
				if (contactEntity.getContactId().equals(memberId)) {
					if (presenceMemberInfo.getMemberStatus() == AppXSdkAccess.BjNxPttMemberStatus.BJNXPTT_MEMBER_ONLINE) {
						contactEntity
								.setContactStatus(PttConstant.CONTACT_ONLINE);
					} else {
						contactEntity
								.setContactStatus(PttConstant.CONTACT_OFFLINE);
					}
					logger.v("MemberId: "
							+ presenceMemberInfo.getMemberId()
									.toStringUtf8());
					logger.v("MemberStatus: "
							+ presenceMemberInfo.getMemberStatus());
				}
			}
			triggerEvent(PttEvent.PTT_PRESENCE_STATUS);
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Merges a member-status report into an active call. Members not yet known are created from
	 * the contact directory, or from the URI and its phone part. Only the reported members travel
	 * in CALL_MEMBER_STATUS, but the in-call count covers the whole member map.
	 */
	private int processCallStatusMsg(ByteString msgData) {
		int ret = 0;
		BjNxPttMsgOutCallStatus msg;
		try {
			msg = BjNxPttMsgOutCallStatus.parseFrom(msgData);
			logger.v("processCallStatusMsg sessionId: "
					+ msg.getReturn().getSessionId());
			PttCallEntity callEntity = getActiveCall(msg.getReturn().getSessionId());
			if (callEntity == null) {
				logger.w("processCallStatusMsg session not exist");
				ret = -1;
			} else {
				List<BjNxPttCallMemberInfo> pttMemberList = msg
						.getMemberLstList();
				List<PttCallMemberEntity> callMemberEntityList = new ArrayList<PttCallMemberEntity>();
				for (BjNxPttCallMemberInfo pttMemberInfo : pttMemberList) {
					String memberId = pttMemberInfo.getMemberId()
							.toStringUtf8();
					PttCallMemberEntity callMemberEntity = getActiveCallMember(
							callEntity.getCallId(), memberId);
					if (callMemberEntity == null) {
						PttContactEntity contactEntity = XdmManager
								.instance().getContact(memberId);
						if (contactEntity == null) {
							contactEntity = new PttContactEntity();
							contactEntity.setContactId(memberId);
							contactEntity.setContactName(CommonUtil.ExtractPhone(memberId));
						}
						callMemberEntity = new PttCallMemberEntity(null);
						callMemberEntity
								.setCallId(callEntity.getCallId());
						callMemberEntity.setMemberId(contactEntity
								.getContactId());
						callMemberEntity.setMemberName(contactEntity
								.getContactName());
						callMemberEntity.setPinyinName(PinYin
								.getPinYin(callMemberEntity.getMemberName()));
						addActiveCallMember(callMemberEntity);
					}
					// Any status other than in-call, whatever it is, is stored as out of the call.
					if (BjNxPttCallMemberStatus.BJNXPTT_CALL_MEMBER_INCALL == pttMemberInfo
							.getMemberStatus()) {
						callMemberEntity
								.setStatus(PttConstant.MEMBER_INCALL);
					} else {
						callMemberEntity
								.setStatus(PttConstant.MEMBER_OUTCALL);
					}
					callMemberEntityList.add(callMemberEntity);
				}
				callEntity.setInCallMemberCount(getActiveCallInCallCount(callEntity.getCallId()));
				triggerEvent(new PttCallEvent(
						PttCallEvent.Event.CALL_MEMBER_STATUS, callEntity,
						callMemberEntityList));
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return ret;
	}

	private int processBurstGrantMsg(ByteString msgData) {
		int ret = -1;
		BjNxPttMsgOutTalkGrant msg;
		try {
			msg = BjNxPttMsgOutTalkGrant.parseFrom(msgData);
			logger.v("processBurstGrantMsg sessionId: "
					+ msg.getReturn().getSessionId());
			PttCallEntity callEntity = getActiveCall(msg.getReturn().getSessionId());
			if (callEntity == null) {
				logger.w("processBurstGrantMsg session not exist");
				return ret;
			} else {
				// A grant that arrives after the button was released is dropped with -1, and the
				// floor is not used.
				if (!isBurstClick()) {
					logger.v("processBurstGrantMsg burst button has release");
					return ret;
				}
				// The talk time from the reply is stored as the call's lastTime.
				callEntity.setBurstCreate(DateUtil.getTime());
				callEntity.setBurstStatus(PttConstant.TALKING);
				callEntity.setLastTime(msg.getTalkTime());
				// Opens a voice buffer with the account as sender, which marks the saved burst as
				// sent by the local user.
				createCommunication(callEntity.getCallId(),
						0, getAccount(), "");
				BtHandMicManager.burstTalk("您正在讲话");
				pttBurstManager.grant(msg.getReturn().getSessionId());
				triggerEvent(new PttCallEvent(
						PttCallEvent.Event.CALL_BURST_GRANT, callEntity));
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return 0;
	}

	private int processBurstDenyMsg(ByteString msgData) {
		int ret = -1;
		BjNxPttMsgOutReturn msg;
		try {
			msg = BjNxPttMsgOutReturn.parseFrom(msgData);
			logger.v("processBurstDenyMsg sessionId: " + msg.getSessionId());
			PttCallEntity callEntity = getActiveCall(msg.getSessionId());
			if (callEntity == null) {
				logger.w("processBurstGrantMsg session not exist");
				return ret;
			} else {
				// A deny that arrives after the button was released is dropped with -1.
				if (!isBurstClick()) {
					logger.v("processBurstDenyMsg burst button has release");
					return ret;
				}
				callEntity.setBurstReason(msg.getReturnCode().getNumber());
				// Only the BURST_ONLY_ONE reason stops the burst, marks the local user as the only
				// member in call and raises CALL_BURST_DENY. Any other reason is recorded on the
				// call and nothing else happens.
				if (callEntity.getBurstReason() == PttConstant.BURST_ONLY_ONE) {
					pttBurstManager.deny(msg.getSessionId());
					HashMap<String, PttCallMemberEntity> memberMap = activeCallMemberMap
							.get(callEntity.getCallId());
					if (memberMap != null) {
						for (Map.Entry<String, PttCallMemberEntity> entry : memberMap
								.entrySet()) {
							PttCallMemberEntity memberEntity = entry.getValue();
							if (memberEntity.getMemberId()
									.equals(PttManager.this.getUserId())) {
								memberEntity
										.setStatus(PttConstant.MEMBER_INCALL);
							} else {
								memberEntity
										.setStatus(PttConstant.MEMBER_OUTCALL);
							}
						}
						callEntity.setInCallMemberCount(getActiveCallInCallCount(callEntity.getCallId()));
					}
					triggerEvent(new PttCallEvent(
							PttCallEvent.Event.CALL_BURST_DENY, callEntity));
				}
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Another member holds the floor. This reply is not checked against the button flag. The
	 * speaker's id is stored and resolved to a name (contact name or phone part), and a voice
	 * buffer is opened under that id so the burst is saved as received.
	 */
	private int processBurstTakenMsg(ByteString msgData) {
		int ret = 0;
		BjNxPttMsgOutTalkTaken msg;
		try {
			msg = BjNxPttMsgOutTalkTaken.parseFrom(msgData);
			logger.v("processBurstTakenMsg sessionId: " + msg.getReturn().getSessionId());
			PttCallEntity callEntity = getActiveCall(msg.getReturn().getSessionId());
			if (callEntity == null) {
				logger.w("processBurstGrantMsg session not exist");
				ret = -1;
			} else {
				callEntity.setBurstCreate(DateUtil.getTime());
				callEntity.setBurstStatus(PttConstant.LISTENING);
				callEntity.setBurstId(msg.getTalkId().toStringUtf8());
				PttContactEntity contactEntity = XdmManager.instance()
						.getContact(callEntity.getBurstId());
				if (contactEntity == null) {
					callEntity.setBurstName(CommonUtil
							.ExtractPhone(callEntity.getBurstId()));
				} else {
					callEntity.setBurstName(contactEntity.getContactName());
				}
				createCommunication(callEntity.getCallId(),
						0, msg.getTalkId()
								.toStringUtf8(), "");
				BtHandMicManager.burstListen(callEntity.getBurstName());
				pttBurstManager.taken(msg.getReturn().getSessionId());
				triggerEvent(new PttCallEvent(
						PttCallEvent.Event.CALL_BURST_TAKEN, callEntity));
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return ret;
	}

	private int processBurstRevokeMsg(ByteString msgData) {
		int ret = -1;
		BjNxPttMsgOutReturn msg;
		try {
			msg = BjNxPttMsgOutReturn.parseFrom(msgData);
			logger.v("processBurstRevokeMsg sessionId: " + msg.getSessionId());
			PttCallEntity callEntity = getActiveCall(msg.getSessionId());
			if (callEntity == null) {
				logger.w("processBurstRevokeMsg session not exist");
				return ret;
			} else {
				// Only applies while the local user is holding the button; a revoke that arrives
				// later is dropped with -1.
				if (!isBurstClick()) {
					logger.v("processBurstRevokeMsg burst button has release");
					return ret;
				}
				callEntity.setBurstStatus(PttConstant.IDLE);
				// The local burst collected so far is saved as a voice message before the burst
				// manager is told the floor is gone.
				saveCommunication(callEntity.getCallId());
				pttBurstManager.revoke(msg.getSessionId());
				callEntity.setBurstReason(msg.getReturnCode().getNumber());			
				triggerEvent(new PttCallEvent(
						PttCallEvent.Event.CALL_BURST_REVOKE, callEntity));
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return 0;
	}

	private int processBurstIdleMsg(ByteString msgData) {
		int ret = 0;
		BjNxPttMsgOutReturn msg;
		try {
			msg = BjNxPttMsgOutReturn.parseFrom(msgData);
			logger.v("processBurstIdleMsg sessionId: " + msg.getSessionId());
			PttCallEntity callEntity = getActiveCall(msg.getSessionId());
			if (callEntity == null) {
				logger.w("processBurstGrantMsg session not exist");
				ret = -1;
			} else {
				// The floor is free again. The finished burst is saved as a message before the
				// burst manager goes idle.
				callEntity.setBurstStatus(PttConstant.IDLE);
				saveCommunication(callEntity.getCallId());
				pttBurstManager.idle(msg.getSessionId());
				triggerEvent(new PttCallEvent(
						PttCallEvent.Event.CALL_BURST_IDLE, callEntity));
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Passes the queue priority and position to the UI on the event; call state is not changed.
	 */
	private int processBurstQueueResponseMsg(ByteString msgData) {
		int ret = 0;
		BjNxPttMsgOutTalkQueueResponse msg;
		try {
			msg = BjNxPttMsgOutTalkQueueResponse.parseFrom(msgData);
			logger.v("processBurstQueueResponseMsg sessionId: " + msg.getReturn().getSessionId());
			PttCallEntity callEntity = getActiveCall(msg.getReturn().getSessionId());
			if (callEntity == null) {
				logger.w("processBurstQueueResponseMsg session not exist");
				ret = -1;
			} else {
				PttCallEvent callEvent = new PttCallEvent(PttCallEvent.Event.CALL_BURST_QUEUE_RESPONSE,
						callEntity);	
				callEvent.setQueueResponse(msg.getPriority(),msg.getQueuePosition());
				triggerEvent(callEvent);
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return ret;
	}

	private int processAmrFrameMsg(ByteString msgData) {
		BjNxPttMsgOutAmrFrame msg;
		try {
			msg = BjNxPttMsgOutAmrFrame.parseFrom(msgData);
			logger.v("processAmrFrameMsg sessionId: " + msg.getReturn().getSessionId());
			PttCallEntity callEntity = getActiveCall(msg.getReturn().getSessionId());
			// A frame that arrives while the call is not listening switches it to listening and
			// opens a buffer under the last stored speaker id, so audio that comes without a
			// preceding taken message is still collected.
			if (callEntity != null && PttConstant.LISTENING != callEntity.getBurstStatus()) {
				callEntity.setBurstCreate(DateUtil.getTime());
				callEntity.setBurstStatus(PttConstant.LISTENING);
				createCommunication(callEntity.getCallId(),
						0,
						callEntity.getBurstId(), "");
			}
			if (callEntity != null) {
				addCommunicationPttData(callEntity.getCallId(), msg.getFrame()
						.toByteArray(), msg.getFrameCount());
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Hands the payload and its length to the burst manager as PCM for the session; no call lookup
	 * is made.
	 */
	private int processRtpPacketMsg(ByteString msgData) {
		BjNxPttMsgOutRtpPacket msg;
		try {
			msg = BjNxPttMsgOutRtpPacket.parseFrom(msgData);
			logger.v("processRtpPacketMsg sessionId: " + msg.getReturn().getSessionId());
			byte[] pcmByte = msg.getPayload().toByteArray();
			pttBurstManager.writePcm(msg.getReturn().getSessionId(), pcmByte,
					msg.getPayloadLen());
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Ends a pending send as failed. The pending entry is removed before the call is looked up, so
	 * it is gone even when the call no longer exists. The failed status is not written to the
	 * database here; the row already holds it from when the message was created.
	 */
	private int processSendMessageFailure(ByteString msgData) {
		int ret = -1;
		BjNxPttMsgOutSendMessage msg;
		try {
			msg = BjNxPttMsgOutSendMessage.parseFrom(msgData);
			logger.v("processSendMessageFailure ContributionId: " + msg.getContributionId());
			PttMessageEntity messageEntity = getSendMessage(msg.getContributionId().toStringUtf8());
			if (messageEntity == null) {
				logger.v("processSendMessageFailure ContributionId: %s not found", msg.getContributionId());
				return ret;
			} else {
				deleteSendMessage(msg.getContributionId().toStringUtf8());
				PttCallEntity callEntity = getCall(messageEntity.getCallId());
				if (callEntity == null) {
					logger.v("processSendMessageFailure ContributionId: %s call not exist", msg.getContributionId());
					return ret;
				} else {
					messageEntity.setStatus(PttConstant.MSG_SYNC_FAIL);
					PttCallEvent event = new PttCallEvent(PttCallEvent.Event.CALL_SEND_MESSAGE_RSP,
							callEntity, messageEntity);
					triggerEvent(event);
				}
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Ends a pending send as successful, writes the new status and raises CALL_SEND_MESSAGE_RSP.
	 * When the call is the one the talk button is attached to, the burst manager is also told a
	 * message arrived.
	 */
	private int processSendMessageSuccess(ByteString msgData) {
		int ret = -1;
		BjNxPttMsgOutSendMessage msg;
		try {
			msg = BjNxPttMsgOutSendMessage.parseFrom(msgData);
			logger.v("processSendMessageSuccess ContributionId: "
					+ msg.getContributionId());
			PttMessageEntity messageEntity = getSendMessage(msg
					.getContributionId().toStringUtf8());
			if (messageEntity == null) {
				logger.v(
						"processSendMessageSuccess ContributionId: %s not found",
						msg.getContributionId());
				return ret;
			} else {
				messageEntity.setStatus(PttConstant.MSG_SYNC_SUCCESS);
				PttDBInterface.instance().insertOrUpdateMessage(messageEntity);
				deleteSendMessage(msg.getContributionId().toStringUtf8());
				PttCallEntity callEntity = getCall(messageEntity.getCallId());
				if (callEntity == null) {
					logger.v(
							"processSendMessageSuccess ContributionId: %s call not exist",
							msg.getContributionId());
					return ret;
				} else {
					PttCallEvent event = new PttCallEvent(
							PttCallEvent.Event.CALL_SEND_MESSAGE_RSP,
							callEntity, messageEntity);
					triggerEvent(event);
					// getBurstAttachSessionId may re-point the talk button here if its call has
					// gone, because the getter revalidates the attachment.
					if (callEntity.getSessionId() == getBurstAttachSessionId()) {
						pttBurstManager.message(callEntity.getSessionId());
					}
				}
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Returns the value of the first header whose name matches exactly (case matters), or null
	 * when there is none.
	 */
	private String getHeader(List<BjNxPttHeader> headerList, String name) {
		String ret = null;
		for (BjNxPttHeader header : headerList) {
			header.getName().toStringUtf8();
			header.getValue().toStringUtf8();
			if (header.getName().toStringUtf8().equals(name)) {
				ret = header.getValue().toStringUtf8();
				return ret;
			}
		}
		return ret;
	}
	
	/**
	 * Fields of a received media message. Each defaults to the empty string, so callers can use
	 * equals or contains on them even when the XML lacked an element or failed to parse.
	 */
	private class MediaMsg{
		
		private String fileType = "";
		private String url = "";
		private String accessId = "";
		private String expires = "";
		private String signature = "";
		private String content = "";
		
		public String getFileType()
		{
			return fileType;
		}
		
		public void setFileType(String fileType)
		{
			this.fileType = fileType;
		}
		
		public String getUrl()
		{
			return url;
		}
		
		public void setUrl(String url)
		{
			this.url = url;
		}
		
		public String getAccessId()
		{
			return accessId;
		}
		
		public void setAccessId(String accessId)
		{
			this.accessId = accessId;
		}
		
		public String getExpires()
		{
			return expires;
		}
		
		public void setExpires(String expires)
		{
			this.expires = expires;
		}
		
		public String getSignature()
		{
			return signature;
		}
		
		public void setSignature(String signature)
		{
			this.signature = signature;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}
		
	}
	
	/**
	 * Reads the first fileType, url and content elements anywhere under the root. A missing
	 * element leaves its default, because item(0) of an empty list is null and null is not an
	 * Element. Any exception keeps the fields read so far.
	 */
	private MediaMsg parseMediaMsg(String msg) {
		MediaMsg mediaMsg = new MediaMsg();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputStream is = new ByteArrayInputStream(msg.getBytes("UTF-8"));
			Document doc = builder.parse(is);
			Element rootElement = doc.getDocumentElement();
			NodeList items  = rootElement.getElementsByTagName("fileType");
			if (items != null) {
				Node node = items.item(0);
				if (node instanceof Element) {
					mediaMsg.setFileType(node.getFirstChild().getNodeValue());
				}
			}
			items  = rootElement.getElementsByTagName("url");
			if (items != null) {
				Node node = items.item(0);
				if (node instanceof Element) {
					String url = node.getFirstChild().getNodeValue();
					// The URL is cut at the question mark, and the name=value pairs after it fill
					// AccessId, Expires and Signature; for example u?AccessId=a&Expires=9 gives
					// url u, access id a and expires 9. A pair without exactly one = is skipped.
					String[] split = url.split("[?]");
					if (split.length > 1) {
						mediaMsg.setUrl(split[0]);
						String contents = split[1];
						String[] params = contents.split("&");

						for (int i = 0; i < params.length; i++) {
							String param = params[i];
							String[] paramDic = param.split("=");
							if (paramDic.length == 2) {
								if (paramDic[0].equals("AccessId")) {
									mediaMsg.setAccessId(paramDic[1]);
								} else if (paramDic[0].equals("Expires")) {
									mediaMsg.setExpires(paramDic[1]);
								} else if (paramDic[0].equals("Signature")) {
									mediaMsg.setSignature(paramDic[1]);
								}
							}
						}

					} else {
						mediaMsg.setUrl(url);
					}
				}
			}
			items  = rootElement.getElementsByTagName("content");
			if (items != null) {
				Node node = items.item(0);
				if (node instanceof Element) {
					mediaMsg.setContent(node.getFirstChild().getNodeValue());
				}
			}
		}catch(Exception e) {
			logger.w(e.getMessage());
		}
		return mediaMsg;
	}
	
	/**
	 * Returns the text of the first action element, or the empty string when it is missing or the
	 * XML fails to parse.
	 */
	private String parseUserControl(String msg) {
		String ret = "";
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputStream is = new ByteArrayInputStream(msg.getBytes("UTF-8"));
			Document doc = builder.parse(is);
			Element rootElement = doc.getDocumentElement();
			NodeList items  = rootElement.getElementsByTagName("action");
			if (items != null) {
				Node node = items.item(0);
				if (node instanceof Element) {
					ret = node.getFirstChild().getNodeValue();
				}
			}	 
		}
		catch(Exception e) {
			logger.w(e.getMessage());
		}
		return ret;
	}
	
	/**
	 * Result of parseGroupControl. memberList stays null when the XML has no Members element.
	 */
	public class GroupControl{
		public String datetime;
		public String action;
		public String groupUri;
		public String groupDir;
		public String groupName;
		public List<GroupMember> memberList;
	}
	
	public class GroupMember{
		public String userUri;
		public String userName;
		public int actionType;	
	}
	
	/**
	 * Reads the root's direct children by name; Members holds Member elements whose userUri,
	 * userName and actionType are read. Any exception, including an empty element or a non-numeric
	 * actionType, makes the whole result null.
	 */
	private GroupControl parseGroupControl(String msg) {
		GroupControl groupControl;
		try {
			groupControl = new GroupControl();
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputStream is = new ByteArrayInputStream(msg.getBytes("UTF-8"));
			Document doc = builder.parse(is);
			GroupMember groupMember = null;
			Element rootElement = doc.getDocumentElement();
			NodeList nodeList = rootElement.getChildNodes();
			for(int i = 0; i < nodeList.getLength(); i++)
			{
				Node node=nodeList.item(i);
				if (node.getNodeName().equals("datetime"))
				{
					groupControl.datetime = node.getFirstChild().getNodeValue();
				}
				else if (node.getNodeName().equals("action")){
					groupControl.action = node.getFirstChild().getNodeValue();
				}
				else if (node.getNodeName().equals("groupUri")){
					groupControl.groupUri = node.getFirstChild().getNodeValue();
				}
				else if (node.getNodeName().equals("groupDir")){
					groupControl.groupDir = node.getFirstChild().getNodeValue();
				}
				else if (node.getNodeName().equals("groupName")){
					groupControl.groupName = node.getFirstChild().getNodeValue();
				}
				else if (node.getNodeName().equals("Members")){
					NodeList listMembersNode = node.getChildNodes();
					groupControl.memberList = new ArrayList<GroupMember>();
					for(int j = 0; j < listMembersNode.getLength(); j++)
					{
						Node membersNode = listMembersNode.item(j);
						if (membersNode.getNodeName().equals("Member")){
							groupMember = new GroupMember();
							NodeList listMemberNode = membersNode.getChildNodes();
							for(int k = 0; k < listMemberNode.getLength(); k++)
							{
								Node memberNode = listMemberNode.item(k);
								if (memberNode.getNodeName().equals("userUri")){
									groupMember.userUri = memberNode.getFirstChild().getNodeValue();
								}else if (memberNode.getNodeName().equals("userName")){
									groupMember.userName = memberNode.getFirstChild().getNodeValue();
								}else if (memberNode.getNodeName().equals("actionType")){
									groupMember.actionType = Integer.valueOf(memberNode.getFirstChild().getNodeValue());
								}
							}
							groupControl.memberList.add(groupMember);
						}
					}
				}
			}	 
		}
		catch(Exception e) {
			logger.w(e.getMessage());
			groupControl = null;
		}
		return groupControl;
	}

	/**
	 * Routes a received message by body content type. User-control and group-control bodies are
	 * tested first because their types also contain "xml"; otherwise the generic branch would
	 * treat them as chat messages. Plain or xml content becomes a chat message for a known call,
	 * and an unknown conversation returns -1.
	 */
	private int processRecvMessage(ByteString msgData) {
		BjNxPttMsgOutRecvMessage msg;
		try {
			msg = BjNxPttMsgOutRecvMessage.parseFrom(msgData);
			logger.v("processRecvMessage msg from: " + msg.getFrom());
			String bodyContentType = msg.getBody().getContentType()
					.toStringUtf8();
			if (bodyContentType.contains("user-control+xml")) {
				String action = parseUserControl(msg.getBody().getBody().toStringUtf8());
				// terminated raises the kick-out event and turn off raises the turn-off event; any
				// other action falls through and returns 0.
				if (action.equals("terminated")) {
					triggerEvent(SystemEvent.PTT_KICKOUT);
					return 0;
				}else if (action.equals("turn off")) {
					triggerEvent(SystemEvent.PTT_TURNOFF);
					return 0;
				}
			} else if (bodyContentType.contains("group-control+xml")) {
				GroupControl groupControl = parseGroupControl(msg.getBody().getBody().toStringUtf8());
				// Member and Add resynchronise the directory; Del deletes the group by its URI
				// through XdmManager.
				if (groupControl.action.equals("Member")) {
					XdmManager.instance().syncDirectory();
				}else if (groupControl.action.equals("Add")) {
					XdmManager.instance().syncDirectory();					
				}else if (groupControl.action.equals("Del")) {
					XdmManager.instance().DeleteGroup(groupControl.groupUri);
				}				
			} else if (bodyContentType.contains("plain")
					|| bodyContentType.contains("xml")) {
				String conversationId = msg.getConversationId().toStringUtf8();
				List<BjNxPttHeader> headerList = msg.getBody().getHeadersList();
				// The sender is the phone part of the body's From header, not the message's outer
				// sender.
				String bodyFrom = CommonUtil.ExtractPhone(getHeader(headerList, "From"));
				String bodyContentTransferEncoding = getHeader(headerList,"Content-Transfer-Encoding");
				// Line breaks are removed before Base64 decoding and XML parsing, so a body
				// wrapped over several lines still decodes.
				String bodyData = msg.getBody().getBody().toStringUtf8().replaceAll("\r|\n","");
				PttCallEntity callEntity = getCall(conversationId);
				if (callEntity == null) {
					logger.v("processRecvMessage cannot support 1 to 1 message");
					return -1;
				} else if (bodyContentType.contains("plain")) {
					String bodyMsg;
					// The body is decoded only when the transfer-encoding header says base64; the
					// decoded bytes are read with the platform's default charset.
					if ("base64".equals(bodyContentTransferEncoding)) {
						bodyMsg = new String(Base64.decode(bodyData.getBytes(),Base64.DEFAULT));
					} else {
						bodyMsg = bodyData;
					}
					PttMessageEntity messageEntity = new PttMessageEntity();
					messageEntity.setCallId(conversationId);
					messageEntity.setUrl(null);
					messageEntity.setStatus(PttConstant.MSG_SYNC_SUCCESS);
					messageEntity.setPath(null);
					messageEntity.setContent(bodyMsg);
					messageEntity.setCreated(DateUtil.getTime());
					messageEntity.setMsgType(PttConstant.TEXT);
					messageEntity.setDirectory(PttConstant.RECV);
					messageEntity.setFromId(bodyFrom);
					messageEntity.setDuringTime(0);
					messageEntity.setId(PttDBInterface.instance()
							.insertOrUpdateMessage(messageEntity));
					triggerEvent(new PttCallEvent(
							PttCallEvent.Event.CALL_MESSAGE, callEntity,
							messageEntity));
				} else if (bodyContentType.contains("xml")) {
					MediaMsg mediaMsg = parseMediaMsg(bodyData);
					logger.v("processRecvMessage msg %s", mediaMsg.getFileType());
					// An image/jpg type is reclassified by content. A fixed video text, or a URL
					// containing .mp4 or .3gp, makes it video, and a fixed audio text makes it
					// audio; both are saved as failed and then downloaded. Only a real image is
					// saved as synced without a download.
					if (mediaMsg.getFileType().equals("image/jpg")) {
						PttMessageEntity messageEntity = new PttMessageEntity();
						messageEntity.setCallId(callEntity.getCallId());
						messageEntity.setUrl(mediaMsg.getUrl());
						messageEntity.setStatus(PttConstant.MSG_SYNC_SUCCESS);
						messageEntity.setPath(null);
						messageEntity.setContent(mediaMsg.content);
						messageEntity.setCreated(DateUtil.getTime());
						if(mediaMsg.content.equals("视频") || mediaMsg.url.contains(".mp4") || mediaMsg.url.contains(".3gp")){
							messageEntity.setStatus(PttConstant.MSG_SYNC_FAIL);
							messageEntity.setMsgType(PttConstant.VIDEO);
						}else if(mediaMsg.content.equals("音频")){
							messageEntity.setStatus(PttConstant.MSG_SYNC_FAIL);
							messageEntity.setMsgType(PttConstant.AUDIO);
						}else{
							messageEntity.setStatus(PttConstant.MSG_SYNC_SUCCESS);
							messageEntity.setMsgType(PttConstant.IMAGE);
						}
						messageEntity.setDirectory(PttConstant.RECV);
						messageEntity.setFromId(bodyFrom);
						messageEntity.setDuringTime(0);
						messageEntity.setId(PttDBInterface.instance()
								.insertOrUpdateMessage(messageEntity));
						triggerEvent(new PttCallEvent(
								PttCallEvent.Event.CALL_MESSAGE, callEntity,
								messageEntity));
						if(messageEntity.getMsgType() == PttConstant.VIDEO || messageEntity.getMsgType() == PttConstant.AUDIO){
							downMsg(messageEntity);
						}
					} else if (mediaMsg.getFileType().equals("audio/amr")) {
						PttMessageEntity messageEntity = new PttMessageEntity();
						messageEntity.setCallId(callEntity.getCallId());
						messageEntity.setUrl(mediaMsg.getUrl());
						messageEntity.setStatus(PttConstant.MSG_SYNC_FAIL);
						messageEntity.setPath(null);
						messageEntity.setContent(mediaMsg.content);
						messageEntity.setCreated(DateUtil.getTime());
						messageEntity.setMsgType(PttConstant.AUDIO);
						messageEntity.setDirectory(PttConstant.RECV);
						messageEntity.setFromId(bodyFrom);
						// The duration is taken from a numeric content and is 0 otherwise; for
						// audio with 0 the download thread measures it from the file.
						messageEntity.setDuringTime(CommonUtil.isNumeric(mediaMsg.content) ? Integer
								.valueOf(mediaMsg.content) : 0);
						messageEntity.setId(PttDBInterface.instance()
								.insertOrUpdateMessage(messageEntity));
						triggerEvent(new PttCallEvent(
								PttCallEvent.Event.CALL_MESSAGE, callEntity,
								messageEntity));
						downMsg(messageEntity);
					}else if (mediaMsg.getFileType().contains("video")) {
						// Any file type containing "video" is stored as video and downloaded.
						PttMessageEntity messageEntity = new PttMessageEntity();
						messageEntity.setCallId(callEntity.getCallId());
						messageEntity.setUrl(mediaMsg.getUrl());
						messageEntity.setStatus(PttConstant.MSG_SYNC_FAIL);
						messageEntity.setPath(null);
						messageEntity.setContent(mediaMsg.content);
						messageEntity.setCreated(DateUtil.getTime());
						messageEntity.setMsgType(PttConstant.VIDEO);
						messageEntity.setDirectory(PttConstant.RECV);
						messageEntity.setFromId(bodyFrom);
						messageEntity.setDuringTime(CommonUtil.isNumeric(mediaMsg.content) ? Integer
								.valueOf(mediaMsg.content) : 0);
						messageEntity.setId(PttDBInterface.instance()
								.insertOrUpdateMessage(messageEntity));
						triggerEvent(new PttCallEvent(
								PttCallEvent.Event.CALL_MESSAGE, callEntity,
								messageEntity));
						downMsg(messageEntity);
					}else{
						// Other file types are stored with the unknown type and are not
						// downloaded.
						PttMessageEntity messageEntity = new PttMessageEntity();
						messageEntity.setCallId(callEntity.getCallId());
						messageEntity.setUrl(mediaMsg.getUrl());
						messageEntity.setStatus(PttConstant.MSG_SYNC_FAIL);
						messageEntity.setPath(null);
						messageEntity.setContent(mediaMsg.content);
						messageEntity.setCreated(DateUtil.getTime());
						messageEntity.setMsgType(PttConstant.UNKOWN);
						messageEntity.setDirectory(PttConstant.RECV);
						messageEntity.setFromId(bodyFrom);
						messageEntity.setDuringTime(CommonUtil.isNumeric(mediaMsg.content) ? Integer
								.valueOf(mediaMsg.content) : 0);
						messageEntity.setId(PttDBInterface.instance()
								.insertOrUpdateMessage(messageEntity));
						triggerEvent(new PttCallEvent(
								PttCallEvent.Event.CALL_MESSAGE, callEntity,
								messageEntity));
					}
				}
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Starts one download per database id. A second call for the same id while its download runs
	 * is ignored, and the thread removes the id when it ends.
	 */
	public void downMsg(PttMessageEntity messageEntity) {
		if (!recvMessageMap.containsKey(messageEntity.getId())) {
			recvMessageMap.put(messageEntity.getId(), messageEntity);
			MessageDownloadThread messageDownloadThread = new MessageDownloadThread(
					messageEntity);
			messageDownloadThread.start();
		}
	}

	/**
	 * Downloads a received audio or video file, then saves its outcome on the message.
	 */
	class MessageDownloadThread extends Thread {

		private PttMessageEntity messageEntity = null;

		public MessageDownloadThread(PttMessageEntity messageEntity) {
			this.messageEntity = messageEntity;
			logger.v("MessageDownloadThread Id:%d, url:%s",
					messageEntity.getId(), messageEntity.getUrl());
		}

		/**
		 * Downloads the URL into a per-account path chosen by message type and the hash of the
		 * call id. The finally block always stores the path and status, fills in a missing audio
		 * duration, saves the row, raises CALL_MESSAGE and removes the id from recvMessageMap.
		 */
		public void run() {

			String fileName = null;
			int status = PttConstant.MSG_SYNC_FAIL;
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(
						messageEntity.getUrl()).openConnection();
				connection.setDoInput(true);

				// A response other than 200 returns from inside try, but the finally block still
				// runs, so the message is saved as failed with a null path.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return;
				}

				if (messageEntity.getMsgType() == PttConstant.AUDIO) {
					fileName = CommonUtil.getAudioSavePath(getAccount(),
							messageEntity.getCallId().hashCode());
				} else if (messageEntity.getMsgType() == PttConstant.VIDEO) {
					fileName = CommonUtil.getVideoSavePath(getAccount(),
							messageEntity.getCallId().hashCode());
				}

				File file = new File(fileName);
				InputStream is = connection.getInputStream();

				byte[] buffer = new byte[1024];
				int numread = 0;
				OutputStream output = new FileOutputStream(file);
				while ((numread = is.read(buffer)) > 0) {
					output.write(buffer, 0, numread);
				}
				output.close();
				is.close();
				status = PttConstant.MSG_SYNC_SUCCESS;

			} catch (Exception e) {
				// Any exception clears the path so a partly written file is not recorded on the
				// message.
				fileName = null;
				logger.w(e.getMessage());
			} finally {
				PttCallEntity callEntity = getCall(messageEntity.getCallId());
				messageEntity.setPath(fileName);
				messageEntity.setStatus(status);
				if (messageEntity.getMsgType() == PttConstant.AUDIO
						&& messageEntity.getDuringTime() == 0) {
					messageEntity.setDuringTime(CommonUtil
							.getAudioDuration(fileName));
				}
				PttDBInterface.instance().insertOrUpdateMessage(messageEntity);
				triggerEvent(new PttCallEvent(PttCallEvent.Event.CALL_MESSAGE,
						callEntity, messageEntity));
				recvMessageMap.remove(messageEntity.getId());
			}
		}
	}

	public int getInitStatus() {
		return initStatus;
	}

	public void setInitStatus(int initStatus) {
		this.initStatus = initStatus;
	}

	public int getRegistStatus() {
		return registStatus;
	}

	/**
	 * Setting 0 also clears the SDK sessions through clearSession, closes and forgets the active
	 * calls, and drops pending sends along with their uploads. Other values only store the status.
	 */
	public void setRegistStatus(int registStatus) {
		this.registStatus = registStatus;
		if (registStatus == 0) {
			clearSession();
			clearActiveCall();
			clearSendMessage();
		}
	}

	public int getPresenceSubStatus() {
		return presenceSubStatus;
	}

	public void setPresenceSubStatus(int presenceSubStatus) {
		this.presenceSubStatus = presenceSubStatus;
	}

	public int getPocSettingsStatus() {
		return pocSettingsStatus;
	}

	public void setPocSettingsStatus(int pocSettingsStatus) {
		this.pocSettingsStatus = pocSettingsStatus;
	}

	public int getPresenceStatus() {
		return presenceStatus;
	}

	public void setPresenceStatus(int presenceStatus) {
		this.presenceStatus = presenceStatus;
	}
	
	/**
	 * Turns Bluetooth hand-mic callbacks into PttEvent values: audio-link (SCO) and serial-link
	 * (SPP) state changes, key value 1 as press and 2 as release. Other key values are ignored.
	 */
	BtHandMicManager.OnEventListener onEventListener = new BtHandMicManager.OnEventListener() {
		@Override
		public void onScoState(boolean state) {
			logger.v("OnEventListener onScoState "+state);
			if(state)
				triggerEvent(PttEvent.PTT_BLUETOOTH_SCO_CONNECT);
			else triggerEvent(PttEvent.PTT_BLUETOOTH_SCO_DISCONNECT);
		}
		@Override
		public void onSppState(boolean state) {
			logger.v("OnEventListener onSppState "+state);
			if(state)
				triggerEvent(PttEvent.PTT_BLUETOOTH_SPP_CONNECT);
			else triggerEvent(PttEvent.PTT_BLUETOOTH_SPP_DISCONNECT);
		}
		@Override
		public void onKeyEvent(int value) {
			logger.v("OnEventListener onKeyEvent "+value);
			switch (value) {
			case 1:
				triggerEvent(PttEvent.PTT_BLUETOOTH_BUTTON_DOWN);
				break;
			case 2:
				triggerEvent(PttEvent.PTT_BLUETOOTH_BUTTON_UP);
				break;
			}
		}
	};
	
	/**
	 * Reacts to the phone's own calls. Idle re-evaluates the hand-mic core, off-hook stops it
	 * unless SYSTEM_BLUETOOTH_HAND_SWITCH is on, and ringing calls stopPlay(1) on PttAudioManager.
	 */
	PhoneStateListener phoneStateListener=new PhoneStateListener()
    {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) 
        {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) 
            {
            case TelephonyManager.CALL_STATE_IDLE:
            	logger.v("onCallStateChanged CALL_STATE_IDLE");
            	checkBluetoothCore();
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
            	logger.v("onCallStateChanged CALL_STATE_OFFHOOK");
            	if(!PttSystemConfigSp.instance().getBooleanConfig(SysCfgKey.SYSTEM_BLUETOOTH_HAND_SWITCH))
            		stopBluetoothCore();
                break;
            case TelephonyManager.CALL_STATE_RINGING:
            	logger.v("onCallStateChanged CALL_STATE_RINGING");
                PttAudioManager.instance().stopPlay(1);
                break;  
            }
        }
    };

	/**
	 * One voice buffer per call: the message describing the current burst, its AMR data starting
	 * with AMR_HEADER, the bytes used, and the duration in milliseconds at 20 ms per frame.
	 */
	private class CommunicationData {
		/**
		 * 1024 × 256 = 262144 bytes; frames that would pass this are dropped, so a longer burst
		 * keeps only its beginning.
		 */
		public static final int MEDIA_MAX_LEN = 1024 * 256;
		public PttMessageEntity messageEntity;
		public byte[] mediaData = new byte[MEDIA_MAX_LEN];
		public int mediaDataLen = 0;
		public int keepTime = 0;
		public String callId = "";
	}
	
	/**
	 * Written at the start of every buffer. A buffer no longer than these bytes holds no audio and
	 * is not saved.
	 */
	private static final byte AMR_HEADER[] = { 0x23, 0x21, 0x41, 0x4D, 0x52,0x0A };

	/**
	 * Searched linearly by call id. Buffers are reused across bursts and are not removed when a
	 * call ends.
	 */
	private List<CommunicationData> communicationList = new ArrayList<CommunicationData>();

	/**
	 * Starts a new burst in the call's buffer. A null or empty sender does nothing. Data still
	 * left from an earlier burst is saved first, so two bursts in a row give two messages. Every
	 * caller here passes media type 0.
	 */
	private void createCommunication(String callId, int mediaType,
			String sender, String description) {
		synchronized (communicationLock) {
			CommunicationData communication;
			if (sender == null || "".equals(sender)) {
				logger.v("createCommunication sender is null");
				return;
			}
			communication = getCommunication(callId);
			if (communication == null) {
				communication = new CommunicationData();
				communicationList.add(communication);
			}
			if (communication.mediaDataLen > 0) {
				logger.v("createCommunication mediaDataLen: "
						+ communication.mediaDataLen);
				saveCommunication(callId);
			}
			communication.callId = callId;
			communication.keepTime = 0;
			communication.messageEntity = new PttMessageEntity(null);
			communication.messageEntity.setCreated(DateUtil.getTime());
			communication.messageEntity.setCallId(callId);
			communication.messageEntity.setMsgType(mediaType);
			communication.messageEntity.setFromId(sender);
			communication.messageEntity.setContent("[语音]");
			communication.messageEntity
					.setDirectory(PttConstant.RECV);
			communication.messageEntity.setStatus(PttConstant.MSG_SYNC_SUCCESS);
			// The burst counts as received unless the sender is the account itself, which is how
			// grant-started buffers become sent messages.
			if (sender.equals(getAccount())) {
				communication.messageEntity
						.setDirectory(PttConstant.SEND);
			}
			// The buffer restarts with just the header, so addCommunicationPttData sees a positive
			// length and accepts frames.
			System.arraycopy(AMR_HEADER, 0, communication.mediaData, 0,
					AMR_HEADER.length);
			communication.mediaDataLen = AMR_HEADER.length;
		}
	}

	/**
	 * Appends encoded frames to the call's buffer. Frames are skipped when there is no buffer, no
	 * sender or no header. Each accepted call adds 20 ms per frame, so 10 frames add 200 ms.
	 */
	private void addCommunicationPttData(String callId, byte[] data,
			int frameCount) {
		synchronized (communicationLock) {
			CommunicationData communication = getCommunication(callId);
			if (communication != null) {
				if (communication.messageEntity.getFromId() == null
						|| communication.messageEntity.getFromId().equals("")) {
					logger.v("addCommunicationPttData sender is null");
				} else if (communication.mediaDataLen <= 0) {
					logger.v("addCommunicationPttData media header not init");
				} else if (communication.mediaDataLen + data.length > CommunicationData.MEDIA_MAX_LEN) {
					logger.w("addCommunicationPttData mediaDataLen: "
							+ communication.mediaDataLen + " is too long");
				} else {
					System.arraycopy(data, 0, communication.mediaData,
							communication.mediaDataLen, data.length);
					communication.mediaDataLen += data.length;
					communication.keepTime += frameCount * 20;
				}
			}
		}
	}

	/**
	 * Writes the call's buffer as a voice message when it holds audio beyond the header. The
	 * length is then reset to 0, so a second save of the same burst does nothing. CALL_MESSAGE is
	 * raised only while the call is still active.
	 */
	private void saveCommunication(String callId) {
		synchronized (communicationLock) {
			CommunicationData communication = getCommunication(callId);
			if (null == communication) {
				return;
			}
			if (AMR_HEADER.length >= communication.mediaDataLen) {
				return;
			}
			if (communication.messageEntity.getFromId() == null
					|| communication.messageEntity.getFromId().equals("")) {
				logger.v("saveCommunication sender is null");
			} else {
				String path = FileUtil.saveAudioResourceToFile(
						communication.mediaData, communication.mediaDataLen,
						getAccount(), callId.hashCode());
				// Duration is whole seconds plus one: 2500 ms gives 3, 2000 ms also gives 3, and
				// an empty burst would give 1.
				communication.messageEntity
						.setDuringTime(communication.keepTime / 1000 + 1);
				communication.messageEntity.setPath(path);
				// insertMessage adds a new row for each burst, unlike the insertOrUpdateMessage
				// used for chat messages.
				PttDBInterface.instance().insertMessage(communication.messageEntity);
				communication.mediaDataLen = 0;
				communication.keepTime = 0;
				PttCallEntity entity = getActiveCall(callId);
				if(entity!=null){
					triggerEvent(new PttCallEvent(PttCallEvent.Event.CALL_MESSAGE,entity,communication.messageEntity));
				}
			}
		}
	}

	/**
	 * Returns the first buffer whose call id matches, or null.
	 */
	private CommunicationData getCommunication(String callId) {
		synchronized (communicationLock) {
			for (CommunicationData data : communicationList) {
				if (data.callId.equals(callId)) {
					return data;
				}
			}
			return null;
		}
	}

	private void delCommunication(String callId) {
		synchronized (communicationLock) {
			for (CommunicationData data : communicationList) {
				if (data.callId.equals(callId)) {
					communicationList.remove(data);
					break;
				}
			}
		}
	}

	/**
	 * Joins the account and the content's hash with a dash. An account 1001 with a hash of -42
	 * gives 1001--42, and equal contents always give equal ids.
	 */
	private String generateContributionID(String content) {
		return getAccount() + "-" + content.hashCode();
	}

	public void updateMessage(PttMessageEntity messageEntity) {
		PttDBInterface.instance().insertOrUpdateMessage(messageEntity);
	}

	public List<PttMessageEntity> getHistoryMsg(String callId,
			long lastCreateTime, int numberMsg) {
		return PttDBInterface.instance().getHistoryMsg(callId, lastCreateTime,
				numberMsg);
	}

	public List<PttMessageEntity> getMsgList(String callId) {
		return PttDBInterface.instance().getMessage(callId);
	}

	public void deleteMessage(List<PttMessageEntity> messageEntityList) {
		PttDBInterface.instance().deleteMessage(messageEntityList);
	}

	public void clearMessage() {
		PttDBInterface.instance().clearMessage();
	}

	public PttMessageEntity getMessage(Long id) {
		return PttDBInterface.instance().getMessage(id);
	}

	/**
	 * Returns the active calls plus the chat groups that have no live session, sorted with
	 * CallComparator. A group with a live call appears once, as its active clone.
	 */
	public List<PttCallEntity> getCallList() {
		List<PttCallEntity> callList = new ArrayList<PttCallEntity>(
				activeCallMap.values());
		List<PttCallEntity> groupCallIst = new ArrayList<PttCallEntity>(
				groupCallMap.values());
		for (PttCallEntity callEntity : groupCallIst) {
			if (null == getActiveCall(callEntity.getCallId())) {
				if(callEntity.getCallType() == PttConstant.CALL_CHAT)
					callList.add(callEntity);
			}
		}
		Collections.sort(callList, new CallComparator());
		return callList;
	}
	
	/**
	 * Lists chat groups only, whether or not they have a live call, in CallComparator order.
	 */
	public List<PttCallEntity> getAttachList() {
		List<PttCallEntity> callList = new ArrayList<PttCallEntity>();
		for (PttCallEntity callEntity : groupCallMap.values()) {
			if(callEntity.getCallType() == PttConstant.CALL_CHAT)
				callList.add(callEntity);
		}
		Collections.sort(callList, new CallComparator());
		return callList;
	}
	
	/**
	 * First chat group in CallComparator order, or null when there is none; used as the last
	 * fallback for the talk button.
	 */
	public PttCallEntity getFirstGroupCall() {
		List<PttCallEntity> callList = new ArrayList<PttCallEntity>();
		for (PttCallEntity callEntity : groupCallMap.values()) {
			if(callEntity.getCallType() == PttConstant.CALL_CHAT)
				callList.add(callEntity);
		}
		Collections.sort(callList, new CallComparator());
		return callList.size() > 0?callList.get(0):null;
	}

	private void saveKeepConnectCall() {
		PttDBInterface.instance().clearCall();
		for (Map.Entry<String, PttCallEntity> entry : groupCallMap.entrySet()) {
			PttCallEntity callEntity = entry.getValue();
			if (callEntity.getKeepConnect()) {
				PttDBInterface.instance().insertOrUpdateCall(callEntity);
			}
		}
	}

	/**
	 * Prefers the active call's members and falls back to the group's; returns null when the call
	 * is in neither store. The sorted list is a new list, so sorting does not reorder the maps.
	 */
	public List<PttCallMemberEntity> getCallMemberList(String callId) {
		List<PttCallMemberEntity> memberList;
		memberList = getActiveCallMember(callId);
		if (memberList == null) {
			memberList = getGroupCallMember(callId);
		}
		if (memberList != null) {
			Collections
					.sort(memberList, new CallMemberComparator());
		}
		return memberList;
	}

	/**
	 * Looks in the active store first, so a live clone wins over its group entity.
	 */
	public PttCallEntity getCall(String callId) {
		PttCallEntity callEntity = getActiveCall(callId);
		if (null == callEntity) {
			callEntity = getGroupCall(callId);
		}
		return callEntity;
	}

	public PttCallEntity getCall(int sessionId) {
		return getActiveCall(sessionId);
	}

	/**
	 * Rebuilds the group store from the per-account database. Active calls are closed and cleared
	 * first. Because the group maps are emptied too, every group and member entity here is built
	 * fresh. A group with a saved call row gets keepConnect set.
	 */
	public void reLoadGroup() {
		logger.v("reLoadGroup");
		clearActiveCall();
		clearGroupCall();
		List<PttGroupEntity> groupList = PttDBInterface.instance().getGroup();
		List<PttGroupMemberEntity> groupMemberList = PttDBInterface.instance()
				.getGroupMember();
		List<PttCallEntity> saveCallList = PttDBInterface.instance().getCall();
		for (PttGroupEntity groupEntity : groupList) {
			PttCallEntity callEntity = convertGroupToCall(groupEntity);
			for (PttCallEntity saveCallEntity : saveCallList) {
				if (callEntity.getCallId()
						.equals(saveCallEntity.getCallId())) {
					callEntity.setKeepConnect(true);
					break;
				}
			}
			addGroupCall(callEntity);
		}
		// Members are added after all groups so that each member finds the map its group created;
		// members of unknown groups are dropped.
		for (PttGroupMemberEntity groupMemberEntity : groupMemberList) {
			PttCallMemberEntity callMemberEntity = convertGroupMemberToCallMember(groupMemberEntity);
			addGroupCallMember(callMemberEntity);
		}
	}

	/**
	 * Replaces one group with fresh data. When the group has a live call, new members are added to
	 * it and members no longer in the group are removed from it, and its member count is updated.
	 */
	public void addGroup(PttGroupEntity groupEntity,
			List<PttGroupMemberEntity> groupMemberList) {
		logger.v("addGroup %s", groupEntity.getGroupId());
		// Conversion runs while the old entity is still stored, so it is updated in place and
		// keeps its call state and keepConnect flag.
		PttCallEntity callEntity = convertGroupToCall(groupEntity);
		// Removing and re-adding gives the group an empty member map, so members missing from the
		// new list disappear.
		deleteGroupCall(callEntity.getCallId());
		addGroupCall(callEntity);
		for (PttGroupMemberEntity groupMemberEntity : groupMemberList) {
			PttCallMemberEntity callMemberEntity = convertGroupMemberToCallMember(groupMemberEntity);
			addGroupCallMember(callMemberEntity);
			// The same member entity is put in both the group and the active map, and the active
			// map only takes it when the call is live.
			PttCallMemberEntity callMemberEntity2 = getActiveCallMember(
					callEntity.getCallId(), callMemberEntity.getMemberId());
			if (callMemberEntity2 == null) {
				addActiveCallMember(callMemberEntity);
			}
		}
		PttCallEntity activeCallEntity = getActiveCall(callEntity.getCallId());
		if (activeCallEntity != null) {
			List<PttCallMemberEntity> callMemberList = getActiveCallMember(callEntity
					.getCallId());
			for (PttCallMemberEntity callMemberEntity : callMemberList) {
				PttCallMemberEntity callMemberEntity2 = getGroupCallMember(
						callEntity.getCallId(), callMemberEntity.getMemberId());
				if (callMemberEntity2 == null) {
					deleteActiveCallMember(callEntity.getCallId(),
							callMemberEntity.getMemberId());
				}
			}
			activeCallEntity.setMemberCount(groupMemberList.size());
		}
	}

	/**
	 * Removes the group and cancels its live call, if it has one, through cancelCall.
	 */
	public void deleteGroup(PttGroupEntity groupEntity) {
		deleteGroupCall(groupEntity.getGroupId());
		PttCallEntity callEntity = getActiveCall(groupEntity.getGroupId());
		if (callEntity != null) {
			cancelCall(callEntity.getSessionId());
		}
	}

	/**
	 * Reuses a stored group entity and updates only its name, pinyin, attach flag and member
	 * count. A new entity gets the chat or prearranged type from the group type and starts closed,
	 * not subscribed and idle.
	 */
	private PttCallEntity convertGroupToCall(PttGroupEntity groupEntity) {
		PttCallEntity callEntity = getGroupCall(groupEntity.getGroupId());
		if (callEntity == null) {
			callEntity = new PttCallEntity();
			callEntity.setCallName(groupEntity.getGroupName());
			callEntity.setPinyinName(PinYin.getPinYin(callEntity
					.getCallName()));
			callEntity.setCallId(groupEntity.getGroupId());
			if (groupEntity.getGroupType() == XdmConstant.GROUP_CHAT) {
				callEntity.setCallType(PttConstant.CALL_CHAT);
			} else {
				callEntity.setCallType(PttConstant.CALL_PREARRANGED);
			}
			callEntity.setIsAttach(groupEntity.getIsAttach());
			callEntity.setOwnerId(groupEntity.getOwnerId());
			callEntity.setMemberCount(groupEntity.getMemberCount());
			callEntity.setInCallMemberCount(0);
			callEntity.setDirectory(0);
			callEntity.setStatus(PttConstant.CLOSED);
			callEntity.setSubStatus(PttConstant.NOTSUB);
			callEntity.setBurstStatus(PttConstant.IDLE);
			callEntity.setKeepConnect(false);
		} else {
			callEntity.setCallName(groupEntity.getGroupName());
			callEntity.setPinyinName(PinYin.getPinYin(callEntity
					.getCallName()));
			callEntity.setIsAttach(groupEntity.getIsAttach());
			callEntity.setMemberCount(groupEntity.getMemberCount());
		}
		return callEntity;
	}

	/**
	 * Reuses a stored member and refreshes only its name and pinyin; a new member starts out of
	 * the call.
	 */
	private PttCallMemberEntity convertGroupMemberToCallMember(
			PttGroupMemberEntity groupMemberEntity) {
		PttCallMemberEntity callMemberEntity = getGroupCallMember(
				groupMemberEntity.getGroupId(),
				groupMemberEntity.getMemberId());
		if (callMemberEntity == null) {
			callMemberEntity = new PttCallMemberEntity();
			callMemberEntity
					.setCallId(groupMemberEntity.getGroupId());
			callMemberEntity.setMemberId(groupMemberEntity.getMemberId());
			callMemberEntity.setMemberName(groupMemberEntity
					.getMemberName());
			callMemberEntity.setPinyinName(PinYin
					.getPinYin(callMemberEntity.getMemberName()));
			callMemberEntity.setStatus(PttConstant.MEMBER_OUTCALL);
		} else {
			callMemberEntity.setMemberName(groupMemberEntity
					.getMemberName());
			callMemberEntity.setPinyinName(PinYin
					.getPinYin(callMemberEntity.getMemberName()));
		}
		return callMemberEntity;
	}

	private void clearGroupCall() {
		groupCallMap.clear();
		groupCallMemberMap.clear();
	}

	/**
	 * Always installs a new, empty member map, even when the group was already present.
	 */
	private void addGroupCall(PttCallEntity callEntity) {
		groupCallMap.put(callEntity.getCallId(), callEntity);
		groupCallMemberMap.put(callEntity.getCallId(),
				new HashMap<String, PttCallMemberEntity>());
	}

	private PttCallEntity getGroupCall(String callId) {
		return groupCallMap.get(callId);
	}

	/**
	 * Copies every field into a new entity through the full constructor; returns null for an
	 * unknown id.
	 */
	private PttCallEntity cloneGroupCall(String callId) {
		PttCallEntity callEntity = groupCallMap.get(callId);
		if (callEntity == null) {
			return null;
		} else {
			PttCallEntity cloneCallEntity = new PttCallEntity(
					callEntity.getId(), callEntity.getSessionId(),
					callEntity.getCallId(), callEntity.getCallName(),
					callEntity.getFrom(), callEntity.getPinyinName(),
					callEntity.getCreated(), callEntity.getCallType(),
					callEntity.getIsPriority(), callEntity.getStatus(),
					callEntity.getBurstId(), callEntity.getBurstName(),
					callEntity.getBurstStatus(), callEntity.getBurstCreate(),
					callEntity.getBurstReason(), callEntity.getSubId(),
					callEntity.getSubStatus(), callEntity.getDirectory(),
					callEntity.getMemberCount(),
					callEntity.getInCallMemberCount(),
					callEntity.getLastContent(), callEntity.getLastTime(),
					callEntity.getIsAttach(), callEntity.getOwnerId(),
					callEntity.getKeepConnect());
			return cloneCallEntity;
		}
	}

	/**
	 * Does nothing for a call id that is not a group, such as an ad hoc call.
	 */
	private void updateGroupCallKeepConnect(String callId, boolean keepConnect) {
		PttCallEntity callEntity = getGroupCall(callId);
		if (callEntity != null) {
			callEntity.setKeepConnect(keepConnect);
		}
	}

	private void deleteGroupCall(String callId) {
		groupCallMap.remove(callId);
		groupCallMemberMap.remove(callId);
	}

	private void addGroupCallMember(PttCallMemberEntity callMemberEntity) {
		HashMap<String, PttCallMemberEntity> memberMap = groupCallMemberMap
				.get(callMemberEntity.getCallId());
		if (memberMap != null) {
			memberMap.put(callMemberEntity.getMemberId(), callMemberEntity);
		}
	}

	/**
	 * Refreshes the member's name and pinyin from the contact directory before returning it, so
	 * names follow contact changes.
	 */
	private PttCallMemberEntity getGroupCallMember(String callId,
			String memberId) {
		HashMap<String, PttCallMemberEntity> memberMap = groupCallMemberMap
				.get(callId);
		if (memberMap != null) {
			PttCallMemberEntity callMemberEntity = memberMap.get(memberId);
			if (null != callMemberEntity) {
				PttContactEntity contactEntity = XdmManager.instance()
						.getContact(memberId);
				if (contactEntity != null) {
					callMemberEntity.setMemberName(contactEntity
							.getContactName());
					callMemberEntity.setPinyinName(contactEntity
							.getPinyinName());
				}
			}
			return memberMap.get(memberId);
		}
		return null;
	}

	/**
	 * Refreshes every member's name from the contact directory, then returns them in a new list.
	 */
	private List<PttCallMemberEntity> getGroupCallMember(String callId) {
		HashMap<String, PttCallMemberEntity> memberMap = groupCallMemberMap
				.get(callId);
		if (memberMap != null) {
			for (Map.Entry<String, PttCallMemberEntity> entry : memberMap
					.entrySet()) {
				String memberId = entry.getKey();
				PttCallMemberEntity callMemberEntity = entry.getValue();
				PttContactEntity contactEntity = XdmManager.instance()
						.getContact(memberId);
				if (contactEntity != null) {
					callMemberEntity.setMemberName(contactEntity
							.getContactName());
					callMemberEntity.setPinyinName(contactEntity
							.getPinyinName());
				}
			}
			return new ArrayList<PttCallMemberEntity>(memberMap.values());
		}
		return null;
	}

	/**
	 * Copies each member into a new entity so that active-call status changes do not reach the
	 * group's members. Returns null for an unknown group, which addActiveCallMember(String, map)
	 * logs and ignores.
	 */
	private HashMap<String, PttCallMemberEntity> cloneGroupCallMemberMap(
			String callId) {
		HashMap<String, PttCallMemberEntity> memberMap = groupCallMemberMap
				.get(callId);
		if (memberMap == null) {
			return null;
		} else {
			HashMap<String, PttCallMemberEntity> cloneMemberMap = new HashMap<String, PttCallMemberEntity>();
			for (Map.Entry<String, PttCallMemberEntity> entry : memberMap
					.entrySet()) {
				PttCallMemberEntity memberEntity = entry.getValue();
				PttCallMemberEntity cloneMemberEntity = new PttCallMemberEntity(
						memberEntity.getId(), memberEntity.getCallId(),
						memberEntity.getMemberId(),
						memberEntity.getMemberName(),
						memberEntity.getPinyinName(), memberEntity.getStatus());
				cloneMemberMap.put(cloneMemberEntity.getMemberId(),
						cloneMemberEntity);
			}
			return cloneMemberMap;
		}
	}

	private void deleteGroupCallMember(PttCallMemberEntity callMemberEntity) {
		HashMap<String, PttCallMemberEntity> memberMap = groupCallMemberMap
				.get(callMemberEntity.getCallId());
		if (memberMap != null) {
			memberMap.remove(callMemberEntity.getMemberId());
		}
	}

	private void deleteGroupCallMember(String callId, String memberId) {
		HashMap<String, PttCallMemberEntity> memberMap = groupCallMemberMap
				.get(callId);
		if (memberMap != null) {
			memberMap.remove(memberId);
		}
	}

	/**
	 * Pushes a close for each active call, idles its floor and raises CALL_CLOSED, but leaves the
	 * calls in the maps; clearActiveCall or the SDK's close reply removes them.
	 */
	public void closeActiveCall() {
		List<PttCallEntity> callList = getActiveCall();
		for (PttCallEntity callEntity : callList) {
			closeCall(callEntity.getSessionId());
			pttBurstManager.idle(callEntity.getSessionId());
			triggerEvent(new PttCallEvent(PttCallEvent.Event.CALL_CLOSED,
					callEntity));
		}
	}

	/**
	 * Active calls are closed in the SDK before the three maps are emptied.
	 */
	private void clearActiveCall() {
		closeActiveCall();
		activeCallMap.clear();
		activeSessionMap.clear();
		activeCallMemberMap.clear();
	}

	/**
	 * Installs an empty member map for the call, so members must be added after this call.
	 */
	private void addActiveCall(PttCallEntity callEntity) {
		activeCallMap.put(callEntity.getCallId(), callEntity);
		activeSessionMap.put(callEntity.getSessionId(), callEntity);
		activeCallMemberMap.put(callEntity.getCallId(),
				new HashMap<String, PttCallMemberEntity>());
	}

	/**
	 * A null call id returns null.
	 */
	public PttCallEntity getActiveCall(String callId) {
		return (callId == null) ? null : activeCallMap.get(callId);
	}

	private PttCallEntity getActiveCall(int sessionId) {
		return activeSessionMap.get(sessionId);
	}

	private List<PttCallEntity> getActiveCall() {
		return new ArrayList<PttCallEntity>(activeCallMap.values());
	}

	/**
	 * Returns the first active call in CallComparator order, or null when there is none. If
	 * sorting throws ClassCastException, the unsorted first entry is returned.
	 */
	private PttCallEntity getFirstActiveCall() {
		List<PttCallEntity> callList = getActiveCall();
		if(callList.size() <= 0){
			return null;
		}
		try{
			Collections.sort(callList, new CallComparator());
		}catch(ClassCastException e){
			logger.w(e.getMessage());
		}	
		return callList.get(0);
	}

	/**
	 * Removes the call from all three active maps; an unknown id does nothing.
	 */
	private void deleteActiveCall(String callId) {
		PttCallEntity callEntity = activeCallMap.get(callId);
		if (callEntity != null) {
			activeSessionMap.remove(callEntity.getSessionId());
			activeCallMap.remove(callId);
			activeCallMemberMap.remove(callId);
		}
	}

	private void deleteActiveCall(int sessionId) {
		PttCallEntity callEntity = activeSessionMap.get(sessionId);
		if (callEntity != null) {
			activeSessionMap.remove(sessionId);
			activeCallMap.remove(callEntity.getCallId());
			activeCallMemberMap.remove(callEntity.getCallId());
		}
	}

	/**
	 * Members of a call that is not active are dropped.
	 */
	private void addActiveCallMember(PttCallMemberEntity callMemberEntity) {
		HashMap<String, PttCallMemberEntity> memberMap = activeCallMemberMap
				.get(callMemberEntity.getCallId());
		if (memberMap != null) {
			memberMap.put(callMemberEntity.getMemberId(), callMemberEntity);
		}
	}

	/**
	 * Entries with the same member id replace the existing ones; a call that is not active ignores
	 * the whole map.
	 */
	public void addActiveCallMember(String callId,
			HashMap<String, PttCallMemberEntity> groupMemberMap) {
		if (groupMemberMap == null) {
			logger.w("addActiveCallMember groupMemberMap is null");
		} else {
			HashMap<String, PttCallMemberEntity> memberMap = activeCallMemberMap
					.get(callId);
			if (memberMap != null) {
				memberMap.putAll(groupMemberMap);
			}
		}
	}

	/**
	 * Refreshes the member's name and pinyin from the contact directory before returning it.
	 */
	private PttCallMemberEntity getActiveCallMember(String callId,
			String memberId) {
		HashMap<String, PttCallMemberEntity> memberMap = activeCallMemberMap
				.get(callId);
		if (memberMap != null) {
			PttCallMemberEntity callMemberEntity = memberMap.get(memberId);
			if (null != callMemberEntity) {
				PttContactEntity contactEntity = XdmManager.instance()
						.getContact(memberId);
				if (contactEntity != null) {
					callMemberEntity.setMemberName(contactEntity
							.getContactName());
					callMemberEntity.setPinyinName(contactEntity
							.getPinyinName());
				}
			}
			return memberMap.get(memberId);
		}
		return null;
	}

	/**
	 * Refreshes names from the contact directory and returns the members as a new list; returns
	 * null when the call is not active.
	 */
	private List<PttCallMemberEntity> getActiveCallMember(String callId) {
		HashMap<String, PttCallMemberEntity> memberMap = activeCallMemberMap
				.get(callId);
		if (memberMap != null) {
			for (Map.Entry<String, PttCallMemberEntity> entry : memberMap
					.entrySet()) {
				String memberId = entry.getKey();
				PttCallMemberEntity callMemberEntity = entry.getValue();
				PttContactEntity contactEntity = XdmManager.instance()
						.getContact(memberId);
				if (contactEntity != null) {
					callMemberEntity.setMemberName(contactEntity
							.getContactName());
					callMemberEntity.setPinyinName(contactEntity
							.getPinyinName());
				}
			}
			return new ArrayList<PttCallMemberEntity>(memberMap.values());
		}
		return null;
	}
	
	/**
	 * Counts members marked in call; an unknown call counts 0.
	 */
	private int getActiveCallInCallCount(String callId) {
		HashMap<String, PttCallMemberEntity> memberMap = activeCallMemberMap
				.get(callId);
		int count = 0;
		if (memberMap != null) {
			for (Map.Entry<String, PttCallMemberEntity> entry : memberMap
					.entrySet()) {
				PttCallMemberEntity memberEntity = entry.getValue();
				if(memberEntity.getStatus() == PttConstant.MEMBER_INCALL){
					count++;
				}
			}	
		}
		return count;
	}

	private void deleteActiveCallMember(PttCallMemberEntity callMemberEntity) {
		HashMap<String, PttCallMemberEntity> memberMap = activeCallMemberMap
				.get(callMemberEntity.getCallId());
		if (memberMap != null) {
			memberMap.remove(callMemberEntity.getMemberId());
		}
	}

	private void deleteActiveCallMember(String callId, String memberId) {
		HashMap<String, PttCallMemberEntity> memberMap = activeCallMemberMap
				.get(callId);
		if (memberMap != null) {
			memberMap.remove(memberId);
		}
	}

	private void clearActiveCallMember(String callId) {
		HashMap<String, PttCallMemberEntity> memberMap = activeCallMemberMap
				.get(callId);
		memberMap.clear();
	}

	/**
	 * Tells whether the message with this database id has a send pending, by scanning every
	 * pending entry.
	 */
	public boolean isSending(long id) {
		boolean ret = false;
		for (Map.Entry<String, PttMessageEntity> entry : sendMessageMap
				.entrySet()) {
			String contributionId = entry.getKey();
			PttMessageEntity messageEntity = entry.getValue();
			if (messageEntity.getId().longValue() == id) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * Orders by status, then type, then pinyin. A higher status sorts first, so status 2 comes
	 * before status 1. With equal status a higher type sorts first, and with equal type the pinyin
	 * names sort in ascending order.
	 */
	public class CallComparator implements Comparator<PttCallEntity> {
		@Override
		public int compare(PttCallEntity lhs, PttCallEntity rhs) {
			int ret = -1;
			if (lhs.getStatus() == rhs.getStatus()) {
				if (lhs.getCallType() == rhs.getCallType()){
					ret = lhs.getPinyinName().compareTo(rhs.getPinyinName());
				}else if (lhs.getCallType() <= rhs.getCallType()) {
					ret = 1;
				}
			} else if (lhs.getStatus() <= rhs.getStatus()) {
				ret = 1;
			}
			return ret;
		}
	}

	/**
	 * A higher member status sorts first; members with equal status are ordered by pinyin name in
	 * ascending order.
	 */
	public class CallMemberComparator implements Comparator<PttCallMemberEntity> {
		@Override
		public int compare(PttCallMemberEntity lhs, PttCallMemberEntity rhs) {
			int ret = 1;
			if (lhs.getStatus() == rhs.getStatus()) {
				ret = lhs.getPinyinName().compareTo(rhs.getPinyinName());
			} else {
				if ((lhs.getStatus() > rhs.getStatus())) {
					ret = -1;
				}
			}
			return ret;
		}
	}

	private void addSendMessage(String contributionId,
			PttMessageEntity messageEntity) {
		sendMessageMap.put(contributionId, messageEntity);
	}

	private void deleteSendMessage(String contributionId) {
		sendMessageMap.remove(contributionId);
	}

	private PttMessageEntity getSendMessage(String contributionId) {
		return sendMessageMap.get(contributionId);
	}

	/**
	 * Drops every pending send and calls FileMessageUpload.clearFile.
	 */
	public void clearSendMessage() {
		sendMessageMap.clear();
		FileMessageUpload.instance().clearFile();
	}

	/**
	 * Needs pttBurstManager, so it only works after doOnStart.
	 */
	public void startTonePlayer(int type) {
		pttBurstManager.tone(type);
	}

	/**
	 * Batches recorded PCM before it is encoded. Frames from pcmDataNotify go into pcmBuf and are
	 * sent through pcmFrame once amrFrameNum frames have gathered. release sends the remainder,
	 * and request starts a burst empty.
	 */
	public class PttBurstManager extends BurstManager {

		/**
		 * Frames counted over the whole burst; at 3000 frames (60 × 50) a too-long event and a
		 * button-up are raised.
		 */
		private int frameCount = 0;

		public PttBurstManager(AppXManager manager) {
			super(manager);
		}

		/**
		 * Frames and bytes in the current batch, both guarded by bufLock.
		 */
		private int curFrameNum = 0;
		private int curFramePos = 0;
		/**
		 * Holds one batch of PCM between sends, 6400 bytes (40 × 160).
		 */
		private byte[] pcmBuf = new byte[40 * 160];
		private Object bufLock = new Object();
		
		private void cleanPcmBuf(){
			synchronized(bufLock){
				curFrameNum = 0;
				curFramePos = 0;
			}
		}

		/**
		 * Appends one notification's frames at the current position and updates both counters.
		 */
		private void addPcmFrame(byte[] pcm, int frameNum) {
			synchronized (bufLock) {
				frameCount += frameNum;
				curFrameNum += frameNum;
				System.arraycopy(pcm, 0, pcmBuf, curFramePos, pcm.length);
				curFramePos += pcm.length;
				if (frameCount >= 60 * 50) {
					// 录音时长超过60秒，停止录音
					triggerEvent(new AudioEvent(
							AudioEvent.Event.AUDIO_RECORD_TOO_LONG));
					triggerEvent(PttEvent.PTT_BUTTON_UP);
				}
			}
		}

		/**
		 * super.request runs first, then the counters are reset so the new burst starts with an
		 * empty batch.
		 */
		public void request(int sessionId) {
			super.request(sessionId);
			frameCount = 0;
			cleanPcmBuf();
		}

		/**
		 * Any partial batch is sent before the counters are reset, so the last frames of a burst
		 * are not lost.
		 */
		public void release(int sessionId) {
			synchronized (bufLock) {
				if (curFrameNum > 0) {
					pcmFrame(sessionId, pcmBuf, curFramePos, curFrameNum);
				}
			}
			frameCount = 0;
			cleanPcmBuf();
			super.release(sessionId);
		}

		/**
		 * Appends each notification, then sends the batch once it reaches amrFrameNum frames; with
		 * notifications of 4 frames the third one flushes a batch of 12.
		 */
		@Override
		public void pcmDataNotify(int sessionId, byte[] pcm, int frameCount) {
			addPcmFrame(pcm, frameCount);
			synchronized (bufLock) {
				if (curFrameNum >= amrFrameNum) {
					pcmFrame(sessionId, pcmBuf, curFramePos, curFrameNum);
					cleanPcmBuf();
				}
			}
		}
	}

}
