/*
 * Stores log entries in the GreenDAO log table, converting between v1.Log and the DAO entity.
 * Every write and every delete pushes TRUE into logEventSubject so observers can reload. Each
 * write whose new id is a multiple of 100 trims old rows. getLogs streams rows after a given id
 * through CursorOnSubscribe. Every entry point must run on the model thread.
 */
package jp.solvinor.wifireconnect.model;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.Date;

import jp.solvinor.libpljp.android.Logger;
import jp.solvinor.wifireconnect.model.v1.Log;
import jp.solvinor.wifireconnect.model.v1.dao.DaoSession;
import jp.solvinor.wifireconnect.model.v1.dao.LogDao;

import org.jetbrains.annotations.NotNull;

import rx.Observable;
import rx.subjects.Subject;

public final class LogModel {
    private final Logger log = new Logger(LogModel.class);

    private final Subject<Boolean, Boolean> logEventSubject;
    private final LogDao dao;

    LogModel(DaoSession session, Subject<Boolean, Boolean> logEventSubject) {
        this.logEventSubject = logEventSubject;
        dao = session.getLogDao();
    }

    /**
     * Modelスレッドから呼ぶこと
     */
    public @NotNull Log writeLog(@NotNull Log.LogType type, @NotNull String string) {
        Models.checkModelThread();
        // Delegates with -1 as parentId.
        return writeLog(type, string, -1);
    }

    /**
     * Modelスレッドから呼ぶこと
     */
    public @NotNull Log writeLog(@NotNull Log.LogType type, @NotNull String string, long parentId) {
        log.v("type:%s %s", type, string);
        Models.checkModelThread();
        // The id is null so insert assigns one; it is then copied back from the entity.
        Log l = new Log(null, parentId, new Date(), type, string);
        jp.solvinor.wifireconnect.model.v1.dao.Log e = l.toEntity();
        dao.insert(e);
        l.setId(e.getId());

        // IDが100の倍数になるたびに古いログを削除する
        if (e.getId() % 100 == 0) {
            discard();
        }
        logEventSubject.onNext(Boolean.TRUE);
        return l;
    }

    private void discard() {
        log.v();

        // In descending id order, offset 1000 is the 1001st newest row; deleting it and all older
        // rows keeps the newest 1000. With ids 1..1200 this finds 200 and leaves 201..1200. With
        // 1000 or fewer rows it finds nothing, so nothing is deleted.
        jp.solvinor.wifireconnect.model.v1.dao.Log e = dao.queryBuilder()
                .orderDesc(LogDao.Properties.Id)
                .limit(1)
                .offset(1000)
                .unique();
        if (e != null) {
            QueryBuilder<jp.solvinor.wifireconnect.model.v1.dao.Log> qb = dao.queryBuilder().where(LogDao.Properties.Id.le(e.getId()));
            long n = qb.count();
            // The count is taken before the delete and only feeds the log line.
            // executeDeleteWithoutDetachingEntities leaves already loaded entities in the
            // session's cache.
            qb.buildDelete().executeDeleteWithoutDetachingEntities();
            log.v("count=%d", n);
        }
    }

    /**
     * idより後のログを取得する
     */
    public @NotNull Observable<Log> getLogs(@NotNull Long id) {
        log.v();
        return Observable.create(
                        CursorOnSubscribe.create(
                                () -> {
                                    Models.checkModelThread();
                                    return dao.queryBuilder().where(LogDao.Properties.Id.gt(id)).orderAsc(LogDao.Properties.Id).buildCursor().query();
                                },
                                c -> {
                                    // The entity is read starting at column 0 of each cursor row.
                                    return Log.of(dao.readEntity(c, 0));
                                }
                        ));
    }

    /** id以前のログを消す */
    public void deleteBefore(long id) {
        log.v("ID=%d", id);
        Models.checkModelThread();
        // The bound is inclusive: the row with this id is deleted too.
        dao.queryBuilder().where(LogDao.Properties.Id.le(id)).buildDelete().executeDeleteWithoutDetachingEntities();
        logEventSubject.onNext(Boolean.TRUE);
    }
}
