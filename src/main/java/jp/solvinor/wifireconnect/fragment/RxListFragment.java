/*
 * Builds a ListFragment base that republishes its lifecycle callbacks as LifecycleEvent values on
 * a BehaviorSubject, so subclasses can tie their observables to the fragment. Each override logs,
 * calls super, then emits its event. bind() wraps an observable so that the emitted events decide
 * when its subscription ends. onActivityCreated is the only callback that emits nothing.
 */
package jp.solvinor.wifireconnect.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.view.View;

import jp.solvinor.libpljp.android.Logger;

import rx.Observable;
import rx.android.app.AppObservable;
import rx.android.lifecycle.LifecycleEvent;
import rx.android.lifecycle.LifecycleObservable;
import rx.subjects.BehaviorSubject;

public abstract class RxListFragment extends ListFragment {
    protected final Logger log = new Logger(getClass());

    /**
     * A BehaviorSubject keeps the latest event, so a binding made mid-lifecycle sees the current
     * stage as soon as it subscribes.
     */
    private final BehaviorSubject<LifecycleEvent> lifecycle = BehaviorSubject.create();

    /**
     * AppObservable.bindFragment wraps the observable first; bindFragmentLifecycle then ends that
     * wrapped stream according to the events pushed into lifecycle.
     */
    protected <T> Observable<T> bind(Observable<T> observable) {
        return LifecycleObservable.bindFragmentLifecycle(lifecycle, AppObservable.bindFragment(this, observable));
    }

    @Override
    public void onAttach(Activity activity) {
        log.v();
        super.onAttach(activity);
        // The event is emitted only after super returns, so bound streams see each stage once the
        // platform has finished it.
        lifecycle.onNext(LifecycleEvent.ATTACH);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        log.v();
        super.onCreate(savedInstanceState);
        lifecycle.onNext(LifecycleEvent.CREATE);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        log.v();
        super.onViewCreated(view, savedInstanceState);
        lifecycle.onNext(LifecycleEvent.CREATE_VIEW);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // No event is emitted here, so bound streams see nothing between CREATE_VIEW and START.
        log.v();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        log.v();
        super.onStart();
        lifecycle.onNext(LifecycleEvent.START);
    }

    @Override
    public void onResume() {
        log.v();
        super.onResume();
        lifecycle.onNext(LifecycleEvent.RESUME);
    }

    @Override
    public void onPause() {
        log.v();
        super.onPause();
        lifecycle.onNext(LifecycleEvent.PAUSE);
    }

    @Override
    public void onStop() {
        log.v();
        super.onStop();
        lifecycle.onNext(LifecycleEvent.STOP);
    }

    @Override
    public void onDestroyView() {
        log.v();
        super.onDestroyView();
        lifecycle.onNext(LifecycleEvent.DESTROY_VIEW);
    }

    @Override
    public void onDetach() {
        log.v();
        super.onDetach();
        lifecycle.onNext(LifecycleEvent.DETACH);
    }

    @Override
    public void onDestroy() {
        log.v();
        super.onDestroy();
        lifecycle.onNext(LifecycleEvent.DESTROY);
    }
}
