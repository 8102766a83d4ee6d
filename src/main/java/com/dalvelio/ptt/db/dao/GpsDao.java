/*
 * A greenDAO AbstractDao subclass that stores GpsEntity objects in GpsInfo: an autoincrement key
 * plus three required columns, latitude and longitude as REAL and a creation value as INTEGER. The
 * three value fields are primitives, so bindValues binds them on every write and the readers take
 * them without null checks. Only the key may be null, and it is filled in from SQLite's row id
 * after an insert. Properties, createTable, bindValues and both readers must list the columns in
 * the same order.
 */
package com.dalvelio.ptt.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.dalvelio.ptt.db.entity.GpsEntity;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * Maps GpsEntity to table GpsInfo: the fixes waiting to be reported.
 */
public class GpsDao extends AbstractDao<GpsEntity, Long> {

	public static final String TABLENAME = "GpsInfo";

	public static class Properties {
		public final static Property Id = new Property(0, Long.class, "id", true, "_id");
		/**
		 * Declared with double.class, a primitive, which matches the NOT NULL REAL column.
		 */
		public final static Property Latitude = new Property(1, double.class, "latitude", false, "LATITUDE");
		public final static Property Longitude = new Property(2, double.class, "longitude", false, "LONGITUDE");
		public final static Property Created = new Property(3, long.class, "created", false, "CREATED");
	}

	public GpsDao(DaoConfig config) {
		super(config);
	}

	public GpsDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	/** Creates the underlying database table. */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		String constraint = ifNotExists? "IF NOT EXISTS ": "";
		db.execSQL("CREATE TABLE " + constraint + "'GpsInfo' (" + //
				"'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
				"'LATITUDE' REAL NOT NULL ," + // 1: latitude
				"'LONGITUDE' REAL NOT NULL ," + // 2: longitude
				"'CREATED' INTEGER NOT NULL );"); // 3: created
	}

	/** Drops the underlying database table. */
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		// With ifExists false, dropping a missing table makes execSQL throw an SQLException.
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'GpsInfo'";
		db.execSQL(sql);
	}

	@Override
	protected void bindValues(SQLiteStatement stmt, GpsEntity entity) {
		// After this point only the id can be left unbound; the other three parameters are bound
		// on every call.
		stmt.clearBindings();

		Long id = entity.getId();
		if (id != null) {
			// A null id is left unbound, so AUTOINCREMENT picks the key.
			stmt.bindLong(1, id);
		}
		stmt.bindDouble(2, entity.getLatitude());
		stmt.bindDouble(3, entity.getLongitude());
		stmt.bindLong(4, entity.getCreated());
	}

	@Override
	public Long readKey(Cursor cursor, int offset) {
		return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}

	@Override
	public GpsEntity readEntity(Cursor cursor, int offset) {
		// Columns offset + 1 to offset + 3 are read directly, since NOT NULL columns cannot hold
		// NULL.
		GpsEntity entity = new GpsEntity( //
			cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
			cursor.getDouble(offset + 1), // latitude
			cursor.getDouble(offset + 2), // longitude
			cursor.getLong(offset + 3) // created
		);
		return entity;
	}

	@Override
	public void readEntity(Cursor cursor, GpsEntity entity, int offset) {
		// Fills an existing entity in place with the same mapping as the constructor form above.
		entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
		entity.setLatitude(cursor.getDouble(offset + 1));
		entity.setLongitude(cursor.getDouble(offset + 2));
		entity.setCreated(cursor.getLong(offset + 3));
	}

	@Override
	protected Long updateKeyAfterInsert(GpsEntity entity, long rowId) {
		// Gives the entity its new row id, so later updates and deletes can find the row.
		entity.setId(rowId);
		return rowId;
	}

	@Override
	public Long getKey(GpsEntity entity) {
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
