package com.rallelix.selvytts.mini.ttsengine.demo.ui;

import android.util.SparseArray;
import android.view.View;

/**
 * Finds a view inside a list row once and keeps it in the row's tag for the row's next binding.
 */
public class ViewHolder {
    @SuppressWarnings("unchecked")
    public static View get(View aRow, int aId) {
        SparseArray<View> views = (SparseArray<View>) aRow.getTag();
        if (views == null) {
            views = new SparseArray<>();
            aRow.setTag(views);
        }
        View child = views.get(aId);
        if (child == null) {
            child = aRow.findViewById(aId);
            views.put(aId, child);
        }
        return child;
    }
}
