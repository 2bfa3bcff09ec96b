/*
 * Base list adapter. getView inflates the item layout only for rows that are not recycled, and
 * keeps a ViewHolder in the row's tag. It then hands that holder and the position's item to the
 * subclass's bindView. ViewHolder looks up child views by id inside its row on each setText or
 * setImageResource call.
 */
package com.clj.ble.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * List adapter over a list and one item layout; subclasses fill each row in bindView.
 */
public abstract class MyAdapter<T> extends BaseAdapter {

    private ArrayList<T> mData;
    private int mLayoutRes;

    public MyAdapter(ArrayList<T> data, int layoutRes) {
        this.mData = data;
        this.mLayoutRes = layoutRes;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows no rows.
        return mData != null ? mData.size() : 0;
    }

    @Override
    public T getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id only matches its item while the list order
        // stays the same.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already carries its ViewHolder in the tag. A new row is inflated with
        // attachToRoot false because the list view adds the row itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(mLayoutRes, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        bindView(holder, getItem(position));
        return convertView;
    }

    public abstract void bindView(ViewHolder holder, T obj);

    public static class ViewHolder {
        private View mItem;

        ViewHolder(View item) {
            this.mItem = item;
        }

        public void setImageResource(int id, int drawableRes) {
            ((ImageView) mItem.findViewById(id)).setImageResource(drawableRes);
        }

        public void setText(int id, CharSequence text) {
            ((TextView) mItem.findViewById(id)).setText(text);
        }
    }
}
