package jp.co.dranorix.habapp.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.dranorix.habapp.R;

/**
 * Program spinner adapter (closed view and drop-down alike). Row n shows names[n], dayOfWeek[n],
 * the drawable named images[n] and a strip of colour colors[n] ("#RRGGBB"); an empty image or
 * colour shows none.
 * getItem(n) is the row number n itself: the screens parse the selected item's toString() as the
 * row number, with row 0 as the placeholder.
 */
public class ProgramAdapter extends BaseAdapter {
    private final Context context;
    private final int layoutId;
    private final ArrayList<String> names;
    private final ArrayList<String> dayOfWeek;
    private final ArrayList<String> images;
    private final ArrayList<String> colors;

    public ProgramAdapter(Context context, int layoutId, ArrayList<String> names, ArrayList<String> dayOfWeek,
                          ArrayList<String> images, ArrayList<String> colors) {
        this.context = context;
        this.layoutId = layoutId;
        this.names = names;
        this.dayOfWeek = dayOfWeek;
        this.images = images;
        this.colors = colors;
    }

    @Override
    public int getCount() {
        return names.size();
    }

    // 選択項目は行番号
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        }
        ((TextView) view.findViewById(R.id.programRowName)).setText(names.get(position));
        ((TextView) view.findViewById(R.id.programRowDay)).setText(dayOfWeek.get(position));

        // アイコン（drawable名）
        ImageView icon = (ImageView) view.findViewById(R.id.programRowIcon);
        int iconId = 0;
        if (!"".equals(images.get(position))) {
            iconId = context.getResources().getIdentifier(images.get(position), "drawable", context.getPackageName());
        }
        if (iconId != 0) {
            icon.setImageResource(iconId);
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setImageDrawable(null);
            icon.setVisibility(View.GONE);
        }

        // 区分の色
        View colorView = view.findViewById(R.id.programRowColor);
        if (!"".equals(colors.get(position))) {
            colorView.setBackgroundColor(Color.parseColor(colors.get(position)));
        } else {
            colorView.setBackgroundColor(Color.TRANSPARENT);
        }
        return view;
    }
}
