package jp.co.dranorix.habapp.adapter;

import android.content.Context;

import java.util.ArrayList;

/**
 * Program spinner adapter of the message screen. Same rows as ProgramAdapter, with the message
 * screen's row layout.
 */
public class MessageProgramAdapter extends ProgramAdapter {
    public MessageProgramAdapter(Context context, int layoutId, ArrayList<String> names, ArrayList<String> dayOfWeek,
                                 ArrayList<String> images, ArrayList<String> bgColors) {
        super(context, layoutId, names, dayOfWeek, images, bgColors);
    }
}
