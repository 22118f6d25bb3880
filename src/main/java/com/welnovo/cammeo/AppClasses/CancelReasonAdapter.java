/*
 * Shows a list of CancelReason items as single-text rows displaying each reason. refill and
 * addItem edit the given list in place and then call notifyDataSetChanged. Rows are recycled
 * through a Holder kept as the view tag.
 */
package com.welnovo.cammeo.AppClasses;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welnovo.cammeo.API.Classes.CancelReason;
import com.welnovo.cammeo.R;

import java.util.List;

public class CancelReasonAdapter extends BaseAdapter {
    /**
     * Must be an Activity, because getView casts it to get the layout inflater.
     */
    private Context context;
    private List<CancelReason> data;
    private int layoutResourceId;

    public CancelReasonAdapter(Context context, int layoutResourceId, List<CancelReason> data) {
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    /**
     * Clearing first means the items must be a different list from the backing one, or nothing is
     * left to copy.
     */
    public void refill(List<CancelReason> items) {
        data.clear();
        data.addAll(items);
        notifyDataSetChanged();
    }

    public void addItem(CancelReason cancelReason) {
        data.add(cancelReason);
        notifyDataSetChanged();
    }

    @Override
    public CancelReason getItem(int position) {
        return data.get(position);
    }

    @Override
    public int getCount() {
        // A null list gives zero rows instead of an exception.
        try {
            return data.size();
        } catch (NullPointerException e) {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        // The row id comes from the reason's own id, not its position.
        return data.get(position).id;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View row = convertView;
        Holder holder = null;

        // A new row is inflated without being attached, clipped to its outline on API 21+, and
        // gets its text view cached on the tag for reuse.
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            if (Build.VERSION.SDK_INT >= 21)
                row.setClipToOutline(true);

            holder = new Holder();
            holder.tvReason = row.findViewById(R.id.item);

            row.setTag(holder);
        } else {
            holder = (Holder) row.getTag();
        }

        holder.tvReason.setText(data.get(position).reason);

        return row;
    }

    static class Holder {
        TextView tvReason;
    }
}
