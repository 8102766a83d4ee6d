/*
 * Converts PttDepartEntity objects to and from DepartInfo rows for greenDAO's AbstractDao, in the
 * shared order id, departId, pinyinName, status, priority. That order fixes the Properties
 * ordinals, the column order in createTable, the 1-based bind indices and the cursor offsets read
 * back. A null id on insert lets SQLite assign _id, which updateKeyAfterInsert stores on the
 * entity.
 */
package com.dalvelio.ptt.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.dalvelio.ptt.db.entity.PttDepartEntity;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * Maps PttDepartEntity to table DepartInfo, keyed by the Long id stored in column _id.
 */
public class PttDepartDao extends AbstractDao<PttDepartEntity, Long> {

	public static final String TABLENAME = "DepartInfo";

	public static class Properties {
		public final static Property Id = new Property(0, Long.class, "id", true, "_id");
		/**
		 * departId is a primitive int here, so every row carries one. Its column is NOT NULL and
		 * it is always bound.
		 */
		public final static Property DepartId = new Property(1, int.class, "departId", false, "DEPART_ID");
		public final static Property PinyinName = new Property(2, String.class, "pinyinName", false, "PINYIN_NAME");
		public final static Property Status = new Property(3, int.class, "status", false, "STATUS");
		public final static Property Priority = new Property(4, int.class, "priority", false, "PRIORITY");
	}

	public PttDepartDao(DaoConfig config) {
		super(config);
	}

	public PttDepartDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	/** Creates the underlying database table. */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		String constraint = ifNotExists? "IF NOT EXISTS ": "";
		// With ifNotExists true a repeated call does nothing. With false, SQLite raises an error
		// if DepartInfo already exists.
		db.execSQL("CREATE TABLE " + constraint + "'DepartInfo' (" + //
				"'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
				"'DEPART_ID' INTEGER NOT NULL ," + // 1: departId
				"'PINYIN_NAME' TEXT ," + // 2: pinyinName
				"'STATUS' INTEGER NOT NULL ," + // 3: status
				"'PRIORITY' INTEGER NOT NULL );"); // 4: priority
	}

	/** Drops the underlying database table. */
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'DepartInfo'";
		db.execSQL(sql);
	}

	@Override
	protected void bindValues(SQLiteStatement stmt, PttDepartEntity entity) {
		// Clearing first matters for pinyinName, the only nullable field besides the key. Without
		// it, a reused statement would keep the previous entity's name when this entity's name is
		// null.
		stmt.clearBindings();

		Long id = entity.getId();
		if (id != null) {
			stmt.bindLong(1, id);
		}
		// Three of the four non-key fields are primitives bound without a check. Only pinyinName,
		// at index 3, can be left NULL.
		stmt.bindLong(2, entity.getDepartId());

		String pinyinName = entity.getPinyinName();
		if (pinyinName != null) {
			stmt.bindString(3, pinyinName);
		}
		stmt.bindLong(4, entity.getStatus());
		stmt.bindLong(5, entity.getPriority());
	}

	@Override
	public Long readKey(Cursor cursor, int offset) {
		return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}

	@Override
	public PttDepartEntity readEntity(Cursor cursor, int offset) {
		// departId, status and priority are read directly with getInt because their columns are
		// NOT NULL. Only _id and pinyinName go through isNull.
		PttDepartEntity entity = new PttDepartEntity( //
			cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
			cursor.getInt(offset + 1), // departId
			cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // pinyinName
			cursor.getInt(offset + 3), // status
			cursor.getInt(offset + 4) // priority
		);
		return entity;
	}

	@Override
	public void readEntity(Cursor cursor, PttDepartEntity entity, int offset) {
		entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
		entity.setDepartId(cursor.getInt(offset + 1));
		entity.setPinyinName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
		entity.setStatus(cursor.getInt(offset + 3));
		entity.setPriority(cursor.getInt(offset + 4));
	}

	@Override
	protected Long updateKeyAfterInsert(PttDepartEntity entity, long rowId) {
		// Storing the SQLite row id on the entity gives getKey a non-null key after the insert.
		entity.setId(rowId);
		return rowId;
	}

	@Override
	public Long getKey(PttDepartEntity entity) {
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
