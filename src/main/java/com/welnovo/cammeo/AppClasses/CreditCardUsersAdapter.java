/*
 * Lists the users a card is shared with, reusing the card row's view ids. The brand text holds the
 * user's first and last name, the PAN text the masked card number, the count text the time_shared
 * value, and the share icon is swapped for a close icon. Tapping the close icon sends that row's
 * CardUser through ShareButtonClicked to the listener set by setOnDeleteShareClicked. refill and
 * addItem edit the passed list in place and call notifyDataSetChanged.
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

import com.welnovo.cammeo.API.Classes.CardUser;
import com.welnovo.cammeo.R;

import java.util.List;

public class CreditCardUsersAdapter extends BaseAdapter {
    private Context context;
    private List<CardUser> data;
    private int layoutResourceId;
    /**
     * Null until setOnDeleteShareClicked is called; close taps before then do nothing.
     */
    private OnDeleteShareClick mOnDeleteShareClick;

    public CreditCardUsersAdapter(Context context, int layoutResourceId, List<CardUser> data) {
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    public void refill(List<CardUser> items) {
        data.clear();
        data.addAll(items);
        notifyDataSetChanged();
    }

    public void addItem(CardUser cardItem) {
        data.add(cardItem);
        notifyDataSetChanged();
    }

    @Override
    public CardUser getItem(int position) {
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
        return data.get(position).id;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View row = convertView;
        Holder holder = null;

        // A new row is inflated without being attached, clipped to its outline on API 21+, and
        // gets its child views cached on the tag.
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            if (Build.VERSION.SDK_INT >= 21)
                row.setClipToOutline(true);

            holder = new Holder();
            holder.imgShare = row.findViewById(R.id.imgShareCard);
            holder.tvCardBrand = row.findViewById(R.id.tvCardBrand);
            holder.tvCardPAN = row.findViewById(R.id.tvCardPAN);
            holder.tvSharedUserCount = row.findViewById(R.id.tvSharedUserCount);

            row.setTag(holder);
        } else {
            holder = (Holder) row.getTag();
        }

        // Name parts are joined with one space, e.g. "Ann" and "Lee" give "Ann Lee".
        holder.tvCardBrand.setText(data.get(position).first_name + " " + data.get(position).last_name);
        holder.tvCardPAN.setText(data.get(position).card_masked_pan);

        holder.tvSharedUserCount.setText(data.get(position).time_shared);
        // The close icon is set on every bind, so recycled rows show it too.
        holder.imgShare.setImageResource(R.drawable.ic_close_dark);

        holder.imgShare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sends the user at this row's position, captured through the final parameter.
                ShareButtonClicked(data.get(position));
            }
        });

        return row;
    }

    public void setOnDeleteShareClicked(OnDeleteShareClick listener) {
        this.mOnDeleteShareClick = listener;
    }

    /**
     * Calls the listener only when one is set; otherwise the tap is ignored.
     */
    public void ShareButtonClicked(CardUser item) {
        if (mOnDeleteShareClick != null) {
            mOnDeleteShareClick.mOnDeleteShareClick(item);
        }
    }

    static class Holder {
        ImageView imgShare;
        TextView tvCardBrand, tvSharedUserCount;
        TextView tvCardPAN;
    }

    public interface OnDeleteShareClick {
        void mOnDeleteShareClick(CardUser item);
    }
}
