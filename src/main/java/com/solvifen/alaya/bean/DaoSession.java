/*
 * Holds the session's FileBeanDao, built from the master's config for that DAO.
 */
package com.solvifen.alaya.bean;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    private final FileBeanDao fileBeanDao;

    public DaoSession(Database db, IdentityScopeType type,
                      Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // The config is cloned so that this session's identity scope is its own, not one set on
        // the master's shared config.
        DaoConfig fileBeanDaoConfig = daoConfigMap.get(FileBeanDao.class).clone();
        fileBeanDaoConfig.initIdentityScope(type);
        fileBeanDao = new FileBeanDao(fileBeanDaoConfig, this);
        // Registered under FileBean so the session's generic entity calls find this DAO.
        registerDao(FileBean.class, fileBeanDao);
    }

    public FileBeanDao getFileBeanDao() {
        return fileBeanDao;
    }
}
