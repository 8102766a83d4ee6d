/*
 * Converts PttCallMemberEntity objects to and from rows of the CallMemberInfo table for greenDAO's
 * AbstractDao. One column order, id, callId, memberId, memberName, pinyinName, status, is shared
 * by the Properties ordinals, the column list in createTable, the 1-based bind indices in
 * bindValues and the offset+ordinal reads in both readEntity methods. When an entity with a null
 * id is inserted, _id is left unbound and SQLite assigns the next row id. updateKeyAfterInsert
 * then copies that id back into the entity, so getKey returns it from then on.
 */
package com.dalvelio.ptt.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.dalvelio.ptt.db.entity.PttCallMemberEntity;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * Maps PttCallMemberEntity to table CallMemberInfo, keyed by the Long id stored in column _id.
 */
public class PttCallMemberDao extends AbstractDao<PttCallMemberEntity, Long> {

	public static final String TABLENAME = "CallMemberInfo";

	public static class Properties {
		/**
		 * Ordinal 0 and the primary-key flag make _id the key read by readKey and returned by
		 * getKey. Each ordinal here must equal the column's position in createTable.
		 */
		public final static Property Id = new Property(0, Long.class, "id", true, "_id");
		public final static Property CallId = new Property(1, String.class, "callId", false, "CALL_ID");
		public final static Property MemberId = new Property(2, String.class, "memberId", false, "MEMBER_ID");
		public final static Property MemberName = new Property(3, String.class, "memberName", false, "MEMBER_NAME");
		public final static Property PinyinName = new Property(4, String.class, "pinyinName", false, "PINYIN_NAME");
		/**
		 * status is a primitive int rather than a boxed type, so it has no null form and its
		 * column is declared NOT NULL.
		 */
		public final static Property Status = new Property(5, int.class, "status", false, "STATUS");
	}

	public PttCallMemberDao(DaoConfig config) {
		super(config);
	}

	public PttCallMemberDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	/** Creates the underlying database table. */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		// With ifNotExists true the statement begins CREATE TABLE IF NOT EXISTS 'CallMemberInfo',
		// so a repeated call does nothing. With false, SQLite raises an error if the table already
		// exists.
		String constraint = ifNotExists? "IF NOT EXISTS ": "";
		db.execSQL("CREATE TABLE " + constraint + "'CallMemberInfo' (" + //
				"'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
				"'CALL_ID' TEXT ," + // 1: callId
				"'MEMBER_ID' TEXT ," + // 2: memberId
				"'MEMBER_NAME' TEXT ," + // 3: memberName
				"'PINYIN_NAME' TEXT ," + // 4: pinyinName
				"'STATUS' INTEGER NOT NULL );"); // 5: status
	}

	/** Drops the underlying database table. */
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CallMemberInfo'";
		db.execSQL(sql);
	}

	@Override
	protected void bindValues(SQLiteStatement stmt, PttCallMemberEntity entity) {
		// The statement can be reused across entities, so the previous entity's bindings are
		// cleared first. A field skipped below because it is null is then bound as NULL instead of
		// keeping an old value.
		stmt.clearBindings();

		Long id = entity.getId();
		if (id != null) {
			// The bind index is the property ordinal plus one, because SQLite parameters are
			// 1-based. A null id stays NULL, so AUTOINCREMENT supplies the key.
			stmt.bindLong(1, id);
		}

		String callId = entity.getCallId();
		if (callId != null) {
			stmt.bindString(2, callId);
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
		// status is a primitive, so it is bound without a null check, matching its NOT NULL
		// column.
		stmt.bindLong(6, entity.getStatus());
	}

	@Override
	public Long readKey(Cursor cursor, int offset) {
		// offset is the cursor position of this table's first column, 0 for a plain query on this
		// table. A NULL _id yields a null key.
		return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}

	@Override
	public PttCallMemberEntity readEntity(Cursor cursor, int offset) {
		PttCallMemberEntity entity = new PttCallMemberEntity( //
			cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
			cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // callId
			cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // memberId
			cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // memberName
			cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // pinyinName
			cursor.getInt(offset + 5) // status
		);
		return entity;
	}

	@Override
	public void readEntity(Cursor cursor, PttCallMemberEntity entity, int offset) {
		// Uses the same column-to-field mapping as the constructor form above, but writes into an
		// existing entity, so the caller keeps the same object.
		entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
		entity.setCallId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
		entity.setMemberId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
		entity.setMemberName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
		entity.setPinyinName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
		entity.setStatus(cursor.getInt(offset + 5));
	}

	@Override
	protected Long updateKeyAfterInsert(PttCallMemberEntity entity, long rowId) {
		// rowId is the row id SQLite returned for the insert. Storing it on the entity gives
		// getKey a non-null key for later updates and deletes.
		entity.setId(rowId);
		return rowId;
	}

	@Override
	public Long getKey(PttCallMemberEntity entity) {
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
