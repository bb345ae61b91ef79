/*
 * Shows stored logs as a list of threads, each row holding every log of one thread. Whenever the
 * model signals a log event while resumed, refresh loads all logs off the main thread, groups them
 * by root id into LogItem objects, drops threads whose type the preferences hide, and hands the
 * resulting map to Adapter_ on the main thread. selectedId holds a log to scroll to, set from the
 * launching intent or setSelectedId, until the next refresh uses it. A long press opens
 * LongPressMenu, which deletes logs before the thread's newest id.
 */
package jp.solvinor.wifireconnect.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import jp.solvinor.libpljp.android.Logger;
import jp.solvinor.wifireconnect.DateTimeUtils;
import jp.solvinor.wifireconnect.R;
import jp.solvinor.wifireconnect.SortedMapAdapter;
import jp.solvinor.wifireconnect.ViewFinder;
import jp.solvinor.wifireconnect.activity.WiFiReconnectActivity;
import jp.solvinor.wifireconnect.model.Models;
import jp.solvinor.wifireconnect.model.Pref;
import jp.solvinor.wifireconnect.model.v1.Log;

import org.jetbrains.annotations.NotNull;

public final class LogFragment extends RxListFragment {
  /**
   * Created in onActivityCreated; the listeners and refresh read it, so they rely on that having
   * run first.
   */
  Adapter_ adapter;
  private Pref pref;
  /**
   * Root id of the thread to scroll to after the next refresh; -1 means none, and scrollTo ignores
   * any value not above 0.
   */
  long selectedId = -1;

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    pref = Pref.create(getActivity());
    ListView listView = getListView();
    // リストの背景色
    listView.setBackgroundColor(0xFF010101);

    // ロングタップ時
    listView.setOnItemLongClickListener(onItemLongClickListener);

    // タップ時
    listView.setOnItemClickListener(onItemClickListener);

    adapter = new Adapter_();
    setListAdapter(adapter);
    // Keeps the list hidden until the first refresh result arrives and calls setListShown(true).
    setListShownNoAnimation(false);

    // 指定したログまでスクロールする
    long logId = getActivity().getIntent().getLongExtra("logId", -1);
    // Only a non-negative extra is kept; the scroll happens in the next refresh, and it only
    // matches if this id is a thread's root id.
    if (logId > -1) {
      selectedId = logId;
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Each log event from the model reloads the whole list; bind ties the subscription to this
    // fragment's lifecycle.
    bind(Models.get().flatMap(m -> m.logEventObservable)).subscribe(b -> refresh());
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  /** ロングタップ時 */
  private AdapterView.OnItemLongClickListener onItemLongClickListener =
      (parent, view, position, id) -> {
        LogItem item = adapter.getItem(position);
        // getMaxId is the newest log id in the thread, since LogItem keys sort in descending
        // order.
        LongPressMenu.show(this, item.getMaxId());
        return true;
      };

  /** タップ時 */
  private AdapterView.OnItemClickListener onItemClickListener =
      (parent, view, position, id) -> {
        Toast.makeText(
                getActivity(), getActivity().getString(R.string.log_tap_message), Toast.LENGTH_SHORT)
            .show();
      };

  /**
   * The chosen id travels in the arguments bundle rather than a field, so it is still there if the
   * fragment manager recreates the dialog.
   */
  public static final class LongPressMenu extends DialogFragment {
    @NotNull
    static final Logger log = new Logger(LongPressMenu.class);

    public static void show(@NotNull Fragment targetFragment, long itemId) {
      log.v();
      LongPressMenu dialog = new LongPressMenu();
      Bundle args = new Bundle();
      args.putLong("logId", itemId);
      dialog.setArguments(args);
      dialog.setTargetFragment(targetFragment, 0);
      dialog.show(targetFragment.getFragmentManager(), LongPressMenu.class.getName());
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      return new AlertDialog.Builder(getActivity())
          .setItems(
              new CharSequence[] {getActivity().getString(R.string.log_delete_logs_menu_item)},
              (dialog, which) -> {
                log.v();
                // The menu has a single entry, so which is not checked.
                deleteBefore(getArguments().getLong("logId"));
              })
          .create();
    }

    private void deleteBefore(long logId) {
      Models.actionModel(m -> m.logModel.deleteBefore(logId));
    }
  }

  /**
   * Loads on Models.SCHEDULER and receives the result on the main thread, which checkMainThread
   * asserts before the adapter is touched.
   */
  public void refresh() {
    log.v();
    final long start = SystemClock.uptimeMillis();
    bind(
            Models.get().flatMap(
                    m ->
                        m.logModel
                            .getLogs(0L)
                            .subscribeOn(Models.SCHEDULER)
                            .filter(log -> log != null && log.getId() != null)
                            .toList()
                            .map(
                                list -> {
                                  log.v("refresh() map list => map");
                                  // 同じスレッドに属しているアイテムの集合
                                  Map<Long, LogItem> map = new HashMap<>();
                                  // Grouping example: a log with id 7 and parentId -1 is a root
                                  // and starts item 7; a log with id 9 and parentId 7 joins the
                                  // same item, so both appear in one row.
                                  for (final Log log : list) {
                                    // item は，1つのルートIDを持つスレッドのログを集めたもの.
                                    // 該当のLogItemがまだ無い場合は，新しく作る.
                                    final Long id =
                                        log.getParentId() == -1 ? log.getId() : log.getParentId();
                                    LogItem item = map.get(id);
                                    if (item == null) {
                                      item = new LogItem(id);
                                      map.put(id, item);
                                    }
                                    item.add(log);
                                  }
                                  // ログの表示種類の設定に応じて，ログを選別する
                                  EnumSet<Log.LogType> typeSet = getTypeSet();
                                  // Iterates a copy of the values so entries can be removed from
                                  // map inside the loop without a ConcurrentModificationException.
                                  for (LogItem item : new ArrayList<>(map.values())) {
                                    // The thread's type decides, not each log's: with only
                                    // failures enabled, a thread whose newest success-or-failure
                                    // log is SUCCESS is dropped whole.
                                    if (!typeSet.contains(item.getType())) {
                                      map.remove(item.id);
                                    }
                                  }
                                  log.v(
                                      "ロード時間 %d ms",
                                      SystemClock.uptimeMillis() - start);
                                  return map;
                                })))
        .subscribe(
            map -> {
              log.v();
              Models.checkMainThread();
              updateAdapter(map);
              setListShown(true);
              // Scrolling must follow updateAdapter so the target row exists; the id is then reset
              // so later refreshes do not scroll again.
              scrollTo(selectedId);
              selectedId = -1;
              ((WiFiReconnectActivity) getActivity()).requestAd();
            });
  }

  public void setSelectedId(long selectedId) {
    this.selectedId = selectedId;
  }

  private void scrollTo(final long logId) {
    // Posting defers the search until the list has processed the data change; the scan compares
    // root ids, stops at the first match, and does nothing if none matches.
    if (logId > 0) {
      // ビューが構築されるのを待ってから、スクロールする
      getListView()
          .post(
              () -> {
                for (int i = 0; i < adapter.getCount(); i++) {
                  final LogItem item = adapter.getItem(i);
                  if (item.id == logId) {
                    getListView().setSelection(i);
                    break;
                  }
                }
              });
    }
  }

  /**
   * Builds the visible thread types from three preferences; with all three off the set is empty
   * and refresh removes every thread.
   */
  private EnumSet<Log.LogType> getTypeSet() {
    EnumSet<Log.LogType> typeSet = EnumSet.noneOf(Log.LogType.class);
    if (pref.getLogSuccess()) {
      typeSet.add(Log.LogType.SUCCESS);
    }
    if (pref.getLogFailure()) {
      typeSet.add(Log.LogType.FAILURE);
    }
    if (pref.getLogOthers()) {
      typeSet.add(Log.LogType.OTHER);
    }
    return typeSet;
  }

  /**
   * アダプタを更新する メインスレッド上であること
   */
  void updateAdapter(Map<Long, LogItem> items) {
    log.v("logs.size()=%d", items.size());
    adapter.clear();
    for (LogItem item : items.values()) {
      adapter.put(item.id, item);
    }
    adapter.notifyDataSetChanged();
  }

  /**
   * Puts larger keys first by returning rhs minus lhs: compare(3, 5) gives 2, so 5 sorts before 3.
   */
  private static final class DescendingComparator implements Comparator<Long> {
    @Override
    public int compare(Long lhs, Long rhs) {
      return (int) (rhs - lhs);
    }
  }

  /**
   * Holds the logs of one thread keyed by log id, newest id first; id is the root log's id and
   * serves as the adapter key.
   */
  public final class LogItem {
    public final long id;
    private final TreeMap<Long, Log> logs;

    LogItem(long rootId) {
      super();
      logs = new TreeMap<>(new DescendingComparator());
      id = rootId;
    }

    void add(Log log) {
      logs.put(log.getId(), log);
    }

    /**
     * TreeMap.firstKey throws on an empty map; refresh only creates an item immediately before
     * adding a log to it.
     */
    long getMaxId() {
      return logs.firstKey();
    }

    @Override
    public String toString() {
      return "" + id + ":" + "count=" + logs.size();
    }

    // スレッド単位でのログタイプ
    Log.LogType getType() {
      for (Long id : logs.keySet()) {
        Log log = logs.get(id);
        Log.LogType type = log.getType();
        // 成功・失敗以外は，その他.
        if (type == Log.LogType.SUCCESS || type == Log.LogType.FAILURE) {
          return type;
        }
      }
      return Log.LogType.OTHER;
    }
  }

  public final class Adapter_ extends SortedMapAdapter<Long, LogItem> {
    private final LayoutInflater inflater;
    private final Map<Log.LogType, Integer> colorMap;
    private final SimpleDateFormat fmt;

    Adapter_() {
      // The descending comparator orders rows by root id, largest first.
      super(new DescendingComparator());
      final FragmentActivity context = LogFragment.this.getActivity();
      inflater = LayoutInflater.from(context);
      colorMap = new HashMap<Log.LogType, Integer>();
      colorMap.put(Log.LogType.SUCCESS, 0xFF00FF00);
      colorMap.put(Log.LogType.FAILURE, 0xFFFF0000);
      // OTHER and ERROR both map to 0, which as an ARGB value is fully transparent.
      colorMap.put(Log.LogType.OTHER, 0);
      colorMap.put(Log.LogType.ERROR, 0);
      final StringBuilder sb = new StringBuilder();
      DateTimeUtils.getMonthDateNumericPattern(context, false, sb);
      sb.append(' ');
      DateTimeUtils.getHourMinuteSecondPattern(context, false, sb);
      // The pattern is a numeric month-and-day part, a space, then hours, minutes and seconds,
      // formatted in the locale of the current configuration.
      fmt = new SimpleDateFormat(sb.toString(), context.getResources().getConfiguration().locale);
    }

    @Override
    public View getView(int position, Long key, LogItem item, View parentView, ViewGroup parent) {
      ViewHolder holder;
      // Recycled rows reuse their ViewHolder; a new row gets an empty one that prepareLogViews
      // fills.
      if (parentView == null) {
        parentView = inflater.inflate(R.layout.log_listitem_outer, parent, false);
        holder = new ViewHolder();
        parentView.setTag(holder);
      } else {
        holder = (ViewHolder) parentView.getTag();
      }
      ViewFinder itemvf = ViewFinder.of(parentView);

      // マーカの色を設定する
      final MarkerView marker = itemvf.find(R.id.marker);
      marker.setColor(colorMap.get(item.getType()));

      // アイテムビューを作る
      final ViewGroup contentView = itemvf.find(R.id.content);
      final int numLogs = item.logs.size();
      // Makes exactly numLogs inner views visible, so a recycled row that showed a longer thread
      // hides its extra views.
      holder.prepareLogViews(numLogs, inflater, contentView);
      final Iterator<Long> logkeyit = item.logs.keySet().iterator();
      // The key iterator walks the TreeMap in descending id order, so the newest log is shown at
      // the top of the row.
      for (int i = 0; i < numLogs; i++) {
        final Log log = item.logs.get(logkeyit.next());
        ViewHolder.InnerHolder tmpHolder = holder.views.get(i);
        tmpHolder.text1.setText(fmt.format(log.getDate()));
        tmpHolder.text2.setText(log.getMessage());
      }
      return parentView;
    }

    @Override
    protected long getItemId(int position, Long key) {
      // The stable item id is the thread's root id.
      return key;
    }
  }

  private static final class ViewHolder {
    final ArrayList<InnerHolder> views;

    ViewHolder() {
      views = new ArrayList<>(10);
    }

    final class InnerHolder {
      ViewGroup logView;
      TextView text1;
      TextView text2;
    }

    /**
     * Inner views are created on demand, appended to parent and cached; those past n are set GONE
     * rather than removed so a later, longer thread can reuse them. Example: with 5 cached and n =
     * 3, views 0 to 2 are shown and 3 to 4 hidden.
     */
    void prepareLogViews(
        final int n, final LayoutInflater inflater, final ViewGroup parent) {
      views.ensureCapacity(n);
      int i;
      for (i = 0; i < n; i++) {
        if (views.size() == i) {
          // i番目のログ用ビューを生成する
          ViewGroup logView =
              (ViewGroup) inflater.inflate(R.layout.log_listitem, parent, false);
          parent.addView(logView);
          InnerHolder inner = new InnerHolder();
          inner.logView = logView;
          inner.text1 = (TextView) logView.findViewById(R.id.text1);
          inner.text2 = (TextView) logView.findViewById(R.id.text2);
          views.add(inner);
        }
        views.get(i).logView.setVisibility(View.VISIBLE);
      }
      int size = views.size();
      for (i = n; i < size; i++) {
        views.get(i).logView.setVisibility(View.GONE);
      }
    }
  }

  public Adapter_ getAdapter() {
    return adapter;
  }
}
