/*
 * Maps MediaUploadEntity objects to rows of the MediaUploadInfo table, which has twelve columns
 * keyed by an autoincrement _id, where only the id and resid may be null. bindValues writes an
 * entity into a prepared statement by 1-based parameter position, and the two readEntity methods
 * read the same columns back by 0-based cursor offset. updateKeyAfterInsert copies the new row id
 * into the entity. The column order in Properties, createTable, bindValues and readEntity must
 * stay the same, because each one works by position, not by name.
 */
package com.dalvelio.ptt.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.dalvelio.ptt.db.entity.MediaUploadEntity;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class MediaUploadDao extends AbstractDao<MediaUploadEntity, Long> {

	public static final String TABLENAME = "MediaUploadInfo";

	/** Properties of entity MediaUploadEntity.<br/>
	 * Can be used for QueryBuilder and for referencing column names.
	 */
	public static class Properties {
		/**
		 * The first argument is the column position used by the read and bind methods, and true
		 * marks the primary key, mapped to the _id column.
		 */
		public final static Property Id = new Property(0, Long.class, "id", true, "_id");
		public final static Property MediaType = new Property(1, int.class, "mediaType", false, "MEDIA_TYPE");
		public final static Property MediaDesc = new Property(2, String.class, "mediaDesc", false, "MEDIA_DESC");
		public final static Property Path = new Property(3, String.class, "path", false, "PATH");
		public final static Property Created = new Property(4, long.class, "created", false, "CREATED");
		public final static Property Size = new Property(5, int.class, "size", false, "SIZE");
		public final static Property Seek = new Property(6, int.class, "seek", false, "SEEK");
		public final static Property Status = new Property(7, int.class, "status", false, "STATUS");
		/**
		 * Stored as INTEGER 1 or 0, since SQLite has no boolean type.
		 */
		public final static Property Quality = new Property(8, boolean.class, "quality", false, "QUALITY");
		public final static Property Resid = new Property(9, String.class, "resid", false, "RESID");
		public final static Property Latitude = new Property(10, double.class, "latitude", false, "LATITUDE");
		public final static Property Longitude = new Property(11, double.class, "longitude", false, "LONGITUDE");
	}


	public MediaUploadDao(DaoConfig config) {
		super(config);
	}
	
	public MediaUploadDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	/** Creates the underlying database table. */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		// With ifNotExists true the statement does nothing on an existing table, so any columns
		// that table already has stay unchanged.
		String constraint = ifNotExists? "IF NOT EXISTS ": "";
		db.execSQL("CREATE TABLE " + constraint + "'MediaUploadInfo' (" + //
				"'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
				"'MEDIA_TYPE' INTEGER NOT NULL ," + // 1: mediaType
				"'MEDIA_DESC' TEXT NOT NULL ," + // 2: mediaDesc
				"'PATH' TEXT NOT NULL ," + // 3: path
				"'CREATED' INTEGER NOT NULL ," + // 4: created
				"'SIZE' INTEGER NOT NULL ," + // 5: size
				"'SEEK' INTEGER NOT NULL ," + // 6: seek
				"'STATUS' INTEGER NOT NULL ," + // 7: status
				"'QUALITY' INTEGER NOT NULL ," + // 8: quality
				"'RESID' TEXT," + // 9: resid
				"'LATITUDE' REAL NOT NULL ," + // 10: latitude
				"'LONGITUDE' REAL NOT NULL );"); // 11: longitude
	}

	/** Drops the underlying database table. */
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'MediaUploadInfo'";
		db.execSQL(sql);
	}

	@Override
	protected void bindValues(SQLiteStatement stmt, MediaUploadEntity entity) {
		// Clearing first matters because the statement is reused, so a parameter skipped below,
		// such as a null id or resid, is bound as NULL instead of keeping the previous entity's
		// value.
		stmt.clearBindings();
 
		Long id = entity.getId();
		if (id != null) {
			// A null id leaves _id NULL so that SQLite assigns the next autoincrement value, while
			// a set id is written as given.
			stmt.bindLong(1, id);
		}
		stmt.bindLong(2, entity.getMediaType());
		// MEDIA_DESC and PATH are NOT NULL, and bindString rejects null with
		// IllegalArgumentException, so both must be set before an insert.
		stmt.bindString(3, entity.getMediaDesc());
		stmt.bindString(4, entity.getPath());
		stmt.bindLong(5, entity.getCreated());
		stmt.bindLong(6, entity.getSize());
		stmt.bindLong(7, entity.getSeek());
		stmt.bindLong(8, entity.getStatus());
		// Example: quality true binds 1 and false binds 0, and readEntity turns any nonzero value
		// back into true.
		stmt.bindLong(9, entity.getQuality() ? 1l: 0l);
 
		String resid = entity.getResid();
		if (resid != null) {
			stmt.bindString(10, resid);
		}
		stmt.bindDouble(11, entity.getLatitude());
		stmt.bindDouble(12, entity.getLongitude());
	}

	@Override
	public Long readKey(Cursor cursor, int offset) {
		// The offset lets this DAO read its columns from a cursor that has other columns before
		// them, and with offset 0 the id is column 0.
		return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}    

	@Override
	public MediaUploadEntity readEntity(Cursor cursor, int offset) {
		MediaUploadEntity entity = new MediaUploadEntity( //
			cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
			cursor.getInt(offset + 1), // mediaType
			cursor.getString(offset + 2), // mediaDesc
			cursor.getString(offset + 3), // path
			cursor.getLong(offset + 4), // created
			cursor.getInt(offset + 5), // size
			cursor.getInt(offset + 6), // seek
			cursor.getInt(offset + 7), // status
			cursor.getShort(offset + 8) != 0, // quality
			cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // resid
			cursor.getDouble(offset + 10), // latitude
			cursor.getDouble(offset + 11) // longitude
		);
		return entity;
	}
	 
	@Override
	public void readEntity(Cursor cursor, MediaUploadEntity entity, int offset) {
		entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
		entity.setMediaType(cursor.getInt(offset + 1));
		entity.setMediaDesc(cursor.getString(offset + 2));
		entity.setPath(cursor.getString(offset + 3));
		entity.setCreated(cursor.getLong(offset + 4));
		entity.setSize(cursor.getInt(offset + 5));
		entity.setSeek(cursor.getInt(offset + 6));
		entity.setStatus(cursor.getInt(offset + 7));
		entity.setQuality(cursor.getShort(offset + 8) != 0);
		entity.setResid(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
		entity.setLatitude(cursor.getDouble(offset + 10));
		entity.setLongitude(cursor.getDouble(offset + 11));
	}
	
	@Override
	protected Long updateKeyAfterInsert(MediaUploadEntity entity, long rowId) {
		// Example: inserting an entity with a null id that SQLite stores as row 42 sets the
		// entity's id to 42 and returns 42, so the entity can then be updated or deleted by key.
		entity.setId(rowId);
		return rowId;
	}
	
	@Override
	public Long getKey(MediaUploadEntity entity) {
		// Returns null both for a null entity and for one that has not been inserted yet.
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
