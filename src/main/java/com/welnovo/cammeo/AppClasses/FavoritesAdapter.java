/*
 * Binds a list of FavoriteItem records to the rows of a list widget. The adapter keeps the list it
 * was given, and refill and addItem change that list in place and then notify the widget so it
 * redraws. For each row, getView inflates the layout once, keeps the child views in a Holder
 * stored as the view's tag, then picks an icon from favorite_type and writes a label and a "street
 * house_no, city" line.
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

import com.welnovo.cammeo.API.Classes.FavoriteItem;
import com.welnovo.cammeo.GlobalApplicationClass;
import com.welnovo.cammeo.R;

import java.util.List;

public class FavoritesAdapter extends BaseAdapter
{
    private Context context;
    private int layoutResourceId;
    /**
     * The constructor stores the caller's list reference, so refill and addItem also change the
     * list the caller passed in.
     */
    private List<FavoriteItem> data = null;
    public FavoritesAdapter(Context context, int layoutResourceId, List<FavoriteItem> data)
    {

        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    /**
     * The list is cleared and refilled in place instead of being replaced, so other holders of the
     * same list see the new contents; a null data field throws NullPointerException here.
     */
    public void refill(List<FavoriteItem> new_data)
    {
        data.clear();
        data.addAll(new_data);
        notifyDataSetChanged();
    }

    public void addItem(FavoriteItem item){
        data.add(item);
        notifyDataSetChanged();
    }


    @Override
    public FavoriteItem getItem(int position)
    {
        return data.get(position);
    }

    @Override
    public int getCount()
    {
        // A null data list yields a count of 0 because the NullPointerException is caught.
        try{
            return data.size();
        }catch (NullPointerException npe){
            return 0;
        }
    }

    @Override
    public long getItemId(int position)
    {
        // The row id is the item's own id field, not its position in the list.
        return data.get(position).id;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent)
    {
        final Holder holder;
        if (view == null)
        {
            // The cast requires the stored context to be an Activity; any other Context type
            // throws ClassCastException.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            view = inflater.inflate(layoutResourceId, parent, false);
            // setClipToOutline exists only from API 21 (Lollipop), so older devices skip it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                view.setClipToOutline(true);
            }
            holder = new Holder();

            holder.imgResultType = (ImageView) view.findViewById(R.id.imgPOIType);
            holder.tvResultName = (TextView) view.findViewById(R.id.tvAddressHouseNo);
            holder.tvResultStreet = (TextView) view.findViewById(R.id.tvCity);

            // The Holder is stored as the tag so that recycled rows reuse the cached child views
            // without calling findViewById again.
            view.setTag(holder);

        }else
        {
            holder = (Holder) view.getTag();
        }

        // HOME, WORK and OTHER are compared after uppercasing, so "home" also gets the home icon,
        // while "ADD" must match exactly; when no branch matches, setImageResource is not called
        // and the row keeps whatever image the view already had.
        if(data.get(position).favorite_type.toUpperCase().equals("HOME"))
            holder.imgResultType.setImageResource(R.drawable.ic_home_dark);
        else if(data.get(position).favorite_type.toUpperCase().equals("WORK"))
            holder.imgResultType.setImageResource(R.drawable.ic_order_corporate_dark);
        else if(data.get(position).favorite_type.toUpperCase().equals("OTHER"))
            holder.imgResultType.setImageResource(R.drawable.ic_location_end_dark);
        else if(data.get(position).favorite_type.equals("ADD"))
            holder.imgResultType.setImageResource(R.drawable.ic_add_dark);

        holder.tvResultName.setText(GlobalApplicationClass.GetFavoriteType(context, data.get(position).favorite_type));
        // For example, street "Main", house_no "5" and city "Town" give "Main 5, Town".
        holder.tvResultStreet.setText(data.get(position).street + " " + data.get(position).house_no + ", " + data.get(position).city);

        return view;
    }

    static class Holder
    {
        ImageView imgResultType;
        TextView tvResultName, tvResultStreet;

    }
}
