/*
 * A greenDAO AbstractDao subclass that stores PttCallEntity objects as CallInfo rows of 25
 * columns: the autoincrement key, eight nullable text columns, fourteen required integer columns,
 * and two booleans kept as 0 or 1. Writes go through bindValues, which binds each field at its
 * property ordinal + 1. Reads go through the two readEntity methods, which take each field from
 * cursor column offset + ordinal, either into a new entity through its 25-argument constructor or
 * into an existing one through setters. Adding or moving a field means changing Properties,
 * createTable, bindValues, both readers and the entity constructor together.
 */
package com.dalvelio.ptt.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.dalvelio.ptt.db.entity.PttCallEntity;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * Maps PttCallEntity to table CallInfo, keyed by the Long id stored in column _id.
 */
public class PttCallDao extends AbstractDao<PttCallEntity, Long> {

	/**
	 * Apart from the key, the table has no unique constraint, so several rows may share a CALL_ID.
	 */
	public static final String TABLENAME = "CallInfo";

	/**
	 * Each Property holds the ordinal, Java type, entity field name, key flag and column name that
	 * greenDAO queries use to build their conditions.
	 */
	public static class Properties {
		public final static Property Id = new Property(0, Long.class, "id", true, "_id");
		public final static Property SessionId = new Property(1, int.class, "sessionId", false, "SESSION_ID");
		public final static Property CallId = new Property(2, String.class, "callId", false, "CALL_ID");
		public final static Property CallName = new Property(3, String.class, "callName", false, "CALL_NAME");
		/**
		 * createTable quotes every column name, which is what allows a column to be called FROM,
		 * an SQL keyword.
		 */
		public final static Property From = new Property(4, String.class, "from", false, "FROM");
		public final static Property PinyinName = new Property(5, String.class, "pinyinName", false, "PINYIN_NAME");
		public final static Property Created = new Property(6, long.class, "created", false, "CREATED");
		public final static Property CallType = new Property(7, int.class, "callType", false, "CALL_TYPE");
		public final static Property IsPriority = new Property(8, int.class, "isPriority", false, "IS_PRIORITY");
		public final static Property Status = new Property(9, int.class, "status", false, "STATUS");
		public final static Property BurstId = new Property(10, String.class, "burstId", false, "BURST_ID");
		public final static Property BurstName = new Property(11, String.class, "burstName", false, "BURST_NAME");
		public final static Property BurstStatus = new Property(12, int.class, "burstStatus", false, "BURST_STATUS");
		public final static Property BurstCreate = new Property(13, long.class, "burstCreate", false, "BURST_CREATE");
		public final static Property BurstReason = new Property(14, int.class, "burstReason", false, "BURST_REASON");
		public final static Property SubId = new Property(15, int.class, "subId", false, "SUB_ID");
		public final static Property SubStatus = new Property(16, int.class, "subStatus", false, "SUB_STATUS");
		public final static Property Directory = new Property(17, int.class, "directory", false, "DIRECTORY");
		public final static Property MemberCount = new Property(18, int.class, "memberCount", false, "MEMBER_COUNT");
		public final static Property InCallMemberCount = new Property(19, int.class, "inCallMemberCount", false, "IN_CALL_MEMBER_COUNT");
		public final static Property LastContent = new Property(20, String.class, "lastContent", false, "LAST_CONTENT");
		public final static Property LastTime = new Property(21, long.class, "lastTime", false, "LAST_TIME");
		/**
		 * isAttach and keepConnect are the only boolean properties. SQLite has no boolean type, so
		 * they are kept in INTEGER columns.
		 */
		public final static Property IsAttach = new Property(22, boolean.class, "isAttach", false, "IS_ATTACH");
		public final static Property OwnerId = new Property(23, String.class, "ownerId", false, "OWNER_ID");
		public final static Property KeepConnect = new Property(24, boolean.class, "keepConnect", false, "KEEP_CONNECT");
	}

	public PttCallDao(DaoConfig config) {
		super(config);
	}

	public PttCallDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	/** Creates the underlying database table. */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		String constraint = ifNotExists? "IF NOT EXISTS ": "";
		// The NOT NULL columns match the primitive properties and the nullable ones match String
		// or Long. Because bindValues binds every primitive unconditionally, an insert cannot fail
		// a NOT NULL check.
		db.execSQL("CREATE TABLE " + constraint + "'CallInfo' (" + //
				"'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
				"'SESSION_ID' INTEGER NOT NULL ," + // 1: sessionId
				"'CALL_ID' TEXT ," + // 2: callId
				"'CALL_NAME' TEXT ," + // 3: callName
				"'FROM' TEXT ," + // 4: from
				"'PINYIN_NAME' TEXT ," + // 5: pinyinName
				"'CREATED' INTEGER NOT NULL ," + // 6: created
				"'CALL_TYPE' INTEGER NOT NULL ," + // 7: callType
				"'IS_PRIORITY' INTEGER NOT NULL ," + // 8: isPriority
				"'STATUS' INTEGER NOT NULL ," + // 9: status
				"'BURST_ID' TEXT ," + // 10: burstId
				"'BURST_NAME' TEXT ," + // 11: burstName
				"'BURST_STATUS' INTEGER NOT NULL ," + // 12: burstStatus
				"'BURST_CREATE' INTEGER NOT NULL ," + // 13: burstCreate
				"'BURST_REASON' INTEGER NOT NULL ," + // 14: burstReason
				"'SUB_ID' INTEGER NOT NULL ," + // 15: subId
				"'SUB_STATUS' INTEGER NOT NULL ," + // 16: subStatus
				"'DIRECTORY' INTEGER NOT NULL ," + // 17: directory
				"'MEMBER_COUNT' INTEGER NOT NULL ," + // 18: memberCount
				"'IN_CALL_MEMBER_COUNT' INTEGER NOT NULL ," + // 19: inCallMemberCount
				"'LAST_CONTENT' TEXT ," + // 20: lastContent
				"'LAST_TIME' INTEGER NOT NULL ," + // 21: lastTime
				"'IS_ATTACH' INTEGER NOT NULL ," + // 22: isAttach
				"'OWNER_ID' TEXT ," + // 23: ownerId
				"'KEEP_CONNECT' INTEGER NOT NULL );"); // 24: keepConnect
	}

	/** Drops the underlying database table. */
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		// With ifExists false, dropping a missing table makes execSQL throw an SQLException.
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CallInfo'";
		db.execSQL(sql);
	}

	@Override
	protected void bindValues(SQLiteStatement stmt, PttCallEntity entity) {
		// Clearing first leaves every skipped parameter NULL, so a null string is stored as NULL
		// and never as a value bound for an earlier entity.
		stmt.clearBindings();

		Long id = entity.getId();
		// A null id is left unbound, so AUTOINCREMENT assigns the key.
		if (id != null) {
			stmt.bindLong(1, id);
		}
		// Primitive fields are bound on every call; int values widen to long for bindLong.
		stmt.bindLong(2, entity.getSessionId());

		String callId = entity.getCallId();
		if (callId != null) {
			stmt.bindString(3, callId);
		}

		String callName = entity.getCallName();
		if (callName != null) {
			stmt.bindString(4, callName);
		}

		String from = entity.getFrom();
		if (from != null) {
			stmt.bindString(5, from);
		}

		String pinyinName = entity.getPinyinName();
		if (pinyinName != null) {
			stmt.bindString(6, pinyinName);
		}
		stmt.bindLong(7, entity.getCreated());
		stmt.bindLong(8, entity.getCallType());
		stmt.bindLong(9, entity.getIsPriority());
		stmt.bindLong(10, entity.getStatus());

		String burstId = entity.getBurstId();
		if (burstId != null) {
			stmt.bindString(11, burstId);
		}

		String burstName = entity.getBurstName();
		if (burstName != null) {
			stmt.bindString(12, burstName);
		}
		stmt.bindLong(13, entity.getBurstStatus());
		stmt.bindLong(14, entity.getBurstCreate());
		stmt.bindLong(15, entity.getBurstReason());
		stmt.bindLong(16, entity.getSubId());
		stmt.bindLong(17, entity.getSubStatus());
		stmt.bindLong(18, entity.getDirectory());
		stmt.bindLong(19, entity.getMemberCount());
		stmt.bindLong(20, entity.getInCallMemberCount());

		String lastContent = entity.getLastContent();
		if (lastContent != null) {
			stmt.bindString(21, lastContent);
		}
		stmt.bindLong(22, entity.getLastTime());
		// Booleans become 1 or 0. For example, isAttach true binds 1 at parameter 23, and
		// readEntity reads it back from column offset + 22 as true.
		stmt.bindLong(23, entity.getIsAttach() ? 1l: 0l);

		String ownerId = entity.getOwnerId();
		if (ownerId != null) {
			stmt.bindString(24, ownerId);
		}
		// Parameter 25 is the last column, so the 25 binds cover every column exactly once.
		stmt.bindLong(25, entity.getKeepConnect() ? 1l: 0l);
	}

	@Override
	public Long readKey(Cursor cursor, int offset) {
		// offset is where this table's columns start in the cursor row, so the same code can read
		// rows whose columns follow another table's.
		return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}

	@Override
	public PttCallEntity readEntity(Cursor cursor, int offset) {
		// Arguments follow the constructor's parameter order, which must equal the column order.
		// Swapping two fields of the same type would still compile but would read the wrong
		// columns. The booleans use getShort != 0, so any nonzero stored value reads as true.
		PttCallEntity entity = new PttCallEntity( //
			cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
			cursor.getInt(offset + 1), // sessionId
			cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // callId
			cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // callName
			cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // from
			cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // pinyinName
			cursor.getLong(offset + 6), // created
			cursor.getInt(offset + 7), // callType
			cursor.getInt(offset + 8), // isPriority
			cursor.getInt(offset + 9), // status
			cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // burstId
			cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // burstName
			cursor.getInt(offset + 12), // burstStatus
			cursor.getLong(offset + 13), // burstCreate
			cursor.getInt(offset + 14), // burstReason
			cursor.getInt(offset + 15), // subId
			cursor.getInt(offset + 16), // subStatus
			cursor.getInt(offset + 17), // directory
			cursor.getInt(offset + 18), // memberCount
			cursor.getInt(offset + 19), // inCallMemberCount
			cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // lastContent
			cursor.getLong(offset + 21), // lastTime
			cursor.getShort(offset + 22) != 0, // isAttach
			cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23), // ownerId
			cursor.getShort(offset + 24) != 0 // keepConnect
		);
		return entity;
	}

	@Override
	public void readEntity(Cursor cursor, PttCallEntity entity, int offset) {
		// Fills an existing entity in place with the same column mapping as the constructor form,
		// so the two must change together.
		entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
		entity.setSessionId(cursor.getInt(offset + 1));
		entity.setCallId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
		entity.setCallName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
		entity.setFrom(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
		entity.setPinyinName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
		entity.setCreated(cursor.getLong(offset + 6));
		entity.setCallType(cursor.getInt(offset + 7));
		entity.setIsPriority(cursor.getInt(offset + 8));
		entity.setStatus(cursor.getInt(offset + 9));
		entity.setBurstId(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
		entity.setBurstName(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
		entity.setBurstStatus(cursor.getInt(offset + 12));
		entity.setBurstCreate(cursor.getLong(offset + 13));
		entity.setBurstReason(cursor.getInt(offset + 14));
		entity.setSubId(cursor.getInt(offset + 15));
		entity.setSubStatus(cursor.getInt(offset + 16));
		entity.setDirectory(cursor.getInt(offset + 17));
		entity.setMemberCount(cursor.getInt(offset + 18));
		entity.setInCallMemberCount(cursor.getInt(offset + 19));
		entity.setLastContent(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
		entity.setLastTime(cursor.getLong(offset + 21));
		// Any nonzero value reads as true, the same rule the constructor form uses.
		entity.setIsAttach(cursor.getShort(offset + 22) != 0);
		entity.setOwnerId(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
		entity.setKeepConnect(cursor.getShort(offset + 24) != 0);
	}

	@Override
	protected Long updateKeyAfterInsert(PttCallEntity entity, long rowId) {
		// Copies SQLite's new row id into the entity, so the entity carries its key after the
		// insert.
		entity.setId(rowId);
		return rowId;
	}

	@Override
	public Long getKey(PttCallEntity entity) {
		// A null entity yields a null key instead of throwing.
		if(entity != null) {
			return entity.getId();
		} else {
			return null;
		}
	}

	@Override
	protected boolean isEntityUpdateable() {
		// Returning true lets greenDAO write keys back into entities and update existing rows.
		return true;
	}

}
