/*
 * Serves rows from a list it holds by reference rather than copying it. getView reuses a recycled
 * row when it is given one. For each view id in the BindDictionary, getView asks that id's
 * extractor for the text of the item at the row's position.
 */
package com.weldato.fundapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weldato.fundapter.extractors.StringExtractor;

import java.util.ArrayList;
import java.util.Map;

/** A list adapter that inflates the row layout and fills each bound TextView from its extractor. */
public class FunDapter<T> extends BaseAdapter {
    private final Context context;
    private final ArrayList<T> items;
    private final int layout;
    private final BindDictionary<T> dictionary;

    public FunDapter(Context context, ArrayList<T> items, int layout, BindDictionary<T> dictionary) {
        this.context = context;
        // A null list is treated as empty, so getCount returns 0.
        this.items = items == null ? new ArrayList<T>() : items;
        this.layout = layout;
        this.dictionary = dictionary;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an item's id changes when items before it are added or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is rewritten in full by the loop below. A new row is inflated with the
        // parent only for its layout params, not attached, because the list view attaches it.
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(layout, parent, false);
        // Each bound id must name a TextView in the row layout; fields are set in the order they
        // were added to the dictionary.
        for (Map.Entry<Integer, StringExtractor<T>> field : dictionary.stringFields.entrySet()) {
            ((TextView) row.findViewById(field.getKey())).setText(field.getValue().getStringValue(items.get(position), position));
        }
        return row;
    }
}
