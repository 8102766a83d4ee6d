/*
 * Converts PttGroupEntity objects to and from GroupInfo rows for greenDAO's AbstractDao. Ten
 * columns share one order across the Properties ordinals, createTable, the 1-based bind indices in
 * bindValues and the offset+ordinal cursor reads. The two boolean fields have no SQLite type of
 * their own, so they are written as INTEGER 1 or 0 and read back as true for any non-zero value. A
 * null id on insert lets SQLite assign _id, which updateKeyAfterInsert copies into the entity.
 */
package com.dalvelio.ptt.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.dalvelio.ptt.db.entity.PttGroupEntity;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * Maps PttGroupEntity to table GroupInfo, keyed by the Long id stored in column _id.
 */
public class PttGroupDao extends AbstractDao<PttGroupEntity, Long> {

	public static final String TABLENAME = "GroupInfo";

	public static class Properties {
		public final static Property Id = new Property(0, Long.class, "id", true, "_id");
		public final static Property GroupId = new Property(1, String.class, "groupId", false, "GROUP_ID");
		public final static Property GroupName = new Property(2, String.class, "groupName", false, "GROUP_NAME");
		public final static Property PinyinName = new Property(3, String.class, "pinyinName", false, "PINYIN_NAME");
		public final static Property GroupType = new Property(4, int.class, "groupType", false, "GROUP_TYPE");
		public final static Property FileName = new Property(5, String.class, "fileName", false, "FILE_NAME");
		public final static Property OwnerId = new Property(6, String.class, "ownerId", false, "OWNER_ID");
		public final static Property MemberCount = new Property(7, int.class, "memberCount", false, "MEMBER_COUNT");
		/**
		 * The boolean properties map to INTEGER NOT NULL columns. The 0/1 encoding is done in
		 * bindValues and readEntity, not here.
		 */
		public final static Property IsAttach = new Property(8, boolean.class, "isAttach", false, "IS_ATTACH");
		public final static Property IsExist = new Property(9, boolean.class, "isExist", false, "IS_EXIST");
	}

	public PttGroupDao(DaoConfig config) {
		super(config);
	}

	public PttGroupDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	/** Creates the underlying database table. */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		String constraint = ifNotExists? "IF NOT EXISTS ": "";
		// IF NOT EXISTS makes a repeated call do nothing; without it, SQLite raises an error if
		// GroupInfo already exists. The four primitive fields get NOT NULL columns, and the text
		// columns accept NULL.
		db.execSQL("CREATE TABLE " + constraint + "'GroupInfo' (" + //
				"'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
				"'GROUP_ID' TEXT ," + // 1: groupId
				"'GROUP_NAME' TEXT ," + // 2: groupName
				"'PINYIN_NAME' TEXT ," + // 3: pinyinName
				"'GROUP_TYPE' INTEGER NOT NULL ," + // 4: groupType
				"'FILE_NAME' TEXT ," + // 5: fileName
				"'OWNER_ID' TEXT ," + // 6: ownerId
				"'MEMBER_COUNT' INTEGER NOT NULL ," + // 7: memberCount
				"'IS_ATTACH' INTEGER NOT NULL ," + // 8: isAttach
				"'IS_EXIST' INTEGER NOT NULL );"); // 9: isExist
	}

	/** Drops the underlying database table. */
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'GroupInfo'";
		db.execSQL(sql);
	}

	@Override
	protected void bindValues(SQLiteStatement stmt, PttGroupEntity entity) {
		// Four text fields are bound only when non-null. Clearing first stops a reused statement
		// from carrying the previous group's values into those slots.
		stmt.clearBindings();

		Long id = entity.getId();
		if (id != null) {
			stmt.bindLong(1, id);
		}

		String groupId = entity.getGroupId();
		if (groupId != null) {
			stmt.bindString(2, groupId);
		}

		String groupName = entity.getGroupName();
		if (groupName != null) {
			stmt.bindString(3, groupName);
		}

		String pinyinName = entity.getPinyinName();
		if (pinyinName != null) {
			stmt.bindString(4, pinyinName);
		}
		// groupType sits between the text columns, at index 5 (ordinal 4), so the bind indices do
		// not run text first and ints after. Moving it would shift fileName and ownerId as well.
		stmt.bindLong(5, entity.getGroupType());

		String fileName = entity.getFileName();
		if (fileName != null) {
			stmt.bindString(6, fileName);
		}

		String ownerId = entity.getOwnerId();
		if (ownerId != null) {
			stmt.bindString(7, ownerId);
		}
		stmt.bindLong(8, entity.getMemberCount());
		// true binds 1 and false binds 0. For example, isAttach true and isExist false bind 1 at
		// index 9 and 0 at index 10.
		stmt.bindLong(9, entity.getIsAttach() ? 1l: 0l);
		stmt.bindLong(10, entity.getIsExist() ? 1l: 0l);
	}

	@Override
	public Long readKey(Cursor cursor, int offset) {
		return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}

	@Override
	public PttGroupEntity readEntity(Cursor cursor, int offset) {
		// Builds the entity from the row. The flags are read with getShort and compared to 0, so a
		// stored 1 gives true and 0 gives false. Any other non-zero value written by raw SQL also
		// gives true.
		PttGroupEntity entity = new PttGroupEntity( //
			cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
			cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // groupId
			cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // groupName
			cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // pinyinName
			cursor.getInt(offset + 4), // groupType
			cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // fileName
			cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // ownerId
			cursor.getInt(offset + 7), // memberCount
			cursor.getShort(offset + 8) != 0, // isAttach
			cursor.getShort(offset + 9) != 0 // isExist
		);
		return entity;
	}

	@Override
	public void readEntity(Cursor cursor, PttGroupEntity entity, int offset) {
		entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
		entity.setGroupId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
		entity.setGroupName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
		entity.setPinyinName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
		entity.setGroupType(cursor.getInt(offset + 4));
		entity.setFileName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
		entity.setOwnerId(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
		entity.setMemberCount(cursor.getInt(offset + 7));
		// Uses the same non-zero test as the constructor form, so both read paths agree on what
		// counts as true.
		entity.setIsAttach(cursor.getShort(offset + 8) != 0);
		entity.setIsExist(cursor.getShort(offset + 9) != 0);
	}

	@Override
	protected Long updateKeyAfterInsert(PttGroupEntity entity, long rowId) {
		// Storing the SQLite row id on the entity gives getKey a non-null key after the insert.
		entity.setId(rowId);
		return rowId;
	}

	@Override
	public Long getKey(PttGroupEntity entity) {
		// A null entity yields a null key instead of throwing.
		if(entity != null) {
			return entity.getId();
		} else {
			return null;
		}
	}

	@Override
	protected boolean isEntityUpdateable() {
		return true;
	}

}
