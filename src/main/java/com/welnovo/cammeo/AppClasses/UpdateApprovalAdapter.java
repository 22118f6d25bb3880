/*
 * Feeds a ListView from UpdateApprovalDestination records, one row per entry, with street and
 * house number over the city. The adapter keeps the list it is given rather than a copy, so refill
 * and addItem also change the caller's list and then tell the view to redraw. getView reuses
 * recycled rows through a Holder kept in each row's tag.
 */
package com.welnovo.cammeo.AppClasses;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnovo.cammeo.API.Classes.UpdateApprovalDestination;
import com.welnovo.cammeo.R;

import java.util.List;

public class UpdateApprovalAdapter extends BaseAdapter {
    private Context context;
    private int layoutResourceId;
    private List<UpdateApprovalDestination> data;

    public UpdateApprovalAdapter(Context context, int layoutResourceId, List<UpdateApprovalDestination> data) {
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    /**
     * Replaces the contents in place: the held list is cleared and refilled from _data, so the
     * list object shared with the caller stays the same.
     */
    public void refill(List<UpdateApprovalDestination> _data){
        data.clear();
        data.addAll(_data);
        notifyDataSetChanged();
    }

    public void addItem(UpdateApprovalDestination item)
    {
        data.add(item);
        notifyDataSetChanged();
    }

    @Override
    public UpdateApprovalDestination getItem(int index)
    {
        return data.get(index);
    }

    /**
     * A null list counts as zero rows instead of crashing the ListView.
     */
    @Override
    public int getCount() {
        try {
            return data.size();
        } catch (NullPointerException err) {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        // Rows have no stable ids, so the position doubles as the id.
        return position;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {

        Holder holder = null;

        // A null row means there is nothing to recycle: a new one is inflated and its child views
        // are cached in a Holder, so later reuse skips findViewById.
        if (row == null) {
            // This cast needs the adapter's context to be an Activity.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            // From API 21 the row clips to its outline, so a rounded background also rounds the
            // row's content.
            if (Build.VERSION.SDK_INT >= 21) row.setClipToOutline(true);

            holder = new Holder();
            holder.imgResultType = (ImageView) row.findViewById(R.id.imgResultType);
            holder.tvResultName = (TextView) row.findViewById(R.id.tvResultName);
            holder.tvResultStreet = (TextView) row.findViewById(R.id.tvResultStreet);

            row.setTag(holder);

        } else {
            holder = (Holder) row.getTag();
        }

        // For example, street "Main" and house_no "5" show as "Main 5", with the city on the
        // second line. The type image keeps whatever the layout defines.
        holder.tvResultName.setText(data.get(position).street + " " + data.get(position).house_no);
        holder.tvResultStreet.setText(data.get(position).city);

        return row;
    }

    static class Holder {
        ImageView imgResultType;
        TextView tvResultName;
        TextView tvResultStreet;
    }

}
