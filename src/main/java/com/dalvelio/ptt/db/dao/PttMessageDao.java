/*
 * Converts PttMessageEntity objects to and from MessageInfo rows for greenDAO's AbstractDao.
 * Eleven columns share one order across the Properties ordinals, createTable, the 1-based bind
 * indices and the offset+ordinal cursor reads. After the key come five nullable text fields, then
 * the primitives created, msgType, directory, status and duringTime. A null id on insert lets
 * SQLite assign _id, which updateKeyAfterInsert copies back into the entity.
 */
package com.dalvelio.ptt.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.dalvelio.ptt.db.entity.PttMessageEntity;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * Maps PttMessageEntity to table MessageInfo, keyed by the Long id stored in column _id.
 */
public class PttMessageDao extends AbstractDao<PttMessageEntity, Long> {

	public static final String TABLENAME = "MessageInfo";

	public static class Properties {
		public final static Property Id = new Property(0, Long.class, "id", true, "_id");
		public final static Property CallId = new Property(1, String.class, "callId", false, "CALL_ID");
		public final static Property FromId = new Property(2, String.class, "fromId", false, "FROM_ID");
		public final static Property Content = new Property(3, String.class, "content", false, "CONTENT");
		public final static Property Url = new Property(4, String.class, "url", false, "URL");
		public final static Property Path = new Property(5, String.class, "path", false, "PATH");
		/**
		 * created is the only long field besides the key. It must stay long here, in bindValues
		 * and in the getLong reads, because reading it with getInt would truncate values above
		 * 2147483647.
		 */
		public final static Property Created = new Property(6, long.class, "created", false, "CREATED");
		public final static Property MsgType = new Property(7, int.class, "msgType", false, "MSG_TYPE");
		public final static Property Directory = new Property(8, int.class, "directory", false, "DIRECTORY");
		public final static Property Status = new Property(9, int.class, "status", false, "STATUS");
		/**
		 * duringTime has the last ordinal, 10, so it binds at index 11 and is read at offset + 10.
		 */
		public final static Property DuringTime = new Property(10, int.class, "duringTime", false, "DURING_TIME");
	}

	public PttMessageDao(DaoConfig config) {
		super(config);
	}

	public PttMessageDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	/** Creates the underlying database table. */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		String constraint = ifNotExists? "IF NOT EXISTS ": "";
		// IF NOT EXISTS makes a repeated call do nothing; without it, SQLite raises an error if
		// MessageInfo already exists. The five primitive fields get NOT NULL columns.
		db.execSQL("CREATE TABLE " + constraint + "'MessageInfo' (" + //
				"'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
				"'CALL_ID' TEXT ," + // 1: callId
				"'FROM_ID' TEXT ," + // 2: fromId
				"'CONTENT' TEXT ," + // 3: content
				"'URL' TEXT ," + // 4: url
				"'PATH' TEXT ," + // 5: path
				"'CREATED' INTEGER NOT NULL ," + // 6: created
				"'MSG_TYPE' INTEGER NOT NULL ," + // 7: msgType
				"'DIRECTORY' INTEGER NOT NULL ," + // 8: directory
				"'STATUS' INTEGER NOT NULL ," + // 9: status
				"'DURING_TIME' INTEGER NOT NULL );"); // 10: duringTime
	}

	/** Drops the underlying database table. */
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'MessageInfo'";
		db.execSQL(sql);
	}

	@Override
	protected void bindValues(SQLiteStatement stmt, PttMessageEntity entity) {
		// Five text fields are bound only when non-null. Clearing first stops a reused statement
		// from keeping the previous message's content, url or path.
		stmt.clearBindings();

		Long id = entity.getId();
		if (id != null) {
			// A null id leaves parameter 1 NULL so AUTOINCREMENT assigns it. The bind index is the
			// ordinal plus one.
			stmt.bindLong(1, id);
		}

		String callId = entity.getCallId();
		if (callId != null) {
			stmt.bindString(2, callId);
		}

		String fromId = entity.getFromId();
		if (fromId != null) {
			stmt.bindString(3, fromId);
		}

		String content = entity.getContent();
		if (content != null) {
			stmt.bindString(4, content);
		}

		String url = entity.getUrl();
		if (url != null) {
			stmt.bindString(5, url);
		}

		String path = entity.getPath();
		if (path != null) {
			stmt.bindString(6, path);
		}
		// The five primitives are bound without checks at indices 7 to 11. bindLong takes a long,
		// so the int fields widen without loss.
		stmt.bindLong(7, entity.getCreated());
		stmt.bindLong(8, entity.getMsgType());
		stmt.bindLong(9, entity.getDirectory());
		stmt.bindLong(10, entity.getStatus());
		stmt.bindLong(11, entity.getDuringTime());
	}

	@Override
	public Long readKey(Cursor cursor, int offset) {
		return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}

	@Override
	public PttMessageEntity readEntity(Cursor cursor, int offset) {
		// Text columns pass through isNull to keep SQL NULL as Java null. created is read with
		// getLong and the four int columns with getInt, so values written by bindValues come back
		// unchanged.
		PttMessageEntity entity = new PttMessageEntity( //
			cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
			cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // callId
			cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // fromId
			cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // content
			cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // url
			cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // path
			cursor.getLong(offset + 6), // created
			cursor.getInt(offset + 7), // msgType
			cursor.getInt(offset + 8), // directory
			cursor.getInt(offset + 9), // status
			cursor.getInt(offset + 10) // duringTime
		);
		return entity;
	}

	@Override
	public void readEntity(Cursor cursor, PttMessageEntity entity, int offset) {
		// Refills an existing entity in place with the same mapping as the constructor form, so
		// the caller keeps the same object.
		entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
		entity.setCallId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
		entity.setFromId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
		entity.setContent(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
		entity.setUrl(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
		entity.setPath(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
		entity.setCreated(cursor.getLong(offset + 6));
		entity.setMsgType(cursor.getInt(offset + 7));
		entity.setDirectory(cursor.getInt(offset + 8));
		entity.setStatus(cursor.getInt(offset + 9));
		entity.setDuringTime(cursor.getInt(offset + 10));
	}

	@Override
	protected Long updateKeyAfterInsert(PttMessageEntity entity, long rowId) {
		// Storing the SQLite row id on the entity gives getKey a non-null key after the insert.
		entity.setId(rowId);
		return rowId;
	}

	@Override
	public Long getKey(PttMessageEntity entity) {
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
