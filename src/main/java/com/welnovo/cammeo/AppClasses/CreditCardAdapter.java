/*
 * Lists payment cards, each row showing the card brand, the masked number, a shared-with count and
 * a share icon. Taps go through ButtonClicked to one OnButtonClicked listener with an action code:
 * ACTION_USERS from the count label, ACTION_SHARE from the share icon. The share icon is active
 * only for cards the user owns, and only when the adapter was built with shareVisible true. refill
 * and addItem edit the passed list in place and call notifyDataSetChanged.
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

import com.welnovo.cammeo.API.Classes.CardItem;
import com.welnovo.cammeo.R;

import java.util.List;

public class CreditCardAdapter extends BaseAdapter {
    /**
     * Action codes passed as the first argument of onFavoriteIconClicked to tell the two tap
     * sources apart.
     */
    public static final int ACTION_USERS = 1, ACTION_SHARE = 2;
    private Context context;
    private List<CardItem> data;
    private int layoutResourceId;
    private OnButtonClicked mOnButtonClicked;
    /**
     * Set from the constructor's shareVisible; when false, the share icon stays hidden even on
     * owned cards.
     */
    private boolean removeShareVisible;

    public CreditCardAdapter(Context context, int layoutResourceId, List<CardItem> data, OnButtonClicked listener, boolean shareVisible) {
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        this.mOnButtonClicked = listener;
        this.removeShareVisible = shareVisible;
    }

    public void refill(List<CardItem> items) {
        data.clear();
        data.addAll(items);
        notifyDataSetChanged();
    }

    public void addItem(CardItem cardItem) {
        data.add(cardItem);
        notifyDataSetChanged();
    }

    @Override
    public CardItem getItem(int position) {
        return data.get(position);
    }

    @Override
    public int getCount() {
        // A null list gives zero rows; refill and addItem still need a non-null list.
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
        // gets its four child views cached on the tag.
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

        holder.tvCardBrand.setText(data.get(position).card_brand);
        holder.tvCardPAN.setText(data.get(position).card_masked_pan);
        // The label is GONE, taking no space, when a card has no users; cardUsers must be
        // non-null.
        holder.tvSharedUserCount.setVisibility(data.get(position).cardUsers.size() == 0 ? TextView.GONE : TextView.VISIBLE);
        // The "[user-count]" placeholder in the string resource is replaced by the number of
        // users, e.g. a card with 3 users has the placeholder replaced by "3".
        holder.tvSharedUserCount.setText(context.getString(R.string.shared_with_x_users).replace("[user-count]", String.valueOf(data.get(position).cardUsers.size())));

        holder.tvSharedUserCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ButtonClicked(ACTION_USERS, data.get(position));
            }
        });

        // INVISIBLE rather than GONE keeps the icon's space, so rows line up whether or not the
        // icon shows.
        if (data.get(position).owner) {
            if (removeShareVisible) {
                holder.imgShare.setVisibility(View.VISIBLE);
                holder.imgShare.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ButtonClicked(ACTION_SHARE, data.get(position));
                    }
                });
            } else
                holder.imgShare.setVisibility(View.INVISIBLE);
        } else
            holder.imgShare.setVisibility(View.INVISIBLE);

        // Non-owned cards also get a disabled icon, on top of being hidden.
        holder.imgShare.setEnabled(data.get(position).owner);
        return row;
    }

    public void setOnButtonClicked(OnButtonClicked listener) {
        this.mOnButtonClicked = listener;
    }

    /**
     * Calls the listener only when one is set; otherwise taps are ignored.
     */
    public void ButtonClicked(int ACTION, CardItem item) {
        if (mOnButtonClicked != null) {
            mOnButtonClicked.onFavoriteIconClicked(ACTION, item);
        }
    }

    static class Holder {
        ImageView imgShare;
        TextView tvCardBrand, tvSharedUserCount;
        TextView tvCardPAN;
    }

    public interface OnButtonClicked {
        void onFavoriteIconClicked(int ACTION, CardItem item);
    }
}
