/*
 * Exercises LogModel's trimming and id-range queries. Logs are written on Models.EXECUTOR and the
 * test waits on the returned future, so every write has finished before the assertions read the
 * rows back through logs().
 */
package jp.solvinor.wifireconnect.model;

import static org.junit.Assert.assertEquals;

import java.util.List;

import jp.solvinor.wifireconnect.RobolectricBase;
import jp.solvinor.wifireconnect.model.v1.Log;
import jp.solvinor.wifireconnect.model.v1.Log.LogType;

import org.junit.Test;

public class LogModelTest extends RobolectricBase {

    /**
     * get() blocks until all n writes have run on the executor and rethrows any failure from them.
     */
    private void write(int n) throws Exception {
        Models.EXECUTOR.submit(() -> {
            for (int i = 0; i < n; i++) {
                models.logModel.writeLog(LogType.OTHER, "log");
            }
        }).get();
    }

    @Test
    public void everyHundredthIdKeepsTheNewestThousand() throws Exception {
        write(1099);
        assertEquals(1099, logs().size());
        // The first 1099 rows stay untouched. The 1100th write lands on id 1100, a multiple of
        // 100, and the table is cut to the newest 1000 rows: ids 101 to 1100.
        write(1);
        List<Log> logs = logs();
        assertEquals(1000, logs.size());
        assertEquals(101L, (long) logs.get(0).getId());
        assertEquals(1100L, (long) logs.get(999).getId());
    }

    @Test
    public void deleteBeforeIsInclusiveAndGetLogsStartsAfterTheId() throws Exception {
        write(5);
        // deleteBefore(2) removes ids 1 and 2 and leaves 3, 4 and 5; getLogs(3L) then returns only
        // the ids after 3, which are 4 and 5.
        Models.EXECUTOR.submit(() -> models.logModel.deleteBefore(2)).get();
        List<Log> after = models.logModel.getLogs(3L).subscribeOn(Models.SCHEDULER).toList().toBlocking().single();
        assertEquals(2, after.size());
        assertEquals(4L, (long) after.get(0).getId());
        assertEquals(3, logs().size());
    }
}
