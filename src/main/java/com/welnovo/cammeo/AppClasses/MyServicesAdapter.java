/*
 * Binds a list of ServiceArchive records to list rows. Each row shows the id, the end date and
 * time, the from and to addresses with their cities, the price in one or two currencies and the
 * distance. A details button is shown only for finished services, and its clicks reach the
 * OnButtonClicked listener with ACTION_SERVICE_DETAILS and that row's record. As in the other
 * adapters, the list is held by reference and changed in place by refill and addItem, and child
 * views are cached in a Holder tag.
 */
package com.welnovo.cammeo.AppClasses;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.welnovo.cammeo.API.Classes.ServiceArchive;
import com.welnovo.cammeo.R;

import java.util.List;

public class MyServicesAdapter extends BaseAdapter
{
    /**
     * Action code passed to the listener when a row's details button is pressed.
     */
    public static final int ACTION_SERVICE_DETAILS = 1;
    private Context context;
    private int layoutResourceId;
    private List<ServiceArchive> data = null;
    /**
     * May be null; ButtonClicked then ignores clicks.
     */
    private OnButtonClicked mOnButtonClicked;

    public MyServicesAdapter(Context context, int layoutResourceId, List<ServiceArchive> data, OnButtonClicked onButtonClicked)
    {

        this.layoutResourceId = layoutResourceId;
        this.context          = context;
        this.data             = data;
        this.mOnButtonClicked = onButtonClicked;
    }

    /**
     * The list is cleared and refilled in place, so the caller's list changes too; a null data
     * field throws here.
     */
    public void refill(List<ServiceArchive> new_data)
    {
        data.clear();
        data.addAll(new_data);
        notifyDataSetChanged();
    }

    public void addItem(ServiceArchive item)
    {
        data.add(item);
        notifyDataSetChanged();
    }


    @Override
    public ServiceArchive getItem(int position)
    {
        return data.get(position);
    }

    @Override
    public  int getCount()
    {
        // A null data list yields a count of 0 because the NullPointerException is caught.
        try
        {
            return data.size();
        }
        catch (NullPointerException npe)
        {
            return 0;
        }
    }

    @Override
    public long getItemId(int position)
    {
        // The row id is the record's services_id, not its position.
        return data.get(position).services_id;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent)
    {
        final Holder holder;
        if (view == null)
        {
            // The context must be an Activity for this cast to succeed.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            view = inflater.inflate(layoutResourceId, parent, false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                view.setClipToOutline(true);
            }
            holder = new Holder();
            holder.tvServicesId   = (TextView) view.findViewById(R.id.tvServicesId);
            holder.tvServiceTime  = (TextView) view.findViewById(R.id.tvDateTime);
            holder.tvFromAddress  = (TextView) view.findViewById(R.id.tvFromAddress);
            holder.tvFromCity     = (TextView) view.findViewById(R.id.tvFromCity);
            holder.tvToAddress    = (TextView) view.findViewById(R.id.tvToAddress);
            holder.tvToCity       = (TextView) view.findViewById(R.id.tvToCity);
            holder.tvPrice        = (TextView) view.findViewById(R.id.tvPrice);
            holder.tvDistance     = (TextView) view.findViewById(R.id.tvDistance);
            holder.btnDetails=(Button)view.findViewById(R.id.btnServiceDetails);

            view.setTag(holder);

        }else
        {
            holder = (Holder) view.getTag();
        }

        // For example, services_id 42 shows as "#42".
        holder.tvServicesId .setText("#" + String.valueOf(data.get(position).services_id));
        // An empty end date leaves the text blank; otherwise it shows "date | time".
        holder.tvServiceTime.setText(data.get(position).date_service_end.equals("") ? "" : data.get(position).date_service_end + " | " + data.get(position).time_service_end);
        // The house number is left out when it is "" or "0": address "Main" with "0" shows "Main",
        // while with "5" it shows "Main 5".
        holder.tvFromAddress.setText(data.get(position).from_house_no.equals("") || data.get(position).from_house_no.equals("0") ? data.get(position).from_address : data.get(position).from_address + " " +  data.get(position).from_house_no);
        holder.tvFromCity   .setText( data.get(position).from_city);
        holder.tvToAddress  .setText(data.get(position).to_house_no.equals("") || data.get(position).to_house_no.equals("0") ? data.get(position).to_address : data.get(position).to_address + " " + data.get(position).to_house_no);
        holder.tvToCity     .setText(data.get(position).to_city);
        // Price 12, currency "EUR" and an alternative of 24 "USD" give "12 EUR ( 24 USD )";
        // without an alternative currency it is "12 EUR".
        holder.tvPrice      .setText(data.get(position).alternativeCurrency == null ? (String.valueOf(data.get(position).price)
                + " " + data.get(position).currency)
                : (String.valueOf
                (data.get(position).price) + " " + data.get(position).currency + " ( " + String.valueOf(data.get(position).alternativeCurrency.price) + " " + data.get(position).alternativeCurrency.currency + " )"));
        // A distance of 0 shows nothing; 3.5 shows "3.5 km".
        holder.tvDistance   .setText(data.get(position).distance != 0 ? String.valueOf(data.get(position).distance) + " km" : "");
        // GONE also removes the button's space from the row layout.
        holder.btnDetails   .setVisibility(data.get(position).finished ? View.VISIBLE : View.GONE);
      // A new listener is set on every bind, replacing the one from the row's previous position,
      // so a recycled view reports the record at its current position.
      holder.btnDetails.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
              ButtonClicked(ACTION_SERVICE_DETAILS, data.get(position));
          }
      });
            return view;
    }

      public void setOnButtonClicked(OnButtonClicked onButtonClicked){
            mOnButtonClicked = onButtonClicked;
        }

      /**
       * Forwards the action and record to the listener's onFavoriteIconClicked when a listener is
       * set.
       */
      public void ButtonClicked(int action,ServiceArchive service)
      {
          if(mOnButtonClicked != null)
          {
              mOnButtonClicked.onFavoriteIconClicked(action, service);
          }
      }

    static class Holder
    {
        TextView tvServicesId, tvServiceTime, tvFromAddress, tvFromCity, tvToAddress, tvToCity, tvPrice, tvDistance;
        Button btnDetails;
    }


    public interface  OnButtonClicked
    {
        public void onFavoriteIconClicked(int action,ServiceArchive service);
    }
}
