/*
 * Turns a database query into an Observable that emits one reader-built item per cursor row. The
 * query runs when a subscriber arrives. next() advances one row per step and completes after the
 * last row. The cursor is closed when the subscription terminates.
 */
package jp.solvinor.wifireconnect.model;

import android.database.Cursor;

import jp.solvinor.libpljp.android.Logger;

import rx.Subscriber;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.observables.AbstractOnSubscribe;

public final class CursorOnSubscribe<T> extends AbstractOnSubscribe<T, Cursor> {
    private final Logger log = new Logger(CursorOnSubscribe.class);

    private final Func0<Cursor> queryRunner;
    private final Func1<Cursor, T> cursorReader;

    private CursorOnSubscribe(Func0<Cursor> queryRunner, Func1<Cursor, T> cursorReader) {
        this.queryRunner = queryRunner;
        this.cursorReader = cursorReader;
    }

    public static <T> CursorOnSubscribe<T> create(Func0<Cursor> queryRunner, Func1<Cursor, T> cursorReader) {
        return new CursorOnSubscribe<>(queryRunner, cursorReader);
    }

    @Override
    protected Cursor onSubscribe(Subscriber<? super T> subscriber) {
        // Each subscriber gets its own cursor, queried on the thread that subscribes.
        return queryRunner.call();
    }

    @Override
    protected void next(SubscriptionState<T, Cursor> state) {
        Cursor cursor = state.state();
        // moveToNext returns false past the last row, so an empty result completes at once without
        // items.
        if (cursor.moveToNext()) {
            state.onNext(cursorReader.call(cursor));
        } else {
            state.onCompleted();
        }
    }

    @Override
    protected void onTerminated(Cursor state) {
        // Closing here releases the cursor on completion, error or unsubscribe alike.
        state.close();
    }
}
