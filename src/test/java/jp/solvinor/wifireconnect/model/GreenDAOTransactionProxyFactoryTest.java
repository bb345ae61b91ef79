/*
 * Checks that the proxy from GreenDAOTransactionProxyFactory.getProxy runs methods marked
 * @Transactional inside one database transaction on the given session. The transaction commits
 * when the method returns and rolls back when it throws, while unmarked methods get no such
 * wrapping. LogWriter does the writes: inTransaction delegates to plain, which inserts two Log
 * rows and may then throw. The row count after each call therefore shows whether the pair was kept
 * or discarded.
 */
package jp.solvinor.wifireconnect.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import jp.solvinor.wifireconnect.model.GreenDAOTransactionProxyFactory.Transactional;
import jp.solvinor.wifireconnect.model.v1.dao.DaoMaster;
import jp.solvinor.wifireconnect.model.v1.dao.DaoSession;
import jp.solvinor.wifireconnect.model.v1.dao.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GreenDAOTransactionProxyFactoryTest {
    /**
     * The proxy is built for this interface, passed as the third argument to getProxy, so every
     * call the test makes goes through it.
     */
    public interface Writer {
        void inTransaction(Exception failure) throws Exception;

        void plain(Exception failure) throws Exception;
    }

    static final class LogWriter implements Writer {
        final DaoSession session;

        LogWriter(DaoSession session) {
            this.session = session;
        }

        @Transactional
        @Override
        public void inTransaction(Exception failure) throws Exception {
            // This is a direct call on this object, not through the proxy, so both inserts in
            // plain fall inside the transaction opened for inTransaction.
            plain(failure);
        }

        @Override
        public void plain(Exception failure) throws Exception {
            session.getLogDao().insert(new Log(null, -1, 0, "OTHER", "one"));
            session.getLogDao().insert(new Log(null, -1, 0, "OTHER", "two"));
            // A null failure lets both inserts stand; otherwise the same exception object is
            // rethrown, so the test can check that the proxy passes it on unchanged.
            if (failure != null) {
                throw failure;
            }
        }
    }

    @Test
    public void transactionalMethodsCommitOnReturnAndRollBackOnThrow() throws Exception {
        DaoSession session = new DaoMaster(new DBOpenHelper(RuntimeEnvironment.getApplication()).getWritableDatabase()).newSession();
        Writer writer = GreenDAOTransactionProxyFactory.getProxy(session, new LogWriter(session), Writer.class);

        // A call that returns commits both rows: the count goes from 0 to 2.
        writer.inTransaction(null);
        assertEquals(2, session.getLogDao().count());

        Exception failure = new IllegalStateException();
        try {
            writer.inTransaction(failure);
            fail();
        } catch (IllegalStateException e) {
            assertSame(failure, e);
        }
        // After the rolled-back call the count is still 2, so neither of its two inserts survived.
        assertEquals(2, session.getLogDao().count());

        // Without the annotation each insert stands on its own.
        try {
            writer.plain(failure);
            fail();
        } catch (IllegalStateException e) {
            assertSame(failure, e);
        }
        // plain carries no annotation, so both inserts of this throwing call remain: 2 + 2 = 4.
        assertEquals(4, session.getLogDao().count());
    }
}
