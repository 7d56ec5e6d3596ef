/*
 * List adapter for place rows that reads the caller's PoiInfo list directly and marks one row as
 * selected. setNotifyTip moves the mark and redraws the list. getView reuses row views through a
 * ViewHolder tag and shows the check image only on the marked row.
 */
package com.elneto.sunny.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.search.core.PoiInfo;
import com.elneto.sunny.R;

import java.util.List;

/**
 * Rows of places (name and address) for the place picker. It keeps the caller's list, so the
 * caller's changes show after notifyDataSetChanged. The row at notifyTip carries the check mark;
 * row 0, the current position, starts checked.
 */
public class LocationListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<PoiInfo> mList;
    /**
     * Index of the checked row; an index outside the list leaves no row checked.
     */
    private int notifyTip = 0;

    public LocationListAdapter(Context context, List<PoiInfo> list) {
        this.inflater = LayoutInflater.from(context);
        this.mList = list;
    }

    /**
     * Redraws at once, so the old row loses its mark and the new one gains it.
     */
    public void setNotifyTip(int notifyTip) {
        this.notifyTip = notifyTip;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated against its parent without being attached, and its three child
        // views are looked up once and kept in the tag for reuse.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_location, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.location_name);
            holder.address = (TextView) convertView.findViewById(R.id.location_address);
            holder.check = (ImageView) convertView.findViewById(R.id.location_check);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        PoiInfo info = mList.get(position);
        holder.name.setText(info.name);
        holder.address.setText(info.address);
        // Set on every bind, checked or not, because a recycled row may still carry the mark from
        // another position; INVISIBLE keeps the image's space, so the row layout does not shift.
        holder.check.setVisibility(position == notifyTip ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    /**
     * Cached child views of one row, stored as that row's tag.
     */
    private static class ViewHolder {
        TextView name;
        TextView address;
        ImageView check;
    }
}
