/*
 * Builds one selectable view for a CalculatePriceServiceType, showing its name, its price or price
 * range, an optional alternative-currency price and an icon. Create must run first, since it sets
 * the context, inflates the view and fills the fields that getView and SetSelected use. A
 * non-empty icon_url is fetched on a background AsyncTask, stored on serviceType.drawable and then
 * set on the image on the main thread; otherwise the local img_resource is used. SetSelected
 * switches the background and the opacity between the selected and unselected looks.
 */
package com.welnovo.cammeo.AppClasses;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnovo.cammeo.API.Classes.CalculatePriceServiceType;
import com.welnovo.cammeo.GlobalApplicationClass;
import com.welnovo.cammeo.R;

import java.io.InputStream;
import java.net.URL;

public class ServiceTypeItemSelector
{
    private TextView tvName, tvPrice;
    public TextView tvPriceAltCurrency;
    private View view;
    private LayoutInflater inflater;
    private Context context;
    public ImageView imgServiceTypeCar;
    public CalculatePriceServiceType serviceType;
    public ImageView imgServiceInfo;
    public ServiceTypeItemSelector Create(Context context, CalculatePriceServiceType service_type)
{
    this.context = context;
    this.serviceType = service_type;

    inflater  = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // The view is inflated with no parent; the caller gets it from getView and adds it to its own
    // container.
    view      = inflater.inflate(R.layout.layout_service_type_item, null);

    imgServiceTypeCar = (ImageView) view.findViewById(R.id.imgServiceTypeCar);
    // Cleared so that no image shows until the download finishes.
    imgServiceTypeCar.setImageDrawable(null);
    tvName            = (TextView) view.findViewById(R.id.tvServiceTypeName);
    tvPrice           = (TextView) view.findViewById(R.id.tvServiceTypePrice);
    tvPriceAltCurrency = (TextView) view.findViewById(R.id.tvServiceTypePriceAltCurrency);
    imgServiceInfo    = (ImageView) view.findViewById(R.id.imgServiceTypeDetails);

    tvName.setText(serviceType.name);
    // The alternative-currency line is hidden when the service type has no alternative currency.
    tvPriceAltCurrency.setVisibility(service_type.alternativeCurrency == null ? View.GONE : View.VISIBLE);
    // Discounted prices are shown in red. When the lower and upper values are equal a single value
    // is shown, for example "9 EUR"; otherwise a range such as "9 - 12 EUR" is shown.
    if(serviceType.discount_applied){
        tvPrice.setTextColor(context.getResources().getColor(R.color.red));
        tvPrice.setText(serviceType.price_w_discount == serviceType.price_w_discount_max ? (String.valueOf(serviceType.price_w_discount) + " " + serviceType.currency) : (String.valueOf(serviceType.price_w_discount) + " - " + String.valueOf(serviceType.price_w_discount_max)+ " " + serviceType.currency));
        if(service_type.alternativeCurrency != null){
            tvPriceAltCurrency.setTextColor(context.getResources().getColor(R.color.red));
            tvPriceAltCurrency.setText(service_type.alternativeCurrency.price_w_discount == service_type.alternativeCurrency.price_w_discount_max ? String.valueOf(service_type.alternativeCurrency.price_w_discount) + " " + service_type.alternativeCurrency.currency :
                    String.valueOf(service_type.alternativeCurrency.price_w_discount) + " - " + String.valueOf(service_type.alternativeCurrency.price_w_discount_max) + " "+ service_type.alternativeCurrency.currency);
        }
    }else{
        tvPrice.setTextColor(context.getResources().getColor(R.color.text_color_black));
        tvPrice.setText(serviceType.price == serviceType.price_max ? (String.valueOf(serviceType.price) + " " + serviceType.currency) : (String.valueOf(serviceType.price) + " - " + String.valueOf(serviceType.price_max)+ " " + serviceType.currency));
        if(service_type.alternativeCurrency != null) {
            tvPriceAltCurrency.setTextColor(context.getResources().getColor(R.color.text_color_black));
            tvPriceAltCurrency.setText(service_type.alternativeCurrency.price == service_type.alternativeCurrency.price_max ? String.valueOf(service_type.alternativeCurrency.price) + " " + service_type.alternativeCurrency.currency :
                    String.valueOf(service_type.alternativeCurrency.price) + " - " + String.valueOf(service_type.alternativeCurrency.price_max) + " " + service_type.alternativeCurrency.currency);
        }
    }

    // icon_url must not be null here; an empty string selects the local drawable resource.
    if(!serviceType.icon_url.equals("")){
       new downloadImage().execute(0);
    }else
        imgServiceTypeCar.setImageResource(service_type.img_resource);
    return this;
}

    /**
     * Reads the URL's content as a stream and decodes it into a Drawable; any exception is printed
     * and null is returned. It does network I/O, so it is only called from doInBackground.
     */
    private Drawable LoadImageFromWeb(String url)
    {
        try
        {
            InputStream is = (InputStream) new URL(url).getContent();
            Drawable d = Drawable.createFromStream(is, "src name");
            return d;
        }catch (Exception e)
        {
            System.out.println("Exc=" + e);
            return null;
        }
    }

    public View getView(){
        return view;
    }
    public void SetSelected(boolean selected)
    {
        // The padding is set again after setBackgroundResource because changing the background can
        // replace the view's padding with the drawable's padding.
        int padding = GlobalApplicationClass.PxToDp(context, 12);
        view.setBackgroundResource(selected ? R.drawable.dialog_background_shadow : R.drawable.dialog_background);
        // Child alpha multiplies with the parent's alpha, so an unselected item's name and price
        // draw at about 0.7 × 0.7 = 0.49 opacity.
        float alpha = selected ? 1.0f : 0.7f;
        view.setPadding(padding, padding, padding, padding);
        view.setAlpha(alpha);
        tvName.setAlpha(alpha);
        tvPrice.setAlpha(alpha);
        imgServiceInfo.setAlpha(alpha);
        imgServiceTypeCar.setAlpha(alpha);
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the main thread, which is the
     * only place these views are touched.
     */
    private class downloadImage extends AsyncTask<Integer, Void, Integer>
    {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Integer doInBackground(Integer... pars) {

            // The result is kept on the shared serviceType object, so anything else holding it can
            // read the drawable.
            serviceType.drawable = LoadImageFromWeb(serviceType.icon_url);
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);


            // If loading failed, the drawable is null and the image stays empty.
            imgServiceTypeCar.setImageDrawable(serviceType.drawable);
        }
    }
}
