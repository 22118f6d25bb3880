/*
 * Backs an autocomplete result list with a list of AutoCompleteItem, turning each item into a row
 * that shows an icon picked from its poi_type, two lines of name and address text and, when
 * enabled, a favorite star. Callers change the rows through refill or addItem, which edit the list
 * in place and then call notifyDataSetChanged. Rows are recycled through a Holder kept as the view
 * tag, so getView must set each shown value again on every call. A star tap goes from the row's
 * click listener through ButtonClicked to the registered OnButtonClicked listener.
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

import androidx.core.content.ContextCompat;

import com.welnovo.cammeo.API.Classes.AutoCompleteItem;
import com.welnovo.cammeo.R;

import java.util.List;

public class AutoCompleteAdapter extends BaseAdapter {
    /**
     * Must be an Activity, because getView casts it to get the layout inflater.
     */
    private Context context;
    /**
     * The caller's list is stored, not copied, so refill and addItem change that same list.
     */
    private List<AutoCompleteItem> data;
    private int layoutResourceId;
    private OnButtonClicked mOnButtonClicked;
    /**
     * Starts false, so stars stay hidden until showFavoriteButton(true). The setter does not call
     * notifyDataSetChanged, so only rows bound afterwards see the change.
     */
    private boolean showFavoriteButton = false;

    public AutoCompleteAdapter(Context context, int layoutResourceId, List<AutoCompleteItem> data) {
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    public void showFavoriteButton(boolean show) {
        showFavoriteButton = show;
    }

    /**
     * Clears before copying, so passing the adapter's own backing list would leave it empty. The
     * items must come from a different list.
     */
    public void refill(List<AutoCompleteItem> items) {
        data.clear();
        data.addAll(items);
        notifyDataSetChanged();
    }

    public void addItem(AutoCompleteItem cardItem) {
        data.add(cardItem);
        notifyDataSetChanged();
    }

    @Override
    public AutoCompleteItem getItem(int position) {
        return data.get(position);
    }

    @Override
    public int getCount() {
        // A null list gives zero rows instead of an exception. refill and addItem still need a
        // non-null list.
        try {
            return data.size();
        } catch (NullPointerException e) {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        // The row id comes from the item's own id field, not from its position.
        return data.get(position).id;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View row = convertView;
        Holder holder = null;

        // A new row is inflated without being attached, because the list view attaches it itself.
        // Outline clipping is applied only on API 21+, where setClipToOutline exists. The four
        // child views are cached in a Holder on the tag, so recycled rows skip findViewById.
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            if (Build.VERSION.SDK_INT >= 21)
                row.setClipToOutline(true);

            holder = new Holder();

            holder.imgResultType = row.findViewById(R.id.imgPOIType);
            holder.tvResultName = row.findViewById(R.id.tvAddressHouseNo);
            holder.tvResultStreet = row.findViewById(R.id.tvCity);
            holder.imgFavorites = row.findViewById(R.id.lvItemPOIFavorite);

            row.setTag(holder);
        } else {
            holder = (Holder) row.getTag();
        }


        //POI TYPES
        switch (data.get(position).poi_type) {
            // Several codes share one icon: 0 and 12 both use the map icon, and 15, 24 and 27 all
            // use the building icon. A code outside 0–30 matches no case and leaves the image view
            // as it was.
            case 0:
                holder.imgResultType.setImageResource(R.drawable.ic_nav_map_dark);
                break;

            case 1:
                holder.imgResultType.setImageResource(R.drawable.ic_airport_dark);
                break;

            case 2:
                holder.imgResultType.setImageResource(R.drawable.ic_academy_dark);
                break;

            case 3:
                holder.imgResultType.setImageResource(R.drawable.ic_ambulance_dark);
                break;

            case 4:
                holder.imgResultType.setImageResource(R.drawable.ic_bus_station_dark);
                break;

            case 5:
                holder.imgResultType.setImageResource(R.drawable.ic_driving_school_dark);
                break;

            case 6:
                holder.imgResultType.setImageResource(R.drawable.ic_bank_dark);
                break;

            case 7:
                holder.imgResultType.setImageResource(R.drawable.ic_coffe_place_dark);
                break;

            case 8:
                holder.imgResultType.setImageResource(R.drawable.ic_church_dark);
                break;

            case 9:
                holder.imgResultType.setImageResource(R.drawable.ic_gym_dark);
                break;

            case 10:
                holder.imgResultType.setImageResource(R.drawable.ic_graveyard_dark);
                break;

            case 11:
                holder.imgResultType.setImageResource(R.drawable.ic_hotel_dark);
                break;

            case 12:
                holder.imgResultType.setImageResource(R.drawable.ic_nav_map_dark);
                break;

            case 13:
                holder.imgResultType.setImageResource(R.drawable.ic_police_dark);
                break;

            case 14:
                holder.imgResultType.setImageResource(R.drawable.ic_harbor_dark);
                break;

            case 15:
                holder.imgResultType.setImageResource(R.drawable.ic_building_dark);
                break;

            case 16:
                holder.imgResultType.setImageResource(R.drawable.ic_restaurant_dark);
                break;

            case 17:
                holder.imgResultType.setImageResource(R.drawable.ic_statue_dark);
                break;

            case 18:
                holder.imgResultType.setImageResource(R.drawable.ic_arena_dark);
                break;

            case 19:
                holder.imgResultType.setImageResource(R.drawable.ic_school_dark);
                break;

            case 20:
                holder.imgResultType.setImageResource(R.drawable.ic_mall_dark);
                break;

            case 21:
                holder.imgResultType.setImageResource(R.drawable.ic_taxi_stop_dark);
                break;

            case 22:
                holder.imgResultType.setImageResource(R.drawable.ic_vet_dark);
                break;

            case 23:
                holder.imgResultType.setImageResource(R.drawable.ic_kindergarten_white);
                break;

            case 24:
                holder.imgResultType.setImageResource(R.drawable.ic_building_dark);
                break;

            case 25:
                holder.imgResultType.setImageResource(R.drawable.ic_gas_station_dark);
                break;

            case 26:
                holder.imgResultType.setImageResource(R.drawable.ic_store_dark);
                break;

            case 27:
                holder.imgResultType.setImageResource(R.drawable.ic_building_dark);
                break;

            case 28:
                holder.imgResultType.setImageResource(R.drawable.ic_factory_dark);
                break;

            case 29:
                holder.imgResultType.setImageResource(R.drawable.ic_city_dark);
                break;

            case 30:
                holder.imgResultType.setImageResource(R.drawable.ic_cross_road_dark);
                break;

        }

        // A "poi" item shows its display name above "street house_no, city", e.g. street "Main",
        // house_no "5", city "Town" gives "Main 5, Town". Any other type shows street above city.
        // type must be non-null, since equals is called on it.
        if (data.get(position).type.equals("poi")) {
            holder.tvResultName.setText(data.get(position).display_name);
            holder.tvResultStreet.setText(data.get(position).street + " " + data.get(position).house_no
                    + ", " + data.get(position).city);
        } else {
            holder.tvResultName.setText(data.get(position).street);
            holder.tvResultStreet.setText(data.get(position).city);
        }

        if (showFavoriteButton) {
            // Sends the tapped view's id, which is the star's id, together with the item at the
            // position captured by the final parameter.
            holder.imgFavorites.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ButtonClicked(v.getId(), data.get(position));
                }
            });

            // A filled star is shown for items of type "favorite" and an empty star for every
            // other type.
            if (data.get(position).type.equals("favorite"))
                holder.imgFavorites.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_dark));
            else
                holder.imgFavorites.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_empty_dark));
        } else {
            holder.imgFavorites.setVisibility(View.GONE);
        }

        return row;
    }

    public void setOnButtonClicked(OnButtonClicked listener) {
        this.mOnButtonClicked = listener;
    }

    /**
     * Calls the listener only when one is set; otherwise taps are ignored.
     */
    public void ButtonClicked(int id, AutoCompleteItem item) {
        if (mOnButtonClicked != null) {
            mOnButtonClicked.onButtonClicked(id, item);
        }
    }

    /**
     * Child views looked up once per inflated row and reused whenever the row is recycled.
     */
    static class Holder {
        ImageView imgFavorites;
        ImageView imgResultType;
        TextView tvResultName;
        TextView tvResultStreet;
    }

    public interface OnButtonClicked {
        void onButtonClicked(int id, AutoCompleteItem item);
    }
}
