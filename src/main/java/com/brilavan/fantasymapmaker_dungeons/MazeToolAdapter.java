/*
 * Supplies the rows of a spinner: each position becomes a horizontal row holding an icon and then
 * a label, and the closed spinner and its drop-down are built by the same routine, so both look
 * alike. The icon and label arrays are read in parallel by position. Rows handed back for reuse
 * keep their two children and only get new contents.
 */
package com.brilavan.fantasymapmaker_dungeons;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Spinner adapter for the edit tools: each row shows the tool's icon beside its label, in the
 * spinner and in its drop-down. A row's position is the tool index.
 */
public class MazeToolAdapter extends ArrayAdapter<String> {

    /**
     * Drawable resource ids, read in parallel with the labels; it must hold an entry for every
     * label, or setting a row's icon throws.
     */
    private final Integer[] icons;

    public MazeToolAdapter(Context context, String[] labels, Integer[] icons) {
        // Resource id 0 is passed because rows are built in code and never inflated; both row
        // methods are overridden, so the superclass never builds a row itself.
        super(context, 0, labels);
        this.icons = icons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return makeRow(position, convertView);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return makeRow(position, convertView);
    }

    /**
     * A recycled convertView must be a row this method built, since the cast and the child lookups
     * assume child 0 is the ImageView and child 1 the TextView. A new row is made only when none
     * is given, while icon and text are set on every call so that a reused row shows its new
     * position.
     */
    private View makeRow(int position, View convertView) {
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(8, 8, 8, 8);
            row.addView(new ImageView(getContext()));
            TextView label = new TextView(getContext());
            label.setPadding(16, 0, 0, 0);
            row.addView(label);
        }
        ((ImageView) row.getChildAt(0)).setImageResource(icons[position]);
        ((TextView) row.getChildAt(1)).setText(getItem(position));
        return row;
    }
}
