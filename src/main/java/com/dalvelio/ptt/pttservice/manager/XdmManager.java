/*
 * Keeps the push-to-talk directory (groups, their members and contacts) in step with a directory
 * service reached through the native AppX SDK, and also handles account name and password changes
 * over HTTP. start loads stored contacts into an in-memory map keyed by phone and sends the login
 * config. processMsg routes SDK replies by message id to handlers that write groups, members and
 * contacts through PttDBInterface and PttManager and raise XdmEvent values. refreshDirectory marks
 * every stored group absent and requests the directory; the matching reply then deletes groups
 * that no group-info message marked present, and contacts left in no group. Two session id fields
 * tie replies to the refresh or sync request behind them, and name and password changes run on
 * their own threads and report results through events.
 */
package com.dalvelio.ptt.pttservice.manager;

import android.text.TextUtils;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.dalvelio.ptt.constant.PttConstant;
import com.dalvelio.ptt.constant.XdmConstant;
import com.dalvelio.ptt.db.PttDBInterface;
import com.dalvelio.ptt.db.entity.ConfigEntity;
import com.dalvelio.ptt.db.entity.PttContactEntity;
import com.dalvelio.ptt.db.entity.PttGroupEntity;
import com.dalvelio.ptt.db.entity.PttGroupMemberEntity;
import com.dalvelio.ptt.db.sp.PttLoginSp;
import com.dalvelio.ptt.pttservice.event.PttGroupEvent;
import com.dalvelio.ptt.pttservice.event.XdmEvent;
import com.dalvelio.ptt.pttservice.jni.AppXSdkAccess;
import com.dalvelio.ptt.pttservice.jni.AppXSdkJni;
import com.dalvelio.ptt.pttservice.jni.AppXSession;
import com.dalvelio.ptt.rsa.Base64Utils;
import com.dalvelio.ptt.rsa.RsaUtil;
import com.dalvelio.ptt.utils.CommonUtil;
import com.dalvelio.ptt.utils.Logger;
import com.dalvelio.ptt.utils.NetworkUtil;
import com.dalvelio.ptt.utils.pinyin.PinYin;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XdmManager extends AppXManager {

    /**
     * Single shared instance created eagerly. instance() returns it, and the EventBus registration
     * in doOnStart and reset acts on it rather than on this.
     */
    private static XdmManager inst = new XdmManager();

    public static XdmManager instance() {
        return inst;
    }

    private Logger logger = Logger.getLogger(XdmManager.class);

    private static final int VOIP_SYNC_PER_NUM_MAX = 500;

    /**
     * Init state, written only through setInitStatus. onEventMainThread calls it with XdmConstant
     * values as init, error and shutdown events arrive; it starts at 0.
     */
    private int initStatus;

    //session id
    private int syncSessionId = -1;

    /**
     * Session id of the pending full refresh, compared with the session id in refresh replies.
     * Like syncSessionId, -1 means nothing pending; stop, the cancel event and a matched reply all
     * reset it.
     */
    private int refreshSessionId = -1;

    //联系人Map
    private Map<String, PttContactEntity> contactMap = new HashMap<String, PttContactEntity>();

    /**
     * Binds this manager to the BJNXXDM service, module and app-service types. getServiceType then
     * selects the native service that every pushMsg below targets.
     */
    public XdmManager() {
        super();
        initStatus = 0;
        logger.v("creating XdmManager");
        setServiceType(AppXSdkAccess.ServiceType.SERVICE_BJNXXDM);
        setAppModuleType(AppXSdkAccess.AppModuleType.APP_MODULE_BJNXXDM);
        setAppServiceType(AppXSdkAccess.AppServiceType.APP_SERVICE_BJNXXDM);
    }

    public int getInitStatus() {
        return initStatus;
    }

    public void setInitStatus(int status) {
        this.initStatus = status;
    }

    /**
     * The isRegistered check keeps repeated starts from registering the shared instance twice with
     * the default EventBus. Once registered, onEventMainThread receives posted XdmEvent values.
     */
    @Override
    public void doOnStart() {
        super.doOnStart();
        if (!EventBus.getDefault().isRegistered(inst)) {
            EventBus.getDefault().register(inst);
        }
    }

    /**
     * Unregisters from the default EventBus before stop, so onEventMainThread no longer runs after
     * a reset. stop then clears session ids, marks contacts offline and pushes the shutdown
     * message.
     */
    @Override
    public void reset() {
        super.reset();
        logger.v("reset");
        EventBus.getDefault().unregister(inst);
        stop();
    }

    /**
     * Read-modify-write of one stored group; an unknown groupId changes nothing.
     */
    public void setAttach(String groupId, boolean isAttach) {
        PttGroupEntity pttGroupEntity = PttDBInterface.instance().getGroup(groupId);
        if (pttGroupEntity != null) {
            pttGroupEntity.setIsAttach(isAttach);
            PttDBInterface.instance().insertOrUpdateGroup(pttGroupEntity);
        }
    }

    /**
     * Fills contactMap from stored contacts, so lookups work before any directory reply arrives.
     * Entries with equal phones collapse to the last one read.
     */
    private void loadContact() {
        List<PttContactEntity> contactEntityList = PttDBInterface.instance().getContact();
        for (PttContactEntity contactEntity : contactEntityList) {
            addContact(contactEntity);
        }
    }

    /**
     * Wipes contacts from memory and storage, and all stored groups, then runs refreshDirectory.
     * With no stored groups, the absent-marking step there does nothing, so the directory is
     * rebuilt entirely from the group-info messages that follow.
     */
    public void resetXdmData() {
        logger.v("resetXdmData");
        contactMap.clear();
        PttDBInterface.instance().clearContact();
        PttDBInterface.instance().clearGroup();
        refreshDirectory();
    }

    /**
     * Prunes contacts that belong to no stored group. memberMap is keyed like contactMap, by
     * CommonUtil.ExtractPhone of the member id, so a contact survives only if some stored member
     * maps to its phone key. Example: members yield keys A and B, so a contact keyed C is removed
     * from the map and deleted from storage by its contact id.
     */
    private void deleteNoExistContact() {
        HashMap<String, String> memberMap = new HashMap<>();
        logger.v("deleteNoExistContact");
        List<PttGroupMemberEntity> groupMemberList = PttDBInterface.instance().getGroupMember();
        for (PttGroupMemberEntity pttGroupMemberEntity : groupMemberList) {
            memberMap.put(CommonUtil.ExtractPhone(pttGroupMemberEntity.getMemberId()), pttGroupMemberEntity.getMemberId());
            logger.v("deleteNoExistContact memberName " + pttGroupMemberEntity.getMemberName());
        }

        Iterator<Map.Entry<String, PttContactEntity>> iter = contactMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, PttContactEntity> item = iter.next();
            logger.v("deleteNoExistContact contact phone " + item.getKey());
            if (!memberMap.containsKey(item.getKey())) {
                // Removing through the iterator lets the loop over contactMap continue without a
                // ConcurrentModificationException.
                iter.remove();
                PttDBInterface.instance().deleteContact(item.getValue().getContactId());
                logger.d("deleteNoExistContact memberId " + item.getValue().getContactId());
            }
        }
    }


    /**
     * Keys entries by getPhone, while getContact looks up with CommonUtil.ExtractPhone of an id. A
     * contact is therefore found only when its phone equals that extraction, as it does for
     * contacts built in processGrpInfoMsg. A second contact with the same phone replaces the
     * first.
     */
    private void addContact(PttContactEntity contactEntity) {
        contactMap.put(contactEntity.getPhone(), contactEntity);
    }

    /**
     * Marks every in-memory contact offline; only the map entries change and nothing is written to
     * storage here.
     */
    public void offlineContact() {
        Iterator<Map.Entry<String, PttContactEntity>> iter = contactMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, PttContactEntity> entry = iter.next();
            entry.getValue().setContactStatus(PttConstant.CONTACT_OFFLINE);
        }
    }

    public List<PttGroupEntity> getGroupList() {
        return PttDBInterface.instance().getGroup();
    }

    /**
     * Returns the stored attach flag, or false for a group not in storage.
     */
    public boolean isAttach(String groupId) {
        PttGroupEntity pttGroupEntity = PttDBInterface.instance().getGroup(groupId);
        if (pttGroupEntity != null) {
            return pttGroupEntity.getIsAttach();
        }
        return false;
    }

    /**
     * Only the keys of attachGroupMap are read. Every stored group whose id is a key becomes
     * attached and every other group detached, and all are written back in one batch. An empty map
     * detaches every group.
     */
    public void attachGroupList(Map<String, Object> attachGroupMap) {
        List<PttGroupEntity> groupEntityList = PttDBInterface.instance().getGroup();
        for (PttGroupEntity pttGroupEntity : groupEntityList) {
            if (attachGroupMap.containsKey(pttGroupEntity.getGroupId())) {
                pttGroupEntity.setIsAttach(true);
            } else {
                pttGroupEntity.setIsAttach(false);
            }
        }
        PttDBInterface.instance().insertOrUpdateGroup(groupEntityList);
    }


    /**
     * Falls back in order: the name kept by PttLoginSp, then the name of the contact found for the
     * user id, then the user id itself. Example: no stored name and no matching contact gives the
     * user id.
     */
    public String getUserName() {
        String name = PttLoginSp.instance().getName();
        if (TextUtils.isEmpty(name)) {
            PttContactEntity contactEntity = getContact(PttLoginSp.instance().getUserId());
            if (contactEntity != null) {
                name = contactEntity.getContactName();
            } else {
                name = PttLoginSp.instance().getUserId();
            }
        }
        return name;
    }


    /**
     * A null id gives null without touching the map. Other ids are reduced with
     * CommonUtil.ExtractPhone before the lookup, matching how contactMap keys are built.
     */
    public PttContactEntity getContact(String contactId) {
        if (contactId == null) {
            return null;
        }
        return contactMap.get(CommonUtil.ExtractPhone(contactId));
    }

    /**
     * Copies the map values into a new list, so sorting never reorders shared state; the order is
     * the one ContactComparator defines.
     */
    public List<PttContactEntity> getContactList() {
        List<PttContactEntity> contactList = new ArrayList<PttContactEntity>(contactMap.values());
        Collections.sort(contactList, new ContactComparator());
        return contactList;
    }

    /**
     * Keeps the order of contactIds and skips ids with no contact; an id given twice yields its
     * contact twice.
     */
    public List<PttContactEntity> getContactList(List<String> contactIds) {
        List<PttContactEntity> contactList = new ArrayList<PttContactEntity>();
        for (String contactId : contactIds) {
            PttContactEntity contactEntity = getContact(contactId);
            if (null != contactEntity) {
                contactList.add(contactEntity);
            }
        }
        return contactList;
    }

    /**
     * Queries storage rather than contactMap, so results reflect what insertOrUpdateContact last
     * wrote.
     */
    public List<PttContactEntity> searchContact(String key) {
        return PttDBInterface.instance().searchContact(key);
    }

    /**
     * Linear scan of contactMap keeping contacts whose depart id equals departId, sorted with
     * ContactComparator like getContactList.
     */
    public List<PttContactEntity> getDepartContactList(int departId) {
        List<PttContactEntity> departContactList = new ArrayList<PttContactEntity>();
        Iterator<Map.Entry<String, PttContactEntity>> iter = contactMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, PttContactEntity> entry = iter.next();
            PttContactEntity contactEntity = entry.getValue();
            if (contactEntity.getDepartId() == departId) {
                departContactList.add(contactEntity);
            }
        }
        Collections.sort(departContactList, new ContactComparator());
        return departContactList;
    }

    // Higher status first, then by pinyin name
    private class ContactComparator implements Comparator<PttContactEntity> {
        /**
         * Example: statuses 2 and 1 return -1, so the status-2 contact sorts first. Equal statuses
         * fall through to String.compareTo on pinyin names, which is case-sensitive.
         */
        @Override
        public int compare(PttContactEntity lhs, PttContactEntity rhs) {
            if (lhs.getContactStatus() == rhs.getContactStatus()) {
                return lhs.getPinyinName().compareTo(rhs.getPinyinName());
            } else if (lhs.getContactStatus() > rhs.getContactStatus()) {
                return -1;
            } else {
                return 1;
            }
        }
    }


    /**
     * Calls the base start, loads stored contacts, then pushes the config as message 0. The reply
     * arrives later through processMsg and becomes XDM_INIT_SUCCESS or XDM_INIT_FAILURE. The value
     * returned here is the one carried by the pushMsg result, not the init outcome.
     */
    @Override
    public int start() {
        logger.v("start");
        super.start();
        loadContact();

        AppXSdkAccess.BjNxXdmMsgInConfig.Builder msgBuilder = AppXSdkAccess.BjNxXdmMsgInConfig.newBuilder();

        PttLoginSp pttLoginSp = PttLoginSp.instance();
        // User id and password are read from PttLoginSp at call time, so a changed password takes
        // effect on the next start.
        msgBuilder.setUserId(ByteString.copyFromUtf8(pttLoginSp.getUserId()));
        msgBuilder.setPasswd(ByteString.copyFromUtf8(pttLoginSp.getPassword()));
        msgBuilder.setAAServerIp(ByteString.copyFromUtf8("203.0.113.10"));
        msgBuilder.setAAServerPort(19998);
        // The request IP is the device's local address, looked up through NetworkUtil once per
        // start.
        msgBuilder.setReqIp(ByteString.copyFromUtf8(NetworkUtil.getLocalIpAddress(getContext())));
        // Timer intervals and the heartbeat limit are handed over as plain numbers; this class
        // never reads them again.
        msgBuilder.setHttpTimerInterval(60000);
        msgBuilder.setAssistServerIp(ByteString.copyFromUtf8("203.0.113.10"));
        msgBuilder.setAssistServerPort(8090);
        msgBuilder.setAssistHeartbeatLimitTimes(3);
        msgBuilder.setAssistHeartbeatTimerInterval(120000);

        msgBuilder.setDomain(ByteString.copyFromUtf8("voice.example"));

        AppXSdkAccess.BjNxXdmMsgInConfig msg = msgBuilder.build();

        // message 0: start
        return AppXSdkJni.instance().pushMsg(getServiceType(), 0, msg.toByteArray()).getReturnValue();
    }

    /**
     * Clears both session ids first, so a refresh or sync reply arriving after stop matches
     * neither and is ignored by processRefreshDirectoryMsg. Then marks contacts offline and pushes
     * message 1, returning pushMsg's result directly.
     */
    @Override
    public int stop() {
        logger.v("stop");
        super.stop();
        refreshSessionId = -1;
        syncSessionId = -1;
        offlineContact();
        // message 1: shutdown
        return AppXSdkJni.instance().pushMsg(getServiceType(), 1);
    }

    /**
     * Routes native replies by message id. Pairs such as 101 and 102 share a handler, ids outside
     * 100 to 109 fall through the switch untouched, and 0 is returned in every case whatever the
     * handler did.
     */
    @Override
    public int processMsg(int msgId, ByteString msgData) {
        logger.v("creating processMsg msgId: " + msgId);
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
                processGrpInfoMsg(msgData);
                break;
            case 106:
                processGrpLstMsg(msgData);
                break;
            case 107:
                processGrpDelMsg(msgData);
                break;
            case 108:
            case 109:
                processRefreshDirectoryMsg(msgData);
                break;
        }
        return 0;
    }


    /**
     * EventBus calls this on the main thread for each posted XdmEvent. Init, error and shutdown
     * events only update initStatus. A refresh event starts refreshDirectory, and a cancel event
     * cancels the pending refresh and clears its id so a late reply no longer matches. Other
     * values are ignored.
     */
    public void onEventMainThread(XdmEvent event) {
        logger.v("onEventMainThread " + event);
        switch (event) {
            case XDM_SYS_ERROR:
            case XDM_INIT_FAILURE:
                setInitStatus(XdmConstant.INIT_FAILURE);
                break;
            case XDM_INIT_SUCCESS:
                setInitStatus(XdmConstant.INIT_SUCCESS);
                break;
            case XDM_SHUTDOWN:
                setInitStatus(XdmConstant.SHUTDOWN);
                break;
            case XDM_REFRESH_DIRECTORY:
                refreshDirectory();
                break;
            case XDM_REFRESH_CANCEL:
                cancle(refreshSessionId);
                refreshSessionId = -1;
                break;
        }
    }

    /**
     * Sends the same message-3 directory request as refreshDirectory, but without marking groups
     * absent or cancelling a pending request. Its reply, matched through syncSessionId, only
     * raises XDM_SYNC_OK and deletes nothing. The session is also recorded through addSession.
     */
    public int syncDirectory() {
        AppXSdkAccess.BjNxXdmMsgInRefreshDirectory.Builder msgBuilder = AppXSdkAccess.BjNxXdmMsgInRefreshDirectory.newBuilder();
        logger.v("refreshDirectory");

        PttLoginSp pttLoginSp = PttLoginSp.instance();
        msgBuilder.setUserId(ByteString.copyFromUtf8(pttLoginSp.getUserId()));
        msgBuilder.setPasswd(ByteString.copyFromUtf8(pttLoginSp.getPassword()));

        AppXSdkAccess.BjNxXdmMsgInRefreshDirectory msg = msgBuilder.build();

        AppXSession session = new AppXSession();
        int sessionId = AppXSdkJni.instance().pushMsg(getServiceType(), 3, msg.toByteArray()).getReturnValue();
        session.setSessionId(sessionId);
        addSession(session);
        syncSessionId = session.getSessionId();
        return session.getSessionId();
    }

    public int refreshDirectory() {

        // Starts a background name fetch with action 0; its outcome arrives separately as
        // XDM_CHANGE_NAME_SYNC.
        changeName(0, "");

        triggerEvent(XdmEvent.XDM_REFRESH_PROCESSING);
        // An earlier refresh still pending is cancelled first. Its id is then replaced below, so
        // only the newest request's reply is acted on.
        if (-1 != refreshSessionId) {
            logger.w("refreshDirectory processing");
            cancle(refreshSessionId);
        }

        // When an earlier refresh completed, listeners get XDM_REFRESH_OK at once from stored
        // groups; a later successful reply raises it again.
        if (isGroupReady()) {
            logger.w("refreshDirectory has refresh");
            triggerEvent(XdmEvent.XDM_REFRESH_OK);
        }

        // Every stored group is marked absent and written back before the request goes out. Each
        // group-info reply marks its group present again, and the final reply deletes those still
        // absent. Example: G1 and G2 are stored and info arrives only for G1, so G2 is deleted
        // when the refresh succeeds.
        List<PttGroupEntity> groupEntityList = PttDBInterface.instance().getGroup();
        for (PttGroupEntity pttGroupEntity : groupEntityList) {
            pttGroupEntity.setIsExist(false);
        }
        PttDBInterface.instance().insertOrUpdateGroup(groupEntityList);

        AppXSdkAccess.BjNxXdmMsgInRefreshDirectory.Builder msgBuilder = AppXSdkAccess.BjNxXdmMsgInRefreshDirectory.newBuilder();
        logger.v("refreshDirectory");

        PttLoginSp pttLoginSp = PttLoginSp.instance();
        msgBuilder.setUserId(ByteString.copyFromUtf8(pttLoginSp.getUserId()));
        msgBuilder.setPasswd(ByteString.copyFromUtf8(pttLoginSp.getPassword()));

        AppXSdkAccess.BjNxXdmMsgInRefreshDirectory msg = msgBuilder.build();

        AppXSession session = new AppXSession();
        // The id returned by pushMsg becomes the session id. addSession records it, and
        // refreshSessionId keeps it for matching in processRefreshDirectoryMsg.
        int sessionId = AppXSdkJni.instance().pushMsg(getServiceType(), 3, msg.toByteArray()).getReturnValue();
        session.setSessionId(sessionId);
        addSession(session);
        refreshSessionId = session.getSessionId();
        return session.getSessionId();
    }

    /**
     * Removes the session from the base class's records, then pushes message 2. The pushed message
     * carries only the service type, not the session id.
     */
    public int cancle(int sessionId) {
        logger.v("cancle");
        delSession(sessionId);

        // message 2: cancel
        return AppXSdkJni.instance().pushMsg(getServiceType(), 2);
    }

    /**
     * The error data is not read; onEventMainThread turns the event into an init failure status.
     */
    private int processSysErrMsg(ByteString msgData) {
        logger.v("processSysErrMsg");
        triggerEvent(XdmEvent.XDM_SYS_ERROR);
        return 0;
    }

    /**
     * Unparseable data is treated like a failed return code, so XDM_INIT_FAILURE is raised unless
     * the code is BJNXXDM_RETURNCODE_SUCCESS.
     */
    private int processInitMsg(ByteString msgData) {
        try {
            AppXSdkAccess.BjNxXdmMsgOutReturn rtn = AppXSdkAccess.BjNxXdmMsgOutReturn.parseFrom(msgData);
            logger.v("processInitMsg returnCode: " + rtn.getReturnCode().getNumber());
            if (rtn.getReturnCode() == AppXSdkAccess.BjNxXdmReturnCode.BJNXXDM_RETURNCODE_SUCCESS) {
                triggerEvent(XdmEvent.XDM_INIT_SUCCESS);
            } else {
                triggerEvent(XdmEvent.XDM_INIT_FAILURE);
            }
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
            triggerEvent(XdmEvent.XDM_INIT_FAILURE);
        }
        return 0;
    }

    /**
     * Both shutdown ids raise XDM_SHUTDOWN without reading the data.
     */
    private int processShutdownMsg(ByteString msgData) {
        triggerEvent(XdmEvent.XDM_SHUTDOWN);
        return 0;
    }

    /**
     * Handles one group's full description. The group row is created or updated and marked
     * present, its stored members are replaced by the members in the message, and each member is
     * matched to or turned into a contact. A parse failure writes nothing, so a group marked
     * absent by a pending refresh stays absent.
     */
    private int processGrpInfoMsg(ByteString msgData) {
        try {
            AppXSdkAccess.BjNxXdmMsgOutGrpInfo rtn = AppXSdkAccess.BjNxXdmMsgOutGrpInfo.parseFrom(msgData);
            logger.v("processGrpInfoMsg");
            PttGroupEntity pttGroupEntity = PttDBInterface.instance().getGroup(rtn.getGrpId().toStringUtf8());
            // A group seen for the first time starts attached. An existing group keeps its stored
            // attach flag, since only name, pinyin, type, file name, owner, count and existence
            // are overwritten below.
            if (pttGroupEntity == null) {
                pttGroupEntity = new PttGroupEntity(null);
                pttGroupEntity.setGroupId(rtn.getGrpId().toStringUtf8());
                pttGroupEntity.setIsAttach(true);
            }
            pttGroupEntity.setGroupName(rtn.getGrpName().toStringUtf8());
            pttGroupEntity.setPinyinName(PinYin.getPinYin(pttGroupEntity.getGroupName()));
            pttGroupEntity.setGroupType(rtn.getGrpType().getNumber());
            pttGroupEntity.setFileName(rtn.getFileName().toStringUtf8());
            pttGroupEntity.setOwnerId(rtn.getUserId().toStringUtf8());
            // The member count is the size of this message's member list, not of any stored list.
            pttGroupEntity.setMemberCount(rtn.getMemberLstList().size());
            pttGroupEntity.setIsExist(true);

            PttDBInterface.instance().insertOrUpdateGroup(pttGroupEntity);

            List<PttGroupMemberEntity> pttGroupMemberList = new ArrayList<PttGroupMemberEntity>();
            List<AppXSdkAccess.BjNxXdmMemberInfo> memberList = rtn.getMemberLstList();
            List<PttContactEntity> contactList = new ArrayList<PttContactEntity>();
            for (AppXSdkAccess.BjNxXdmMemberInfo member : memberList) {
                PttGroupMemberEntity groupMemberEntity = new PttGroupMemberEntity(null);
                groupMemberEntity.setGroupId(pttGroupEntity.getGroupId());
                groupMemberEntity.setMemberId(member.getMemberId().toStringUtf8());
                // An empty member name is replaced by CommonUtil.ExtractPhone of the member id, so
                // every member row has a name to derive pinyin from.
                if (member.getMemberName() == null || member.getMemberName().isEmpty()) {
                    groupMemberEntity.setMemberName(CommonUtil.ExtractPhone(member.getMemberId().toStringUtf8()));
                } else {
                    groupMemberEntity.setMemberName(member.getMemberName().toStringUtf8());
                }
                groupMemberEntity.setPinyinName(PinYin.getPinYin(groupMemberEntity.getMemberName()));
                pttGroupMemberList.add(groupMemberEntity);

                // Contacts are found by member id through getContact, so a member of several
                // groups shares one contact. A new contact gets its phone and short phone from the
                // same extraction, which keeps it findable under the key getContact uses.
                PttContactEntity contactEntity = getContact((groupMemberEntity.getMemberId()));
                if (contactEntity == null) {
                    contactEntity = new PttContactEntity(null);
                    contactEntity.setContactId(groupMemberEntity.getMemberId());
                    contactEntity.setPhone(CommonUtil.ExtractPhone(contactEntity.getContactId()));
                    contactEntity.setShortPhone(contactEntity.getPhone());
                    contactEntity.setContactName(groupMemberEntity.getMemberName());
                    contactEntity.setPinyinName(PinYin.getPinYin(contactEntity.getContactName()));
                    addContact(contactEntity);
                }else{
                    // An existing contact's name is overwritten only when CommonUtil.isNumeric
                    // rejects the member name, so a numeric name never replaces a stored one.
                    if(!CommonUtil.isNumeric(groupMemberEntity.getMemberName())){
                        contactEntity.setContactName(groupMemberEntity.getMemberName());
                        contactEntity.setPinyinName(PinYin.getPinYin(contactEntity.getContactName()));
                    }
                }
                // New and existing contacts are both collected, so every member's contact is
                // written in the batch below.
                contactList.add(contactEntity);
            }

            // Deleting before inserting makes the stored member list exactly the one in this
            // message. Contacts left without any group are pruned later by deleteNoExistContact.
            PttDBInterface.instance().deleteGroupMember(pttGroupEntity.getGroupId());
            PttDBInterface.instance().insertOrUpdateGroupMember(pttGroupMemberList);
            PttDBInterface.instance().insertOrUpdateContact(contactList);

            // PttManager receives the updated group and the new member list only after storage is
            // written.
            PttManager.instance().addGroup(pttGroupEntity, pttGroupMemberList);

        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Reads the message as a group-info payload but uses only the group id; an id not in storage
     * is ignored. Unlike DeleteGroup, no PttGroupEvent is raised here.
     */
    private int processGrpDelMsg(ByteString msgData) {
        try {
            AppXSdkAccess.BjNxXdmMsgOutGrpInfo rtn = AppXSdkAccess.BjNxXdmMsgOutGrpInfo.parseFrom(msgData);
            logger.v("processGrpDelMsg grpId: " + rtn.getGrpId());
            PttGroupEntity groupEntity = PttDBInterface.instance().getGroup(rtn.getGrpId().toStringUtf8());
            if (groupEntity != null) {
                PttDBInterface.instance().deleteGroup(rtn.getGrpId().toStringUtf8());
                PttManager.instance().deleteGroup(groupEntity);
            }
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Group-list messages are only logged; their data is not read.
     */
    private int processGrpLstMsg(ByteString msgData) {
        logger.v("processGrpLstMsg");
        return 0;
    }

    /**
     * A reply is acted on only if its session id equals the pending refresh or sync id. Any other
     * reply, including one after stop or after a newer refresh replaced the id, is ignored. The
     * session is cancelled and the id cleared before the return code is checked, so a failed
     * refresh leaves nothing pending.
     */
    private int processRefreshDirectoryMsg(ByteString msgData) {
        try {
            AppXSdkAccess.BjNxXdmMsgOutReturn rtn = AppXSdkAccess.BjNxXdmMsgOutReturn.parseFrom(msgData);
            logger.v("processRefreshDirectoryMsg returnCode: " + rtn.getReturnCode().getNumber());
            if (rtn.getSessionId() == refreshSessionId) {
                cancle(refreshSessionId);
                refreshSessionId = -1;
                if (rtn.getReturnCode() == AppXSdkAccess.BjNxXdmReturnCode.BJNXXDM_RETURNCODE_SUCCESS) {
                    List<PttGroupEntity> groupEntityList = PttDBInterface.instance().getGroup();
                    // Iterating a copy lets groupEntityList shrink inside the loop without a
                    // ConcurrentModificationException.
                    for (PttGroupEntity pttGroupEntity : new ArrayList<PttGroupEntity>(groupEntityList)) {
                        if (!pttGroupEntity.getIsExist()) {
                            // out of the list written back below, so the group stays deleted
                            groupEntityList.remove(pttGroupEntity);
                            PttDBInterface.instance().deleteGroup(pttGroupEntity.getGroupId());
                            PttManager.instance().deleteGroup(pttGroupEntity);
                            logger.v("processRefreshDirectoryMsg delete groupId " + pttGroupEntity.getGroupName());
                        }
                    }

                    // Runs once stale groups are gone. The surviving groups are then written back
                    // and the ready flag set, and only this success branch sets it.
                    deleteNoExistContact();
                    PttDBInterface.instance().insertOrUpdateGroup(groupEntityList);
                    setGroupReady(true);
                    triggerEvent(XdmEvent.XDM_REFRESH_OK);
                } else {
                    triggerEvent(XdmEvent.XDM_REFRESH_FAILURE);
                }
            } else if (rtn.getSessionId() == syncSessionId) {
                // Sync replies raise XDM_SYNC_OK whatever their return code and change no stored
                // data.
                cancle(syncSessionId);
                syncSessionId = -1;
                triggerEvent(XdmEvent.XDM_SYNC_OK);
            }

        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Stores the flag as the text true or false under service xdm and name groupSyncReady,
     * replacing any earlier value through insertOrUpdateConfig.
     */
    public void setGroupReady(boolean isReady) {
        ConfigEntity configEntity = new ConfigEntity();
        configEntity.setServiceName("xdm");
        configEntity.setConfigName("groupSyncReady");
        configEntity.setConfigValue(String.valueOf(isReady));
        PttDBInterface.instance().insertOrUpdateConfig(configEntity);
    }

    /**
     * An empty stored value reads as false. Otherwise Boolean.valueOf gives true only for true,
     * ignoring case, and any other text is false.
     */
    public boolean isGroupReady() {
        String configValue = PttDBInterface.instance().getConfig("xdm", "groupSyncReady");
        return configValue.length() == 0 ? false : Boolean.valueOf(configValue);
    }


    /**
     * Each call starts a new thread and returns at once. Results come back as events and, on
     * success, an updated stored name. refreshDirectory calls it with action 0 and an empty name.
     */
    public void changeName(int action, String name) {
        ChangeNameThread changeNameThread = new ChangeNameThread(action, name);
        changeNameThread.start();
    }

    /**
     * Sends action and name as an XML body to the user-info URL for the current user, reads the
     * reply, and takes its username element as the name to keep. Action 0 ends in
     * XDM_CHANGE_NAME_SYNC whatever the reply, unless an exception is thrown; any other action
     * ends in success or failure.
     */
    private class ChangeNameThread extends Thread {

        private int action = 0;
        private String name = "";


        public ChangeNameThread(int action, String name) {
            this.action = action;
            this.name = name;
        }

        @Override
        public void run() {
            try {
                // The URL embeds the user id that PttLoginSp holds when the thread runs, not when
                // changeName was called.
                URL url = new URL("http://203.0.113.10:19998/services/user-info/users/sip:" + PttLoginSp.instance().getUserId() + "@voice.example/index");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Connection", "Close");
                conn.setRequestProperty("Content-Type", "application/xml");
                conn.setReadTimeout(30000);
                conn.setConnectTimeout(30000);

                DataOutputStream out = new DataOutputStream(conn.getOutputStream());
                String s = "<action>" + action + "</action>";
                // The name is HTML-encoded before it goes inside the username element. A null name
                // yields the text null through string concatenation.
                String s1 = "<username>" + (name == null ? null : TextUtils.htmlEncode(name)) + "</username>";
                byte[] data = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><info xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">" +
                        s + s1 + "</info>").getBytes();
                out.write(data);

                out.flush();
                out.close();

                // Response lines are joined without separators and turned back into bytes in the
                // platform charset for the XML parser.
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuffer response = new StringBuffer();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                String newName = processChangeNameData(new ByteArrayInputStream(response.toString().getBytes()));
                // An empty or null name leaves the stored name and contact untouched. Otherwise
                // the name is saved in PttLoginSp and, if the user has a contact, copied into its
                // name, pinyin, map entry and storage.
                if (!TextUtils.isEmpty(newName)) {
                    PttLoginSp.instance().setName(newName);

                    PttContactEntity contact = getContact(PttLoginSp.instance().getUserId());
                    if (contact != null) {
                        contact.setContactName(newName);
                        contact.setPinyinName(PinYin.getPinYin(contact.getContactName()));
                        addContact(contact);
                        PttDBInterface.instance().insertOrUpdateContact(contact);
                    }
                }

                if (action == 0) {
                    triggerEvent(XdmEvent.XDM_CHANGE_NAME_SYNC);
                } else {
                    // Only null selects failure. processChangeNameData returns null when parsing
                    // throws, but an empty string when no username element exists, and that still
                    // raises XDM_CHANGE_NAME_SUCCESS.
                    if (newName == null) {
                        triggerEvent(XdmEvent.XDM_CHANGE_NAME_FAILURE);
                    } else {
                        triggerEvent(XdmEvent.XDM_CHANGE_NAME_SUCCESS);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                // With action 0, an exception raises no event at all.
                if (action == 1) {
                    triggerEvent(XdmEvent.XDM_CHANGE_NAME_FAILURE);
                }
            }
        }
    }

    /**
     * Returns the text of the first username element anywhere under the root. It returns an empty
     * string when no such element exists, since item(0) is then null and fails the instanceof
     * check. It returns null on a parse error or when the element has no child, because
     * getFirstChild is then null and the dereference throws inside the try.
     */
    private String processChangeNameData(InputStream is) {
        String newName = "";
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // refuse DOCTYPE declarations so no external entities are resolved
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
            // parser does not support this feature
        }
        // Entity references stay as reference nodes instead of being replaced by their text.
        factory.setExpandEntityReferences(false);
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(is);
            Element rootElement = doc.getDocumentElement();
            NodeList items = rootElement.getElementsByTagName("username");
            if (items != null) {
                Node node = items.item(0);
                if (node instanceof Element) {
                    newName = node.getFirstChild().getNodeValue();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            newName = null;
        }
        return newName;
    }


    /**
     * Starts a new ChangePasswordThread and returns at once; the outcome is reported only through
     * events.
     */
    public void changePassword(String oldPassword, String newPassword) {
        ChangePasswordThread changeNameThread = new ChangePasswordThread(oldPassword, newPassword);
        changeNameThread.start();
    }

    /**
     * Makes two HTTP round trips to the user-pwd URL. The first fetches the server's RSA modulus
     * and exponent; the second sends both passwords encrypted with that key and Base64-encoded.
     */
    private class ChangePasswordThread extends Thread {

        private String oldPassword = "";
        private String newPassword = "";

        public ChangePasswordThread(String oldPassword, String newPassword) {
            this.oldPassword = oldPassword;
            this.newPassword = newPassword;
        }

        public String getMD5(String val) throws NoSuchAlgorithmException {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(val.getBytes());
            byte[] m = md5.digest();
            return getString(m);
        }

        private String getString(byte[] b) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < b.length; i++) {
                sb.append(b[i]);
            }
            return sb.toString();
        }

        @Override
        public void run() {
            try {
                // An empty old or new password fails at once, before any network access.
                if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword)) {
                    triggerEvent(XdmEvent.XDM_CHANGE_PASSWD_FAILURE);
                    return;
                }
                // fetch the server's RSA public key
                URL url = new URL("http://203.0.113.10:19998/services/user-pwd/users/sip:" + PttLoginSp.instance().getUserId() + "@voice.example/index");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Content-Length", "0");
                conn.setRequestProperty("Host", "203.0.113.10:19998");
                // The intended-identity header carries the user's SIP identity, built from the
                // same user id as the URL.
                conn.setRequestProperty("X-3GPP-Intended-Identity", "sip:" + PttLoginSp.instance().getUserId() + "@voice.example");
                conn.setReadTimeout(30000);
                conn.setConnectTimeout(30000);

                // The stream is opened and closed without writing, so this request's body is
                // empty; only its response is used.
                DataOutputStream out = new DataOutputStream(conn.getOutputStream());

                out.flush();
                out.close();

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuffer response = new StringBuffer();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                // process RSA
                RSAPublicKey publicKey = processChangePasswordRsaData(new ByteArrayInputStream(response.toString().getBytes()));
                // A reply lacking either key part yields no key, so the attempt fails without
                // sending any password.
                if (publicKey == null) {
                    triggerEvent(XdmEvent.XDM_CHANGE_PASSWD_FAILURE);
                    return;
                }

                // Each password's bytes, in the platform charset, are encrypted separately with
                // the fetched key and then Base64-encoded for the XML body.
                byte[] byteOldpasswd = RsaUtil.encryptData(oldPassword.getBytes(), publicKey);
                byte[] byteNewPasswd = RsaUtil.encryptData(newPassword.getBytes(), publicKey);

                String oldpasswd = Base64Utils.encode(byteOldpasswd);

                String newpasswd = Base64Utils.encode(byteNewPasswd);

                // send the encrypted old and new passwords
                URL url1 = new URL("http://203.0.113.10:19998/services/user-pwd/users/sip:" + PttLoginSp.instance().getUserId() + "@voice.example/index");
                HttpURLConnection conn1 = (HttpURLConnection) url1.openConnection();
                conn1.setDoOutput(true);
                conn1.setDoInput(true);
                conn1.setUseCaches(false);
                conn1.setRequestMethod("GET");
                conn1.setRequestProperty("Connection", "Close");
                conn1.setRequestProperty("Content-Type", "application/xml");
                conn1.setRequestProperty("Host", "203.0.113.10:19998");
                conn1.setRequestProperty("X-3GPP-Intended-Identity", "sip:" + PttLoginSp.instance().getUserId() + "@voice.example");
                conn1.setReadTimeout(30000);
                conn1.setConnectTimeout(30000);

                String s = "\t<pwdOrignal>" + oldpasswd + "</pwdOrignal>\r\n";
                String s1 = "\t<pwdNew>" + newpasswd + "</pwdNew>\r\n";
                byte[] data = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<info xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\r\n" +
                        s + s1 + "</info>\r\n").getBytes();
                DataOutputStream out1 = new DataOutputStream(conn1.getOutputStream());
                out1.write(data);

                out1.flush();
                out1.close();

                // Only the status code of the second request is read; its body is ignored. HTTP
                // 200 stores the new password as both current and last password in PttLoginSp and
                // raises success. Any other code raises XDM_CHANGE_PASSWD_WRONG and leaves the
                // stored password as it was.
                int responseCode = conn1.getResponseCode();
                conn1.disconnect();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // success
                    PttLoginSp.instance().setUserInfo(PttLoginSp.instance().getUserId(), newPassword);
                    PttLoginSp.instance().setLastPassword(newPassword);
                    triggerEvent(XdmEvent.XDM_CHANGE_PASSWD_SUCCESS);
                } else {
                    // failure
                    triggerEvent(XdmEvent.XDM_CHANGE_PASSWD_WRONG);
                }

            } catch (Exception e) {
                // Network, parse and encryption errors all end in XDM_CHANGE_PASSWD_FAILURE,
                // distinct from the WRONG event that a non-200 status gives.
                e.printStackTrace();
                triggerEvent(XdmEvent.XDM_CHANGE_PASSWD_FAILURE);
            }
        }
    }

    /**
     * Reads the text of the first serRsaModulus and serRsaExponent elements and builds a key with
     * RsaUtil.getPublicKey only when both are non-empty. A missing element, an empty one, or any
     * exception leaves the result null. The strings are passed on unchanged, in whatever form the
     * server sent.
     */
    private RSAPublicKey processChangePasswordRsaData(InputStream is) {
        RSAPublicKey key = null;
        String keyModule = "";
        String keyExponent = "";
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // refuse DOCTYPE declarations so no external entities are resolved
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
            // parser does not support this feature
        }
        // As in processChangeNameData, entity references are kept as nodes rather than expanded.
        factory.setExpandEntityReferences(false);
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(is);
            Element rootElement = doc.getDocumentElement();
            // find the RSA modulus
            NodeList items = rootElement.getElementsByTagName("serRsaModulus");
            if (items != null) {
                Node node = items.item(0);
                if (node instanceof Element) {
                    keyModule = node.getFirstChild().getNodeValue();
                }
            }

            items = rootElement.getElementsByTagName("serRsaExponent");
            if (items != null) {
                Node node = items.item(0);
                if (node instanceof Element) {
                    keyExponent = node.getFirstChild().getNodeValue();
                }
            }
            if (!TextUtils.isEmpty(keyModule) && !TextUtils.isEmpty(keyExponent)) {
                key = RsaUtil.getPublicKey(keyModule, keyExponent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return key;
    }

    /**
     * Removes a group locally from storage and from PttManager, then posts a GROUP_INFO_DELETE
     * PttGroupEvent carrying the removed entity. Nothing is sent to the directory service, and an
     * unknown id does nothing.
     */
    public void DeleteGroup(String groupId) {
        logger.v("DeleteGroup grpId: " + groupId);
        PttGroupEntity pttGroupEntity = PttDBInterface.instance().getGroup(groupId);
        if (pttGroupEntity != null) {
            PttDBInterface.instance().deleteGroup(groupId);
            PttManager.instance().deleteGroup(pttGroupEntity);
            triggerEvent(new PttGroupEvent(PttGroupEvent.Event.GROUP_INFO_DELETE, pttGroupEntity));
        }
    }

}
