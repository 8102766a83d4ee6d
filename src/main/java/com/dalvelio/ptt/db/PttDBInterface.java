/*
 * Keeps one process-wide handle on a per-user greenDAO SQLite database and offers read, upsert and
 * delete calls for config, contact, department, group, group member, call, message, media upload
 * and GPS rows. Callers get the object from instance() and must call initDbHelp with a context and
 * user id before any data call. Every data method goes through openReadableDb or openWritableDb,
 * which read the helper that initDbHelp creates. Each data call builds a fresh DaoSession, so no
 * entity cache is shared between calls. close() drops the helper, and the next initDbHelp builds a
 * new one.
 */
package com.dalvelio.ptt.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dalvelio.ptt.db.dao.ConfigDao;
import com.dalvelio.ptt.db.dao.DaoMaster;
import com.dalvelio.ptt.db.dao.DaoSession;
import com.dalvelio.ptt.db.dao.GpsDao;
import com.dalvelio.ptt.db.dao.MediaUploadDao;
import com.dalvelio.ptt.db.dao.PttCallDao;
import com.dalvelio.ptt.db.dao.PttContactDao;
import com.dalvelio.ptt.db.dao.PttDepartDao;
import com.dalvelio.ptt.db.dao.PttGroupDao;
import com.dalvelio.ptt.db.dao.PttGroupMemberDao;
import com.dalvelio.ptt.db.dao.PttMessageDao;
import com.dalvelio.ptt.db.entity.ConfigEntity;
import com.dalvelio.ptt.db.entity.GpsEntity;
import com.dalvelio.ptt.db.entity.MediaUploadEntity;
import com.dalvelio.ptt.db.entity.PttCallEntity;
import com.dalvelio.ptt.db.entity.PttContactEntity;
import com.dalvelio.ptt.db.entity.PttDepartEntity;
import com.dalvelio.ptt.db.entity.PttGroupEntity;
import com.dalvelio.ptt.db.entity.PttGroupMemberEntity;
import com.dalvelio.ptt.db.entity.PttMessageEntity;
import com.dalvelio.ptt.utils.Logger;

import de.greenrobot.dao.query.DeleteQuery;

import java.util.List;

public class PttDBInterface {
    private Logger logger = Logger.getLogger(PttDBInterface.class);

    /**
     * Set by initDbHelp and cleared by close. Every data method reaches the database through it,
     * so it has to be non-null before any query.
     */
    private DaoMaster.DevOpenHelper openHelper;
    /**
     * Created lazily by instance(). One object serves the whole process, so all callers share its
     * helper, context and user id.
     */
    private static PttDBInterface pttDbInterface = null;
    /**
     * Together with userId, decides in initDbHelp whether the helper has to be rebuilt.
     */
    private Context context = null;
    private String userId = "";

    /**
     * Private, so instance() is the only way to get the object.
     */
    private PttDBInterface() {
    }

    /**
     * Checks for null both outside and inside the class lock. The lock is taken only while no
     * instance exists, and two threads racing here still create a single object.
     */
    public static PttDBInterface instance() {
        if (pttDbInterface == null) {
            synchronized (PttDBInterface.class) {
                if (pttDbInterface == null) {
                    pttDbInterface = new PttDBInterface();
                }
            }
        }
        return pttDbInterface;
    }

    /**
     * Closes the database through the helper and clears context but not userId. Because the stored
     * context is then null, any later initDbHelp sees a different context and builds a new helper,
     * even with the same context and user id. Calling close again when already closed does
     * nothing.
     */
    public void close() {
        if (openHelper != null) {
            openHelper.close();
            openHelper = null;
            context = null;
        }
    }

    /**
     * Only creates the helper; the database file is opened later, by the first get...Database
     * call. A null ctx throws RuntimeException, and userId must be non-null because equals is
     * called on it. Repeating the call with the same context and user id keeps the current helper.
     */
    public void initDbHelp(Context ctx, String userId) {
        if (ctx == null) {
            throw new RuntimeException("#DBInterface# init DB exception!");
        } else if (context != ctx || !userId.equals(this.userId)) {
            // close first, since close() resets the stored context
            close();
            context = ctx;
            this.userId = userId;
            logger.i("DB init,userId " + userId);
            // Each user gets a separate database file. For example, userId "1001" gives
            // "ptcl_1001.db", so switching users switches files rather than clearing tables.
            String DBName = "ptcl_" + userId + ".db";
            DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(ctx, DBName, null);
            openHelper = helper;
        }
    }


    /**
     * Builds a new DaoMaster and DaoSession on every call, so entities loaded by one public method
     * are not cached for the next one. SQLiteOpenHelper keeps the database it opened, so only the
     * first call actually opens the file.
     */
    private DaoSession openReadableDb() {
        isInitOk();
        SQLiteDatabase db = openHelper.getReadableDatabase();
        DaoMaster daoMaster = new DaoMaster(db);
        DaoSession daoSession = daoMaster.newSession();
        return daoSession;
    }

    /**
     * Works like openReadableDb but asks the helper for a writable database. The insert, replace
     * and delete methods go through this one.
     */
    private DaoSession openWritableDb() {
        isInitOk();
        SQLiteDatabase db = openHelper.getWritableDatabase();
        DaoMaster daoMaster = new DaoMaster(db);
        DaoSession daoSession = daoMaster.newSession();
        return daoSession;
    }

    /**
     * Only logs an error when initDbHelp has not run or close has been called since. It neither
     * throws nor returns a result to the caller.
     */
    private void isInitOk() {
        if (openHelper == null) {
            logger.e("DBInterface#isInit not success or start,cause by openHelper is null");
        }
    }

    //# config #
    public List<ConfigEntity> getConfig() {
        // Loads every config row, with no filter and no ordering.
        ConfigDao dao = openReadableDb().getConfigDao();
        List<ConfigEntity> configList = dao.loadAll();
        return configList;
    }

    public List<ConfigEntity> getConfig(String serviceName) {
        ConfigDao dao = openReadableDb().getConfigDao();
        // Returns all config rows for one service. An unknown service gives an empty list.
        List<ConfigEntity> configList = dao.queryBuilder().
                where(ConfigDao.Properties.ServiceName.eq(serviceName))
                .list();
        return configList;
    }

    /**
     * Looks up a single value by the service name and config name pair. unique() returns null when
     * nothing matches, which becomes an empty string here. It throws if the pair matches more than
     * one row, so each pair has to stay unique in the table.
     */
    public String getConfig(String serviceName, String configName) {
        ConfigDao dao = openReadableDb().getConfigDao();
        ConfigEntity configEntity = dao
                .queryBuilder()
                .where(ConfigDao.Properties.ServiceName.eq(serviceName),
                        ConfigDao.Properties.ConfigName.eq(configName)).unique();
        return configEntity == null ? "" : configEntity.getConfigValue();
    }

    public Long insertOrUpdateConfig(ConfigEntity configEntity) {
        ConfigDao dao = openWritableDb().getConfigDao();
        // insertOrReplace issues INSERT OR REPLACE, so an entity whose key already exists
        // overwrites that row. The returned value is the row id.
        return dao.insertOrReplace(configEntity);
    }

    public void insertOrUpdateConfig(List<ConfigEntity> configList) {
        // An empty list skips opening the database. Otherwise all rows are written in one
        // transaction, so a failure leaves none of them applied.
        if (configList.size() > 0) {
            ConfigDao dao = openWritableDb().getConfigDao();
            dao.insertOrReplaceInTx(configList);
        }
    }

    //# contact #
    public List<PttContactEntity> getContact() {
        PttContactDao dao = openReadableDb().getPttContactDao();
        // Returns every contact sorted by PinyinName, giving alphabetical order by the name's
        // spelling.
        List<PttContactEntity> contactList = dao.queryBuilder()
                .orderAsc(PttContactDao.Properties.PinyinName)
                .list();
        return contactList;
    }

    public PttContactEntity getContact(String contactId) {
        PttContactDao dao = openReadableDb().getPttContactDao();
        // unique() returns null when no contact has this id and throws if several do.
        PttContactEntity contactEntity = dao.queryBuilder().where(PttContactDao.Properties.ContactId.eq(contactId))
                .unique();
        return contactEntity;
    }

    public List<PttContactEntity> getContact(List<String> contactIds) {
        List<PttContactEntity> list = null;
        // Returns null, not an empty list, when contactIds is empty, so callers must check for
        // null. Otherwise one IN query runs, and ids with no row are simply absent from the
        // result.
        if (contactIds.size() <= 0) {
            return list;
        }
        PttContactDao dao = openReadableDb().getPttContactDao();
        list = dao.queryBuilder().where(PttContactDao.Properties.ContactId.in(contactIds)).list();
        return list;
    }

    public List<PttContactEntity> searchContact(String key) {
        PttContactDao dao = openReadableDb().getPttContactDao();
        // Matches the key as a substring of the phone OR the name. For example, key "13" finds a
        // phone "2130" as well as a name containing "13". The key is concatenated without
        // escaping, so any % or _ in it acts as a LIKE wildcard.
        List<PttContactEntity> contactList = dao.queryBuilder()
                .whereOr(PttContactDao.Properties.Phone.like("%" + key + "%"),
                        PttContactDao.Properties.ContactName.like("%" + key + "%"))
                .orderAsc(PttContactDao.Properties.PinyinName)
                .list();
        return contactList;
    }

    public Long insertOrUpdateContact(PttContactEntity contactEntity) {
        PttContactDao dao = openWritableDb().getPttContactDao();
        return dao.insertOrReplace(contactEntity);
    }

    public void insertOrUpdateContact(List<PttContactEntity> contactList) {
        if (contactList.size() > 0) {
            PttContactDao dao = openWritableDb().getPttContactDao();
            dao.insertOrReplaceInTx(contactList);
        }
    }

    public void deleteContact(String contactId) {
        PttContactDao dao = openWritableDb().getPttContactDao();
        DeleteQuery<PttContactEntity> dq = dao.queryBuilder()
                .where(PttContactDao.Properties.ContactId.eq(contactId))
                .buildDelete();
        // Runs one SQL DELETE by contactId without loading the entities first. Cached entities
        // stay in the session, which is discarded once this call returns.
        dq.executeDeleteWithoutDetachingEntities();
    }

    public void resetContactStatus() {
        PttContactDao dao = openWritableDb().getPttContactDao();
        // Sets contactStatus to 0 on every row in one raw SQL statement, bypassing the DAO. It
        // depends on the table being named ContactInfo and the column contactStatus in the
        // generated schema.
        String sql = "update ContactInfo set contactStatus=0";
        dao.getDatabase().execSQL(sql);
    }

    public void clearContact() {
        PttContactDao dao = openWritableDb().getPttContactDao();
        // Removes every contact row.
        dao.deleteAll();
    }

    //# depart #
    public List<PttDepartEntity> getDepart() {
        PttDepartDao dao = openWritableDb().getPttDepartDao();
        // Returns only departments with Status 0, sorted by Priority and then by PinyinName within
        // equal priority. For example, (1,"li"), (2,"an"), (1,"chen") come back as (1,"chen"),
        // (1,"li"), (2,"an").
        List<PttDepartEntity> departList = dao.queryBuilder()
                .where(PttDepartDao.Properties.Status.eq(0))
                .orderAsc(PttDepartDao.Properties.Priority, PttDepartDao.Properties.PinyinName)
                .list();
        return departList;
    }

    /**
     * Matches the DepartId column. The Long overload below matches the row key Id instead, and an
     * int argument selects this overload.
     */
    public PttDepartEntity getDepart(int departId) {
        PttDepartDao dao = openReadableDb().getPttDepartDao();
        PttDepartEntity departEntity = dao.queryBuilder().where(PttDepartDao.Properties.DepartId.eq(departId))
                .unique();
        return departEntity;
    }

    /**
     * Looks up by the primary key Id, not by DepartId.
     */
    public PttDepartEntity getDepart(Long id) {
        PttDepartDao dao = openReadableDb().getPttDepartDao();
        PttDepartEntity departEntity = dao.queryBuilder().where(PttDepartDao.Properties.Id.eq(id))
                .unique();
        return departEntity;
    }

    public Long insertOrUpdateDepart(PttDepartEntity departEntity) {
        PttDepartDao dao = openWritableDb().getPttDepartDao();
        return dao.insertOrReplace(departEntity);
    }

    public void insertOrUpdateDepart(List<PttDepartEntity> departList) {
        if (departList.size() > 0) {
            PttDepartDao dao = openWritableDb().getPttDepartDao();
            dao.insertOrReplaceInTx(departList);
        }
    }

    public void deleteDepart(int departId) {
        PttDepartDao dao = openWritableDb().getPttDepartDao();
        // Removes every department with this DepartId in a single DELETE.
        DeleteQuery<PttDepartEntity> dq = dao.queryBuilder()
                .where(PttDepartDao.Properties.DepartId.eq(departId))
                .buildDelete();
        dq.executeDeleteWithoutDetachingEntities();
    }

    public void clearDepart() {
        PttDepartDao dao = openWritableDb().getPttDepartDao();
        dao.deleteAll();
    }

    //# group #
    public List<PttGroupEntity> getGroup() {
        PttGroupDao dao = openWritableDb().getPttGroupDao();
        // Returns all groups ordered by GroupType, then by PinyinName within each type.
        List<PttGroupEntity> groupList = dao.queryBuilder()
                .orderAsc(PttGroupDao.Properties.GroupType, PttGroupDao.Properties.PinyinName)
                .list();
        return groupList;
    }

    public PttGroupEntity getGroup(String groupId) {
        PttGroupDao dao = openReadableDb().getPttGroupDao();
        // Matches the GroupId string. The Long overload below matches the row key instead.
        PttGroupEntity groupEntity = dao.queryBuilder().where(PttGroupDao.Properties.GroupId.eq(groupId))
                .unique();
        return groupEntity;
    }

    public PttGroupEntity getGroup(Long id) {
        PttGroupDao dao = openReadableDb().getPttGroupDao();
        PttGroupEntity groupEntity = dao.queryBuilder().where(PttGroupDao.Properties.Id.eq(id))
                .unique();
        return groupEntity;
    }

    public Long insertOrUpdateGroup(PttGroupEntity groupEntity) {
        PttGroupDao dao = openWritableDb().getPttGroupDao();
        return dao.insertOrReplace(groupEntity);
    }

    public void insertOrUpdateGroup(List<PttGroupEntity> groupList) {
        if (groupList.size() > 0) {
            PttGroupDao dao = openWritableDb().getPttGroupDao();
            dao.insertOrReplaceInTx(groupList);
        }
    }

    /**
     * After removing the group row, also removes its member rows, so none are left pointing at the
     * deleted group id. The two deletes run separately, not in one transaction.
     */
    public void deleteGroup(String groupId) {
        PttGroupDao dao = openWritableDb().getPttGroupDao();
        DeleteQuery<PttGroupEntity> dq = dao.queryBuilder()
                .where(PttGroupDao.Properties.GroupId.eq(groupId))
                .buildDelete();
        dq.executeDeleteWithoutDetachingEntities();

        deleteGroupMember(groupId);
    }

    /**
     * Empties the group table and then the group member table, so neither keeps rows the other
     * lacks.
     */
    public void clearGroup() {
        PttGroupDao dao = openWritableDb().getPttGroupDao();
        dao.deleteAll();
        clearGroupMember();
    }

    //# group_member #
    public List<PttGroupMemberEntity> getGroupMember() {
        PttGroupMemberDao dao = openWritableDb().getPttGroupMemberDao();
        List<PttGroupMemberEntity> groupMemberList = dao.loadAll();
        return groupMemberList;
    }

    public List<PttGroupMemberEntity> getGroupMember(String groupId) {
        PttGroupMemberDao dao = openWritableDb().getPttGroupMemberDao();
        // Returns the members of one group in PinyinName order. An unknown group gives an empty
        // list.
        List<PttGroupMemberEntity> groupMemberList = dao.queryBuilder()
                .where(PttGroupMemberDao.Properties.GroupId.eq(groupId))
                .orderAsc(PttGroupMemberDao.Properties.PinyinName)
                .list();
        return groupMemberList;
    }

    public PttGroupMemberEntity getGroupMember(String groupId, String memberId) {
        PttGroupMemberDao dao = openReadableDb().getPttGroupMemberDao();
        // Needs both ids to match. It returns null when the member is not in that group and throws
        // if the pair appears more than once.
        PttGroupMemberEntity groupMemberEntity = dao.queryBuilder().where(
                PttGroupMemberDao.Properties.GroupId.eq(groupId),
                PttGroupMemberDao.Properties.MemberId.eq(memberId)
        ).unique();
        return groupMemberEntity;
    }

    public Long insertOrUpdateGroupMember(PttGroupMemberEntity groupMemberEntity) {
        PttGroupMemberDao dao = openWritableDb().getPttGroupMemberDao();
        return dao.insertOrReplace(groupMemberEntity);
    }

    public void insertOrUpdateGroupMember(List<PttGroupMemberEntity> groupMemberList) {
        if (groupMemberList.size() > 0) {
            PttGroupMemberDao dao = openWritableDb().getPttGroupMemberDao();
            dao.insertOrReplaceInTx(groupMemberList);
        }
    }

    /**
     * Removes one member from one group. The same memberId in other groups is left untouched.
     */
    public void deleteGroupMember(String groupId, String memberId) {
        PttGroupMemberDao dao = openWritableDb().getPttGroupMemberDao();
        DeleteQuery<PttGroupMemberEntity> dq = dao.queryBuilder()
                .where(PttGroupMemberDao.Properties.GroupId.eq(groupId),
                        PttGroupMemberDao.Properties.MemberId.eq(memberId))
                .buildDelete();
        dq.executeDeleteWithoutDetachingEntities();
    }

    /**
     * Removes every member row of one group; deleteGroup calls this after deleting the group
     * itself.
     */
    public void deleteGroupMember(String groupId) {
        PttGroupMemberDao dao = openWritableDb().getPttGroupMemberDao();
        DeleteQuery<PttGroupMemberEntity> dq = dao.queryBuilder()
                .where(PttGroupMemberDao.Properties.GroupId.eq(groupId))
                .buildDelete();
        dq.executeDeleteWithoutDetachingEntities();
    }


    public void clearGroupMember() {
        PttGroupMemberDao dao = openWritableDb().getPttGroupMemberDao();
        dao.deleteAll();
    }

    //# call #
    public List<PttCallEntity> getCall() {
        PttCallDao dao = openWritableDb().getPttCallDao();
        // Sorts by CallType descending, so higher types come first, then by PinyinName ascending
        // within a type. For example, types 1, 2, 2 return both type-2 calls first.
        List<PttCallEntity> callList = dao.queryBuilder()
                .orderDesc(PttCallDao.Properties.CallType)
                .orderAsc(PttCallDao.Properties.PinyinName)
                .list();
        return callList;
    }

    public PttCallEntity getCall(String callId) {
        PttCallDao dao = openReadableDb().getPttCallDao();
        PttCallEntity callEntity = dao.queryBuilder().where(PttCallDao.Properties.CallId.eq(callId))
                .unique();
        return callEntity;
    }

    public Long insertOrUpdateCall(PttCallEntity callEntity) {
        PttCallDao dao = openWritableDb().getPttCallDao();
        getCall();
        // Overwrites an existing call row with the same key or inserts a new one, and returns the
        // row id.
        Long id = dao.insertOrReplace(callEntity);
        getCall();
        return id;
    }

    public void insertOrUpdateCall(List<PttCallEntity> callList) {
        if (callList.size() > 0) {
            PttCallDao dao = openWritableDb().getPttCallDao();
            dao.insertOrReplaceInTx(callList);
        }
    }

    public void deleteCall(String callId) {
        PttCallDao dao = openWritableDb().getPttCallDao();
        DeleteQuery<PttCallEntity> dq = dao.queryBuilder()
                .where(PttCallDao.Properties.CallId.eq(callId))
                .buildDelete();
        dq.executeDeleteWithoutDetachingEntities();
    }

    /**
     * Loads the calls of this type and then deletes each one by its callId through
     * deleteCall(String), opening one writable session and running one DELETE per call. If no call
     * has this type, nothing is deleted.
     */
    public void deleteCall(int callType) {
        PttCallDao dao = openReadableDb().getPttCallDao();
        List<PttCallEntity> callList = dao.queryBuilder()
                .where(PttCallDao.Properties.CallType.eq(callType))
                .list();
        for (PttCallEntity callEntity : callList) {
            deleteCall(callEntity.getCallId());
        }
    }

    public void clearCall() {
        PttCallDao dao = openWritableDb().getPttCallDao();
        dao.deleteAll();
    }

    //# message #
    public List<PttMessageEntity> getHistoryMsg(String callId, long lastCreateTime, int count) {
        // Pages back through one call's messages. It returns only rows created strictly before
        // lastCreateTime, newest first, and at most count of them. With created times 100, 200,
        // 300, 400, a lastCreateTime of 350 and a count of 2, it returns 300 and 200; passing 200
        // next returns 100.
        PttMessageDao dao = openReadableDb().getPttMessageDao();
        List<PttMessageEntity> messageList = dao
                .queryBuilder().where(
                        PttMessageDao.Properties.Created.lt(lastCreateTime),
                        PttMessageDao.Properties.CallId.eq(callId)
                ).orderDesc(PttMessageDao.Properties.Created).limit(count).list();
        return messageList;
    }

    public void deleteHistoryMsg(long lastCreateTime) {
        PttMessageDao dao = openWritableDb().getPttMessageDao();
        // Deletes messages of every call created at or before lastCreateTime. le makes the cutoff
        // inclusive, unlike lt in getHistoryMsg, so a row created exactly at the cutoff is
        // removed.
        DeleteQuery<PttMessageEntity> dq = dao.queryBuilder()
                .where(PttMessageDao.Properties.Created.le(lastCreateTime))
                .buildDelete();
        dq.executeDeleteWithoutDetachingEntities();
    }

    public List<PttMessageEntity> getMessage(String callId) {
        PttMessageDao dao = openWritableDb().getPttMessageDao();
        // Returns all messages of one call with no ORDER BY, so their order is whatever SQLite
        // returns.
        List<PttMessageEntity> messageList = dao.queryBuilder()
                .where(PttMessageDao.Properties.CallId.eq(callId))
                .list();
        return messageList;
    }

    public PttMessageEntity getMessage(Long id) {
        PttMessageDao dao = openWritableDb().getPttMessageDao();
        // Looks up by primary key and returns null if there is no such row.
        PttMessageEntity messageEntity = dao.queryBuilder()
                .where(PttMessageDao.Properties.Id.eq(id))
                .unique();
        return messageEntity;
    }

    public Long insertMessage(PttMessageEntity messageEntity) {
        PttMessageDao dao = openWritableDb().getPttMessageDao();
        // Clearing the id makes the database assign a new key. A message object reused from an
        // earlier insert is therefore stored as a new row instead of conflicting, and the new row
        // id is returned.
        messageEntity.setId(null);
        return dao.insert(messageEntity);
    }

    public Long insertOrUpdateMessage(PttMessageEntity messageEntity) {
        PttMessageDao dao = openWritableDb().getPttMessageDao();
        // Unlike insertMessage, this keeps the entity's id, so an existing row with that key is
        // overwritten.
        return dao.insertOrReplace(messageEntity);
    }

    public void deleteMessage(PttMessageEntity messageEntity) {
        PttMessageDao dao = openWritableDb().getPttMessageDao();
        // Deletes the row whose key matches the entity's id.
        dao.delete(messageEntity);
    }

    public void deleteMessage(Long id) {
        PttMessageDao dao = openWritableDb().getPttMessageDao();
        dao.deleteByKey(id);
    }

    public void deleteMessage(List<PttMessageEntity> messageList) {
        PttMessageDao dao = openWritableDb().getPttMessageDao();
        // Deletes all the given messages in one transaction.
        dao.deleteInTx(messageList);
    }

    public void deleteMessage(String callId) {
        PttMessageDao dao = openWritableDb().getPttMessageDao();
        // Removes every message of one call in a single DELETE.
        DeleteQuery<PttMessageEntity> dq = dao.queryBuilder()
                .where(PttMessageDao.Properties.CallId.eq(callId))
                .buildDelete();
        dq.executeDeleteWithoutDetachingEntities();
    }

    public void clearMessage() {
        PttMessageDao dao = openWritableDb().getPttMessageDao();
        dao.deleteAll();
    }

    public List<MediaUploadEntity> getHistoryMediaUpload(long lastCreateTime, int count) {
        MediaUploadDao dao = openWritableDb().getMediaUploadDao();
        // Pages like getHistoryMsg but over every upload: rows created strictly before
        // lastCreateTime, newest first, at most count.
        List<MediaUploadEntity> media = dao
                .queryBuilder().where(
                        MediaUploadDao.Properties.Created.lt(lastCreateTime)
                ).orderDesc(MediaUploadDao.Properties.Created).limit(count).list();
        return media;
    }

    public List<MediaUploadEntity> getMediaUpload() {
        MediaUploadDao dao = openWritableDb().getMediaUploadDao();
        // Returns every upload, newest Created first.
        List<MediaUploadEntity> media = dao.queryBuilder().orderDesc(MediaUploadDao.Properties.Created).list();
        return media;
    }

    public MediaUploadEntity getMediaUpload(Long id) {
        MediaUploadDao dao = openWritableDb().getMediaUploadDao();
        MediaUploadEntity media = dao.queryBuilder()
                .where(MediaUploadDao.Properties.Id.eq(id))
                .unique();
        return media;
    }

    public Long insertOrUpdateMediaUpload(MediaUploadEntity mediaUploadEntity) {
        MediaUploadDao dao = openWritableDb().getMediaUploadDao();
        return dao.insertOrReplace(mediaUploadEntity);
    }

    public void deleteMediaUpload(Long id) {
        MediaUploadDao dao = openWritableDb().getMediaUploadDao();
        dao.deleteByKey(id);
    }

    public void deleteMediaUpload(List<MediaUploadEntity> mediaList) {
        MediaUploadDao dao = openWritableDb().getMediaUploadDao();
        dao.deleteInTx(mediaList);
    }

    public void clearMediaUpload() {
        MediaUploadDao dao = openWritableDb().getMediaUploadDao();
        dao.deleteAll();
    }

    public List<GpsEntity> getGps() {
        GpsDao dao = openWritableDb().getGpsDao();
        // Loads every GPS row with no ordering.
        List<GpsEntity> gps = dao.loadAll();
        return gps;
    }

    public Long insertGps(GpsEntity gpsEntity) {
        GpsDao dao = openWritableDb().getGpsDao();
        // As in insertMessage, clearing the id makes each call store a new row with a
        // database-assigned key.
        gpsEntity.setId(null);
        return dao.insert(gpsEntity);
    }

    public void deleteGps(GpsEntity gpsEntity) {
        GpsDao dao = openWritableDb().getGpsDao();
        dao.delete(gpsEntity);
    }

    public void deleteGps(Long id) {
        GpsDao dao = openWritableDb().getGpsDao();
        // Deletes by primary key; an id with no row deletes nothing.
        dao.deleteByKey(id);
    }

    public void clearGps() {
        GpsDao dao = openWritableDb().getGpsDao();
        dao.deleteAll();
    }
}
