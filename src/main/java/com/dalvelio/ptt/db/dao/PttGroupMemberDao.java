/*
 * Converts PttGroupMemberEntity objects to and from GroupMemberInfo rows for greenDAO's
 * AbstractDao, in the order id, groupId, memberId, memberName, pinyinName. That order fixes the
 * Properties ordinals, the columns in createTable, the 1-based indices in bindValues and the
 * offset+ordinal cursor reads. Every field is a boxed Long or a String, so any of them may be
 * stored as NULL. A null id lets SQLite assign _id, which updateKeyAfterInsert writes back.
 */
package com.dalvelio.ptt.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.dalvelio.ptt.db.entity.PttGroupMemberEntity;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * Maps PttGroupMemberEntity to table GroupMemberInfo, keyed by the Long id stored in column _id.
 */
public class PttGroupMemberDao extends AbstractDao<PttGroupMemberEntity, Long> {

	public static final String TABLENAME = "GroupMemberInfo";

	public static class Properties {
		public final static Property Id = new Property(0, Long.class, "id", true, "_id");
		/**
		 * groupId is stored as plain TEXT. createTable declares no foreign key, so SQLite neither
		 * checks it against GroupInfo nor deletes member rows along with their group.
		 */
		public final static Property GroupId = new Property(1, String.class, "groupId", false, "GROUP_ID");
		public final static Property MemberId = new Property(2, String.class, "memberId", false, "MEMBER_ID");
		public final static Property MemberName = new Property(3, String.class, "memberName", false, "MEMBER_NAME");
		public final static Property PinyinName = new Property(4, String.class, "pinyinName", false, "PINYIN_NAME");
	}

	public PttGroupMemberDao(DaoConfig config) {
		super(config);
	}

	public PttGroupMemberDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	/** Creates the underlying database table. */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		String constraint = ifNotExists? "IF NOT EXISTS ": "";
		// Apart from the key, no column is NOT NULL, so a row with every text field NULL is
		// accepted. IF NOT EXISTS makes a repeated call do nothing.
		db.execSQL("CREATE TABLE " + constraint + "'GroupMemberInfo' (" + //
				"'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
				"'GROUP_ID' TEXT ," + // 1: groupId
				"'MEMBER_ID' TEXT ," + // 2: memberId
				"'MEMBER_NAME' TEXT ," + // 3: memberName
				"'PINYIN_NAME' TEXT );"); // 4: pinyinName
	}

	/** Drops the underlying database table. */
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'GroupMemberInfo'";
		db.execSQL(sql);
	}

	@Override
	protected void bindValues(SQLiteStatement stmt, PttGroupMemberEntity entity) {
		// Every field is nullable and bound only when present. Clearing first is what turns absent
		// fields into NULL on a reused statement, instead of leaving the previous member's values
		// in place.
		stmt.clearBindings();

		Long id = entity.getId();
		if (id != null) {
			// A null id leaves parameter 1 NULL so AUTOINCREMENT assigns it. The bind index is the
			// ordinal plus one.
			stmt.bindLong(1, id);
		}

		String groupId = entity.getGroupId();
		if (groupId != null) {
			stmt.bindString(2, groupId);
		}

		String memberId = entity.getMemberId();
		if (memberId != null) {
			stmt.bindString(3, memberId);
		}

		String memberName = entity.getMemberName();
		if (memberName != null) {
			stmt.bindString(4, memberName);
		}

		String pinyinName = entity.getPinyinName();
		if (pinyinName != null) {
			stmt.bindString(5, pinyinName);
		}
	}

	@Override
	public Long readKey(Cursor cursor, int offset) {
		return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}

	@Override
	public PttGroupMemberEntity readEntity(Cursor cursor, int offset) {
		// Every column goes through isNull, so a NULL in any of them becomes null on the entity
		// rather than an empty string or 0.
		PttGroupMemberEntity entity = new PttGroupMemberEntity( //
			cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
			cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // groupId
			cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // memberId
			cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // memberName
			cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // pinyinName
		);
		return entity;
	}

	@Override
	public void readEntity(Cursor cursor, PttGroupMemberEntity entity, int offset) {
		// Refills an existing entity in place with the same mapping, so the caller keeps the same
		// object.
		entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
		entity.setGroupId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
		entity.setMemberId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
		entity.setMemberName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
		entity.setPinyinName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
	}

	@Override
	protected Long updateKeyAfterInsert(PttGroupMemberEntity entity, long rowId) {
		// Storing the SQLite row id on the entity gives getKey a non-null key after the insert.
		entity.setId(rowId);
		return rowId;
	}

	@Override
	public Long getKey(PttGroupMemberEntity entity) {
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
