/*
 * Shows three checkboxes that mirror the success, failure and other logging preferences held in
 * Pref. onCreate loads Pref, onCreateView inflates the layout, attaches one shared click handler
 * and sets each box from Pref, and onActivityCreated binds the host activity as the listener. A
 * click writes the new state to Pref first, then tells the host.
 */
package jp.solvinor.wifireconnect.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import jp.solvinor.libpljp.android.Logger;
import jp.solvinor.wifireconnect.R;
import jp.solvinor.wifireconnect.ViewFinder;
import jp.solvinor.wifireconnect.model.Pref;

public final class CheckBoxesFragment extends Fragment {
    /**
     * The host activity must implement this; it is called only after a checkbox's value has been
     * stored in Pref.
     */
    public interface CheckBoxesFragmentListener {
        void onCheckBoxStatusChanged();
    }

    private final Logger log = new Logger(CheckBoxesFragment.class);


    // Saves the clicked checkbox's state to the preferences and notifies the listener.
    private final View.OnClickListener onClickListener = v -> {
        // The cast holds because this handler is attached only to the three CheckBox views in
        // onCreateView.
        final boolean checked = ((CheckBox) v).isChecked();
        switch (v.getId()) {
            case R.id.successCheckbox: this.pref.setLogSuccess(checked); break;
            case R.id.failureCheckbox: this.pref.setLogFailure(checked); break;
            case R.id.othersCheckbox: this.pref.setLogOthers(checked); break;
            // An unknown view id is logged and returns early, so Pref is unchanged and the
            // listener is not notified.
            default: log.e("不明なビュー view.id=%d", v.getId()); return;
        }
        // The listener is assigned only in onActivityCreated, so it can still be null here.
        if (this.listener != null) { this.listener.onCheckBoxStatusChanged(); }
    };

    private CheckBoxesFragmentListener listener;
    private Pref pref;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pref must exist before onCreateView reads it, and the Fragment lifecycle runs onCreate
        // first.
        pref = Pref.create(getActivity());
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentActivity activity = getActivity();
        if (activity instanceof CheckBoxesFragmentListener) {
            this.listener = (CheckBoxesFragmentListener) activity;
        } else {
            // A host that does not implement the interface fails fast here rather than silently
            // missing change notifications.
            throw new IllegalStateException(
                    "Activity は CheckBoxesFragmentListener を実装しなければならない。"
                            + " activity=" + activity.getClass().getName());
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.main_checkboxes_fragment, container, false);
        final ViewFinder vf = ViewFinder.of(view);
        final CheckBox successCheckBox = vf.find(R.id.successCheckbox);
        final CheckBox failureCheckBox = vf.find(R.id.failureCheckbox);
        final CheckBox othersCheckBox = vf.find(R.id.othersCheckbox);
        successCheckBox.setOnClickListener(onClickListener);
        failureCheckBox.setOnClickListener(onClickListener);
        othersCheckBox.setOnClickListener(onClickListener);
        // setChecked does not fire an OnClickListener, so loading the initial states does not
        // write back to Pref or notify the host.
        successCheckBox.setChecked(pref.getLogSuccess());
        failureCheckBox.setChecked(pref.getLogFailure());
        othersCheckBox.setChecked(pref.getLogOthers());
        return view;
    }
}
