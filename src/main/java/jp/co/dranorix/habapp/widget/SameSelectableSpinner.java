package jp.co.dranorix.habapp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A Spinner that calls its OnItemSelectedListener also when the item already selected is picked
 * again (a plain Spinner stays silent then).
 */
public class SameSelectableSpinner extends Spinner {
    public SameSelectableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // 選択リストからの選択はここを通る
    @Override
    public void setSelection(int position) {
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        OnItemSelectedListener listener = getOnItemSelectedListener();
        if (sameSelected && listener != null) {
            listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
