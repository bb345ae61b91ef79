/*
 * Holds the app's models, built once on a single-thread "model" executor and published through a
 * BehaviorSubject. init() starts construction asynchronously. get, blockingGet, actionMain and
 * actionModel hand over the instance once it exists. checkModelThread keeps database and analytics
 * work on that one thread. The instance also carries the log-change and state-change subjects that
 * its models emit into.
 */
package jp.solvinor.wifireconnect.model;

import android.content.Context;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jp.solvinor.libpljp.android.Logger;
import jp.solvinor.wifireconnect.model.v1.dao.DaoMaster;
import jp.solvinor.wifireconnect.model.v1.dao.DaoSession;

import org.jetbrains.annotations.NotNull;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.observables.AbstractOnSubscribe;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

public final class Models {
    @NotNull
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new TF("model"));
    @NotNull
    public static final Scheduler SCHEDULER = Schedulers.from(EXECUTOR);
    /**
     * Guards init so that repeated calls do not build a second instance.
     */
    private static boolean initialized;
    /**
     * Replays the single instance to subscribers that arrive after construction has finished.
     */
    private static final BehaviorSubject<Models> MODELS_SUBJECT = BehaviorSubject.create();

    public final Subject<Boolean, Boolean> logEventSubject = BehaviorSubject.create();
    // logを連続で書く場合にはdebounceを使う(ログ地獄に注意)
    public final Observable<Boolean> logEventObservable = logEventSubject.debounce(300, TimeUnit.MILLISECONDS);
    /**
     * A PublishSubject delivers only the states emitted after a subscriber joins.
     */
    public final Subject<StateData, StateData> stateEventSubject = PublishSubject.create();

    private final Logger log = new Logger(Models.class);

    @NotNull
    public final LogModel logModel;
    @NotNull
    public final Wifi wifi;
    @NotNull
    public final Analytics analytics;

    /**
     * logModel is built before wifi because Wifi receives it. The final TRUE lets observers load
     * the logs already stored.
     */
    private Models(@NotNull Context context) {
        log.v();
        Pref pref = Pref.create(context);
        DBOpenHelper openHelper = new DBOpenHelper(context);
        DaoSession daoSession = new DaoMaster(openHelper.getWritableDatabase()).newSession();

        logModel = new LogModel(daoSession, logEventSubject);
        wifi = Wifi.create(context, pref, logModel, stateEventSubject);
        analytics = new Analytics(context, pref);

        logEventSubject.onNext(Boolean.TRUE);
    }

    public static void init(@NotNull Context context) {
        Logger log = new Logger(Models.class);
        log.v("initialized=%b", initialized);
        if (!initialized) {
            initialized = true;
            // subscribeOn(SCHEDULER) runs the constructor on the model thread, so opening the
            // database stays off the caller's thread.
            Observable.<Models>create(AbstractOnSubscribe.create(
                    state -> {
                        log.v("new Model()");
                        Models models = new Models(context);
                        state.onNext(models);
                        state.onCompleted();
                    })
            )
                    .subscribeOn(SCHEDULER)
                    .subscribe(o -> MODELS_SUBJECT.onNext(o));
        }
    }

    public static Observable<Models> get() {
        return MODELS_SUBJECT;
    }

    /**
     * This blocks the caller until init has published. It must not run on the model thread before
     * construction finishes, because construction needs that same thread.
     */
    public static Models blockingGet() {
        return MODELS_SUBJECT
                .first()
                .toBlocking()
                .single();
    }

    /** mainスレッドで action を1回実行する Subscription を返す */
    public static Subscription actionMain(Action1<Models> action) {
        // The subscriber unsubscribes after its first onNext, so the action runs once. Cancelling
        // the returned Subscription before the instance exists skips the action.
        return MODELS_SUBJECT
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(createActionSubscriber(action));
    }

    /** modelスレッドで action を1回実行する Subscription を返す */
    public static Subscription actionModel(Action1<Models> action) {
        // Same as actionMain, but the action runs on the model thread, where checkModelThread
        // passes.
        return MODELS_SUBJECT
                .observeOn(SCHEDULER)
                .subscribe(createActionSubscriber(action));
    }

    private static Subscriber<Models> createActionSubscriber(Action1<Models> action) {
        return new Subscriber<Models>() {
            @Override
            public void onCompleted() {
                // 呼ばれない
            }

            @Override
            public void onError(Throwable e) {
                new Logger(Models.class).v(e, "action()/onError()");
            }

            @Override
            public void onNext(Models models) {
                action.call(models);
                // 1回実行したら終了
                unsubscribe();
            }
        };
    }

    // スレッドのチェック

    public static void checkMainThread() {
        // The thread is compared with the main Looper's thread, not by name.
        if (Thread.currentThread() !=  Looper.getMainLooper().getThread()) {
            throw new RuntimeException("メインスレッド以外から実行された");
        }
    }

    public static void checkModelThread() {
        // Any thread whose name starts with "model" passes this check.
        if (!Thread.currentThread().getName().startsWith("model")) {
            throw new RuntimeException("executorスレッド以外から実行された");
        }
    }

    private static final class TF implements ThreadFactory {
        /**
         * The counter is static, so it is shared by every TF: the first thread is "model1" and the
         * next one "model2".
         */
        private static AtomicInteger count = new AtomicInteger(1);
        private final String prefix;

        TF(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public Thread newThread(@NonNull Runnable r) {
            return new Thread(r, prefix + count.getAndIncrement());
        }
    }
}
