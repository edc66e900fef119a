package jp.co.dranorix.habapp.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Spinner adapter of KeyValuePair items. Each row shows the pair's label through
 * KeyValuePair.toString(), so the row layout must be a TextView.
 */
public class PairAdapter extends ArrayAdapter<KeyValuePair> {
    public PairAdapter(Context context, int resource) {
        super(context, resource);
    }
}
