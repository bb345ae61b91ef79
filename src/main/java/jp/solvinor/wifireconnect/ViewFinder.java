/*
 * Wraps findViewById on a fixed parent view, casting the result to the caller's expected View
 * subtype; both entry points reject a null parent.
 */
package jp.solvinor.wifireconnect;

import android.view.View;

/**
 * Activityのfindviewbyid省略用
 */
public final class ViewFinder {
  private final View parent;

  public static ViewFinder of(View parent) {
    if (parent == null) {
      throw new IllegalArgumentException();
    }
    return new ViewFinder(parent);
  }

  public static <T extends View> T find(View parent, int id) {
    if (parent == null) {
      throw new IllegalArgumentException();
    }
    // The cast is unchecked, so a wrong target type fails only where the caller uses the result.
    return (T) parent.findViewById(id);
  }

  private ViewFinder(View parent) {
    this.parent = parent;
  }


  public <T extends View> T find(int id) {
    return find(parent, id);
  }
}
