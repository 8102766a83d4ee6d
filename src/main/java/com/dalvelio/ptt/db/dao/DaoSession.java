/*
 * Gives one database connection a full set of ten DAOs that share the caching policy chosen for
 * this session. The constructor copies each DaoConfig from the master's map and gives the copy its
 * own identity scope. It then builds the matching DAO on that copy and registers it under its
 * entity class, so generic session calls can find the right DAO. clear empties every cache without
 * touching the database.
 */
package com.dalvelio.ptt.db.dao;

import android.database.sqlite.SQLiteDatabase;

import com.dalvelio.ptt.db.entity.ConfigEntity;
import com.dalvelio.ptt.db.entity.GpsEntity;
import com.dalvelio.ptt.db.entity.MediaUploadEntity;
import com.dalvelio.ptt.db.entity.PttCallEntity;
import com.dalvelio.ptt.db.entity.PttCallMemberEntity;
import com.dalvelio.ptt.db.entity.PttContactEntity;
import com.dalvelio.ptt.db.entity.PttDepartEntity;
import com.dalvelio.ptt.db.entity.PttGroupEntity;
import com.dalvelio.ptt.db.entity.PttGroupMemberEntity;
import com.dalvelio.ptt.db.entity.PttMessageEntity;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

	/**
	 * These are per-session copies, and their identity scopes are the caches that clear empties.
	 */
	private final DaoConfig configDaoConfig;
	private final DaoConfig pttContactDaoConfig;
	private final DaoConfig pttDepartDaoConfig;
	private final DaoConfig pttGroupDaoConfig;
	private final DaoConfig pttGroupMemberDaoConfig;
	private final DaoConfig pttMessageDaoConfig;
	private final DaoConfig gpsDaoConfig;
	private final DaoConfig mediaUploadDaoConfig;
	private final DaoConfig pttCallDaoConfig;
	private final DaoConfig pttCallMemberDaoConfig;

	private final ConfigDao configDao;
	private final PttContactDao pttContactDao;
	private final PttDepartDao pttDepartDao;
	private final PttGroupDao pttGroupDao;
	private final PttGroupMemberDao pttGroupMemberDao;
	private final PttMessageDao pttMessageDao;
	private final GpsDao gpsDao;
	private final MediaUploadDao mediaUploadDao;
	private final PttCallDao pttCallDao;
	private final PttCallMemberDao pttCallMemberDao;

	/**
	 * daoConfigMap must hold an entry for each of the ten DAO classes, otherwise get returns null
	 * and the clone call throws NullPointerException.
	 */
	public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
			daoConfigMap) {
		super(db);

		// Cloning keeps this session's identity scope apart from the master's config and from
		// other sessions built on the same map.
		configDaoConfig = daoConfigMap.get(ConfigDao.class).clone();
		configDaoConfig.initIdentityScope(type);

		pttContactDaoConfig = daoConfigMap.get(PttContactDao.class).clone();
		pttContactDaoConfig.initIdentityScope(type);

		pttDepartDaoConfig = daoConfigMap.get(PttDepartDao.class).clone();
		pttDepartDaoConfig.initIdentityScope(type);

		pttGroupDaoConfig = daoConfigMap.get(PttGroupDao.class).clone();
		pttGroupDaoConfig.initIdentityScope(type);

		pttGroupMemberDaoConfig = daoConfigMap.get(PttGroupMemberDao.class).clone();
		pttGroupMemberDaoConfig.initIdentityScope(type);

		pttMessageDaoConfig = daoConfigMap.get(PttMessageDao.class).clone();
		pttMessageDaoConfig.initIdentityScope(type);

		gpsDaoConfig = daoConfigMap.get(GpsDao.class).clone();
		gpsDaoConfig.initIdentityScope(type);

		mediaUploadDaoConfig = daoConfigMap.get(MediaUploadDao.class).clone();
		mediaUploadDaoConfig.initIdentityScope(type);

		pttCallDaoConfig = daoConfigMap.get(PttCallDao.class).clone();
		pttCallDaoConfig.initIdentityScope(type);

		pttCallMemberDaoConfig = daoConfigMap.get(PttCallMemberDao.class).clone();
		pttCallMemberDaoConfig.initIdentityScope(type);

		// The DAOs are built only after their configs are cloned and scoped, since each DAO takes
		// its identity scope from the config it receives.
		configDao = new ConfigDao(configDaoConfig, this);
		pttContactDao = new PttContactDao(pttContactDaoConfig, this);
		pttDepartDao = new PttDepartDao(pttDepartDaoConfig, this);
		pttGroupDao = new PttGroupDao(pttGroupDaoConfig, this);
		pttGroupMemberDao = new PttGroupMemberDao(pttGroupMemberDaoConfig, this);
		pttMessageDao = new PttMessageDao(pttMessageDaoConfig, this);
		gpsDao = new GpsDao(gpsDaoConfig, this);
		mediaUploadDao = new MediaUploadDao(mediaUploadDaoConfig, this);
		pttCallDao = new PttCallDao(pttCallDaoConfig, this);
		pttCallMemberDao = new PttCallMemberDao(pttCallMemberDaoConfig, this);

		// Registration maps each entity class to its DAO, which the base session uses to route
		// insert, update, delete and load calls made with an entity object.
		registerDao(ConfigEntity.class, configDao);
		registerDao(PttContactEntity.class, pttContactDao);
		registerDao(PttDepartEntity.class, pttDepartDao);
		registerDao(PttGroupEntity.class, pttGroupDao);
		registerDao(PttGroupMemberEntity.class, pttGroupMemberDao);
		registerDao(PttMessageEntity.class, pttMessageDao);
		registerDao(GpsEntity.class, gpsDao);
		registerDao(MediaUploadEntity.class, mediaUploadDao);
		registerDao(PttCallEntity.class, pttCallDao);
		registerDao(PttCallMemberEntity.class, pttCallMemberDao);
	}

	/**
	 * Dropping the cached entities makes later loads read fresh rows instead of returning
	 * instances that were changed or deleted elsewhere, and the rows in the database are left as
	 * they are.
	 */
	public void clear() {
		configDaoConfig.getIdentityScope().clear();
		pttContactDaoConfig.getIdentityScope().clear();
		pttDepartDaoConfig.getIdentityScope().clear();
		pttGroupDaoConfig.getIdentityScope().clear();
		pttGroupMemberDaoConfig.getIdentityScope().clear();
		pttMessageDaoConfig.getIdentityScope().clear();
		gpsDaoConfig.getIdentityScope().clear();
		mediaUploadDaoConfig.getIdentityScope().clear();
		pttCallDaoConfig.getIdentityScope().clear();
		pttCallMemberDaoConfig.getIdentityScope().clear();
	}

	/**
	 * Each getter returns the same DAO instance for the life of this session.
	 */
	public ConfigDao getConfigDao() {
		return configDao;
	}

	public PttContactDao getPttContactDao() {
		return pttContactDao;
	}

	public PttDepartDao getPttDepartDao() {
		return pttDepartDao;
	}

	public PttGroupDao getPttGroupDao() {
		return pttGroupDao;
	}

	public PttGroupMemberDao getPttGroupMemberDao() {
		return pttGroupMemberDao;
	}

	public PttMessageDao getPttMessageDao() {
		return pttMessageDao;
	}

	public GpsDao getGpsDao() {
		return gpsDao;
	}

	public MediaUploadDao getMediaUploadDao() {
		return mediaUploadDao;
	}

	public PttCallDao getPttCallDao() {
		return pttCallDao;
	}

	public PttCallMemberDao getPttCallMemberDao() {
		return pttCallMemberDao;
	}

}
