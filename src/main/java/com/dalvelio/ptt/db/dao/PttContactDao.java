/*
 * Converts PttContactEntity objects to and from ContactInfo rows for greenDAO's AbstractDao. The
 * Properties ordinals, the column order in createTable, the 1-based indices in bindValues and the
 * offset+ordinal reads in both readEntity methods all share one order. That order runs from the
 * key through five text fields and ends with contactStatus at 6 and departId at 7. An insert with
 * a null id lets SQLite assign _id, which updateKeyAfterInsert copies back into the entity.
 */
package com.dalvelio.ptt.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.dalvelio.ptt.db.entity.PttContactEntity;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * Maps PttContactEntity to table ContactInfo. The status column is named contactStatus, as the raw
 * SQL of PttDBInterface.resetContactStatus writes it.
 */
public class PttContactDao extends AbstractDao<PttContactEntity, Long> {

	public static final String TABLENAME = "ContactInfo";

	public static class Properties {
		public final static Property Id = new Property(0, Long.class, "id", true, "_id");
		public final static Property ContactId = new Property(1, String.class, "contactId", false, "CONTACT_ID");
		public final static Property ContactName = new Property(2, String.class, "contactName", false, "CONTACT_NAME");
		public final static Property PinyinName = new Property(3, String.class, "pinyinName", false, "PINYIN_NAME");
		public final static Property Phone = new Property(4, String.class, "phone", false, "PHONE");
		public final static Property ShortPhone = new Property(5, String.class, "shortPhone", false, "SHORT_PHONE");
		/**
		 * This column's database name equals its field name, unlike the upper-case names of the
		 * other columns. Renaming it here without also renaming it in createTable would break
		 * every query built from this Property.
		 */
		public final static Property ContactStatus = new Property(6, int.class, "contactStatus", false, "contactStatus");
		/**
		 * departId is an int column, unlike the text contactId. Its ordinal 7 is the last
		 * position, so it binds at index 8 and is read at offset + 7.
		 */
		public final static Property DepartId = new Property(7, int.class, "departId", false, "DEPART_ID");
	}

	public PttContactDao(DaoConfig config) {
		super(config);
	}

	public PttContactDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	/** Creates the underlying database table. */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		String constraint = ifNotExists? "IF NOT EXISTS ": "";
		// IF NOT EXISTS makes a repeated call do nothing; without it, creating over an existing
		// ContactInfo table raises an SQLite error. Both trailing int columns are NOT NULL because
		// their fields are primitives.
		db.execSQL("CREATE TABLE " + constraint + "'ContactInfo' (" + //
				"'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
				"'CONTACT_ID' TEXT ," + // 1: contactId
				"'CONTACT_NAME' TEXT ," + // 2: contactName
				"'PINYIN_NAME' TEXT ," + // 3: pinyinName
				"'PHONE' TEXT ," + // 4: phone
				"'SHORT_PHONE' TEXT ," + // 5: shortPhone
				"'contactStatus' INTEGER NOT NULL ," + // 6: contactStatus
				"'DEPART_ID' INTEGER NOT NULL );"); // 7: departId
	}

	/** Drops the underlying database table. */
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ContactInfo'";
		db.execSQL(sql);
	}

	@Override
	protected void bindValues(SQLiteStatement stmt, PttContactEntity entity) {
		// A reused statement would otherwise keep the previous entity's values. Clearing first
		// means a skipped null field below is stored as NULL.
		stmt.clearBindings();

		Long id = entity.getId();
		if (id != null) {
			// A null id leaves parameter 1 NULL, so AUTOINCREMENT picks the key. An id that is set
			// is written as given.
			stmt.bindLong(1, id);
		}

		String contactId = entity.getContactId();
		if (contactId != null) {
			stmt.bindString(2, contactId);
		}

		String contactName = entity.getContactName();
		if (contactName != null) {
			stmt.bindString(3, contactName);
		}

		String pinyinName = entity.getPinyinName();
		if (pinyinName != null) {
			stmt.bindString(4, pinyinName);
		}

		String phone = entity.getPhone();
		if (phone != null) {
			stmt.bindString(5, phone);
		}

		String shortPhone = entity.getShortPhone();
		if (shortPhone != null) {
			// The five text fields, contactId through shortPhone, are bound only when non-null.
			// For example, an entity whose phone is null leaves parameter 5 NULL, and readEntity
			// later reads that column back as null.
			stmt.bindString(6, shortPhone);
		}
		// Both int fields are bound unconditionally, at indices 7 and 8, because primitives have
		// no null form and their columns reject NULL.
		stmt.bindLong(7, entity.getContactStatus());
		stmt.bindLong(8, entity.getDepartId());
	}

	@Override
	public Long readKey(Cursor cursor, int offset) {
		return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}

	@Override
	public PttContactEntity readEntity(Cursor cursor, int offset) {
		// Builds a new entity from the row. Each text column goes through isNull so that SQL NULL
		// becomes Java null, while the two NOT NULL int columns are read directly with getInt.
		PttContactEntity entity = new PttContactEntity( //
			cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
			cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // contactId
			cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // contactName
			cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // pinyinName
			cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // phone
			cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // shortPhone
			cursor.getInt(offset + 6), // contactStatus
			cursor.getInt(offset + 7) // departId
		);
		return entity;
	}

	@Override
	public void readEntity(Cursor cursor, PttContactEntity entity, int offset) {
		// Refills an existing entity in place with the same column mapping as the constructor
		// form, so the caller keeps the same object.
		entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
		entity.setContactId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
		entity.setContactName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
		entity.setPinyinName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
		entity.setPhone(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
		entity.setShortPhone(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
		entity.setContactStatus(cursor.getInt(offset + 6));
		entity.setDepartId(cursor.getInt(offset + 7));
	}

	@Override
	protected Long updateKeyAfterInsert(PttContactEntity entity, long rowId) {
		// Storing the SQLite row id on the entity gives getKey a non-null key after the insert.
		entity.setId(rowId);
		return rowId;
	}

	@Override
	public Long getKey(PttContactEntity entity) {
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
