/*
 * Base fragment that publishes its lifecycle callbacks as events on a BehaviorSubject so
 * subclasses can bind Rx streams to them. bind wraps a stream with AppObservable.bindFragment,
 * which delivers on the main thread, and then with bindFragmentLifecycle, which ends it at the
 * event that closes the latest one seen at subscription, such as PAUSE for a stream bound in
 * onResume. Each callback calls super before emitting, after a verbose log entry.
 */
package jp.solvinor.wifireconnect.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import jp.solvinor.libpljp.android.Logger;

import rx.Observable;
import rx.android.app.AppObservable;
import rx.android.lifecycle.LifecycleEvent;
import rx.android.lifecycle.LifecycleObservable;
import rx.subjects.BehaviorSubject;

public abstract class RxFragment extends Fragment {
  protected final Logger log;
  /**
   * BehaviorSubject replays the most recent event to each new subscriber, which is how bind learns
   * the current lifecycle stage.
   */
  private final BehaviorSubject<LifecycleEvent> lifecycle;

  public RxFragment() {
    log = new Logger(this.getClass());
    lifecycle = BehaviorSubject.create();
  }

  protected <T> Observable<T> bind(Observable<T> observable) {
    return LifecycleObservable.bindFragmentLifecycle(
            lifecycle,
            AppObservable.bindFragment(this, observable));
  }

  @Override
  public void onAttach(final Activity activity) {
    log.v();
    super.onAttach(activity);
    lifecycle.onNext(LifecycleEvent.ATTACH);
  }
  @Override
  public void onCreate(final Bundle savedInstanceState) {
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
    log.v();
    // Emits no event here, so a stream bound at this point is paired with the last event sent,
    // CREATE_VIEW.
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
