/*
 * A greenDAO AbstractDao subclass that turns ConfigEntity objects into rows of ConfigInfo and
 * back: three nullable text columns plus an autoincrement key. Properties, createTable, bindValues
 * and both readEntity methods list the columns in the same order, and they must stay that way.
 * Statement parameters are numbered from 1, while cursor columns are numbered from offset. The
 * table's UNIQUE clause with ON CONFLICT REPLACE makes SQLite delete an older row with the same
 * service name and config name whenever another row with that pair is written.
 */
package com.dalvelio.ptt.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.dalvelio.ptt.db.entity.ConfigEntity;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * Maps ConfigEntity to table ConfigInfo. A service keeps at most one row per config name, so
 * insertOrReplace overwrites the row of the same service and name, and getConfig may use unique().
 */
public class ConfigDao extends AbstractDao<ConfigEntity, Long> {

	public static final String TABLENAME = "ConfigInfo";

	public static class Properties {
		/**
		 * Each Property's ordinal is its column position; bindValues uses ordinal + 1 as the
		 * parameter index.
		 */
		public final static Property Id = new Property(0, Long.class, "id", true, "_id");
		public final static Property ServiceName = new Property(1, String.class, "serviceName", false, "SERVICE_NAME");
		public final static Property ConfigName = new Property(2, String.class, "configName", false, "CONFIG_NAME");
		public final static Property ConfigValue = new Property(3, String.class, "configValue", false, "CONFIG_VALUE");
	}

	public ConfigDao(DaoConfig config) {
		super(config);
	}

	public ConfigDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	/** Creates the underlying database table. */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		String constraint = ifNotExists? "IF NOT EXISTS ": "";
		// The conflict rule applies to any write that hits an existing name pair. The replacing
		// row gets a fresh _id when no id is bound.
		db.execSQL("CREATE TABLE " + constraint + "'ConfigInfo' (" + //
				"'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
				"'SERVICE_NAME' TEXT ," + // 1: serviceName
				"'CONFIG_NAME' TEXT ," + // 2: configName
				"'CONFIG_VALUE' TEXT ," + // 3: configValue
				"UNIQUE ('SERVICE_NAME', 'CONFIG_NAME') ON CONFLICT REPLACE);");
	}

	/** Drops the underlying database table. */
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		// With ifExists false, dropping a missing table makes execSQL throw an SQLException.
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ConfigInfo'";
		db.execSQL(sql);
	}

	@Override
	protected void bindValues(SQLiteStatement stmt, ConfigEntity entity) {
		// Clearing first leaves every skipped parameter NULL, so a null field is stored as NULL
		// and never as a value bound for an earlier entity.
		stmt.clearBindings();

		Long id = entity.getId();
		// A null id is left unbound, so AUTOINCREMENT assigns the key.
		if (id != null) {
			stmt.bindLong(1, id);
		}

		String serviceName = entity.getServiceName();
		if (serviceName != null) {
			stmt.bindString(2, serviceName);
		}

		String configName = entity.getConfigName();
		if (configName != null) {
			stmt.bindString(3, configName);
		}

		String configValue = entity.getConfigValue();
		if (configValue != null) {
			stmt.bindString(4, configValue);
		}
	}

	@Override
	public Long readKey(Cursor cursor, int offset) {
		// offset is where this table's columns start in the cursor row.
		return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}

	@Override
	public ConfigEntity readEntity(Cursor cursor, int offset) {
		ConfigEntity entity = new ConfigEntity( //
			cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
			cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // serviceName
			cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // configName
			cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // configValue
		);
		return entity;
	}

	@Override
	public void readEntity(Cursor cursor, ConfigEntity entity, int offset) {
		// Fills an existing entity with the same column mapping as the constructor form above, so
		// the two must change together.
		entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
		entity.setServiceName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
		entity.setConfigName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
		entity.setConfigValue(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
	}

	@Override
	protected Long updateKeyAfterInsert(ConfigEntity entity, long rowId) {
		// Copies SQLite's new row id into the entity, so the entity carries its key after the
		// insert.
		entity.setId(rowId);
		return rowId;
	}

	@Override
	public Long getKey(ConfigEntity entity) {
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
