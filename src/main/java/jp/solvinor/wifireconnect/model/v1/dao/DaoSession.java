/*
 * Holds the session's single LogDao. It is built from a clone of the master's LogDao config, so
 * the identity scope set here belongs to this session alone. Registering it under Log lets the
 * session's generic entity methods find the DAO for Log objects.
 */
package jp.solvinor.wifireconnect.model.v1.dao;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {
    private final LogDao logDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type,
                      Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        DaoConfig logDaoConfig = daoConfigMap.get(LogDao.class).clone();
        logDaoConfig.initIdentityScope(type);
        logDao = new LogDao(logDaoConfig, this);
        registerDao(Log.class, logDao);
    }

    public LogDao getLogDao() {
        return logDao;
    }
}
