/*
 * Defines schema version 11 for ten DAO-managed tables and creates or drops all of them in one
 * call. An Android SQLiteOpenHelper subclass creates the tables for a new database, and the
 * development helper meets any version change by dropping and recreating them all, which loses
 * every stored row. The usual order is to open a database through a helper, wrap it in a
 * DaoMaster, then call newSession to get the DAOs.
 */
package com.dalvelio.ptt.db.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {
	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade on existing databases opened
	 * through these helpers.
	 */
	public static final int SCHEMA_VERSION = 11;

	/** Creates underlying database table using DAOs. */
	public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
		// With ifNotExists false, a table that already exists makes execSQL throw.
		ConfigDao.createTable(db, ifNotExists);
		PttContactDao.createTable(db, ifNotExists);
		PttDepartDao.createTable(db, ifNotExists);
		PttGroupDao.createTable(db, ifNotExists);
		PttGroupMemberDao.createTable(db, ifNotExists);
		PttMessageDao.createTable(db, ifNotExists);
		GpsDao.createTable(db, ifNotExists);
		MediaUploadDao.createTable(db, ifNotExists);
		PttCallDao.createTable(db, ifNotExists);
		PttCallMemberDao.createTable(db, ifNotExists);
	}

	/** Drops underlying database table using DAOs. */
	public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
		ConfigDao.dropTable(db, ifExists);
		PttContactDao.dropTable(db, ifExists);
		PttDepartDao.dropTable(db, ifExists);
		PttGroupDao.dropTable(db, ifExists);
		PttGroupMemberDao.dropTable(db, ifExists);
		PttMessageDao.dropTable(db, ifExists);
		GpsDao.dropTable(db, ifExists);
		MediaUploadDao.dropTable(db, ifExists);
		PttCallDao.dropTable(db, ifExists);
		PttCallMemberDao.dropTable(db, ifExists);
	}

	/**
	 * Left abstract because onUpgrade is not implemented here, so a subclass decides how to
	 * migrate.
	 */
	public static abstract class OpenHelper extends SQLiteOpenHelper {

		public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
			super(context, name, factory, SCHEMA_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
			// Passing false is enough because SQLiteOpenHelper calls onCreate only for a database
			// that has no schema version yet.
			createAllTables(db, false);
		}
	}

	/** WARNING: Drops all tables on upgrade! */
	public static class DevOpenHelper extends OpenHelper {
		public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
			super(context, name, factory);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
			// Passing ifExists true keeps the drop from failing on a table that the older schema
			// lacked, and onCreate then builds the current schema with every table empty.
			dropAllTables(db, true);
			onCreate(db);
		}
	}

	public DaoMaster(SQLiteDatabase db) {
		super(db, SCHEMA_VERSION);
		// Each registration builds the DaoConfig that newSession passes to DaoSession, and a DAO
		// left out here makes the DaoSession constructor fail.
		registerDaoClass(ConfigDao.class);
		registerDaoClass(PttContactDao.class);
		registerDaoClass(PttDepartDao.class);
		registerDaoClass(PttGroupDao.class);
		registerDaoClass(PttGroupMemberDao.class);
		registerDaoClass(PttMessageDao.class);
		registerDaoClass(GpsDao.class);
		registerDaoClass(MediaUploadDao.class);
		registerDaoClass(PttCallDao.class);
		registerDaoClass(PttCallMemberDao.class);
	}

	@Override
	public DaoSession newSession() {
		return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
	}

	@Override
	public DaoSession newSession(IdentityScopeType type) {
		return new DaoSession(db, type, daoConfigMap);
	}

}
