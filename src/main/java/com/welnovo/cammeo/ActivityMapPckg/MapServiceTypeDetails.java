/*
 * Shows a pop-up card with one service type's name, price or price range, start, per-km and
 * per-minute rates, ETA and car image. Each amount is written in the base currency and, when
 * alternativeCurrency is set, also in that second currency. Show fills every field and then hands
 * the panel to AnimateLayoutEntry, whose runnable makes it visible. Close, reached from both close
 * controls, hides it through the same helper. The panel starts hidden.
 */
package com.welnovo.cammeo.ActivityMapPckg;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnovo.cammeo.API.Classes.CalculatePriceServiceType;
import com.welnovo.cammeo.ActivityMap;
import com.welnovo.cammeo.R;

public class MapServiceTypeDetails {
    private ActivityMap map;
    private RelativeLayout rootLayout;
    private TextView tvServiceName ;
    private TextView tvServicePrice ;
    private TextView tvServiceDescription ;
    private TextView tvPriceStart ;
    private TextView tvPricePerKm ;
    private TextView tvPricePerMinute ;
    private TextView tvETA ;
    private Button btnClose ;
    private ImageView imgClose ;

    public MapServiceTypeDetails(ActivityMap map)
    {
        this.map = map;
        rootLayout = (RelativeLayout) map.findViewById(R.id.layoutServiceTypeDetails);
        tvServiceName  = (TextView) map.findViewById(R.id.tvServiceTypeDetailsName);
        tvServicePrice  = (TextView) map.findViewById(R.id.tvServiceTypeDetailsPrice);
        tvServiceDescription  = (TextView) map.findViewById(R.id.tvServiceTypeDetailsDescription);
        tvPriceStart  = (TextView) map.findViewById(R.id.tvServiceTypeDetailsPriceStart);
        tvPricePerKm  = (TextView) map.findViewById(R.id.tvServiceTypeDetailsPricePerKm);
        tvPricePerMinute  = (TextView) map.findViewById(R.id.tvServiceTypeDetailsPriceWaiting);
        tvETA  = (TextView) map.findViewById(R.id.tvServiceTypeDetailsETA);
        btnClose  = (Button) map.findViewById(R.id.btnServiceTypeClose);
        imgClose = (ImageView) map.findViewById(R.id.imgServiceTypeClose);

        rootLayout.setVisibility(View.GONE);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Close();
            }
        });

        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Close();
            }
        });
    }

    public boolean isVisible()
    {
        // Null-guarded, so a missing layout reads as not visible.
        if(rootLayout!=null)
        {
            if(rootLayout.getVisibility() == View.VISIBLE)
            {
                return true;
            }
        }

        return false;
    }

    public void Close()
    {
       // Only a visible panel is animated out, so closing an already hidden panel does nothing.
       // GONE is set by the runnable rather than here, so isVisible keeps returning true until
       // AnimateLayoutEntry runs it.
       if(rootLayout.getVisibility()==View.VISIBLE)
       {
           map.globalApplicationClass.AnimateLayoutEntry(2, 250, rootLayout, new Runnable() {
               @Override
               public void run() {
                   rootLayout.setVisibility(View.GONE);
               }
          });
       }
    }

    public void Show(CalculatePriceServiceType serviceType)
    {
        tvServiceName.setText(serviceType.name);
        if(serviceType.alternativeCurrency==null)
        {
            // Shows a single value when price equals price_max, otherwise both values joined by "
            // - ", then the currency. For example, 12 and 15 print both around the dash, while 12
            // and 12 print once.
            tvServicePrice.setText((serviceType.price == serviceType.price_max ? String.valueOf(serviceType.price) : String.valueOf(serviceType.price) + " - " + String.valueOf(serviceType.price_max)) + " " + serviceType.currency);
        }
        else
        {
            String initialCurrency = (serviceType.price == serviceType.price_max ? String.valueOf(serviceType.price) : String.valueOf(serviceType.price) + " - " + String.valueOf(serviceType.price_max)) + " " + serviceType.currency ;
            // Alternative amounts go on a second line after a CR LF break and follow the same
            // single-or-range rule.
            String alternativeText = initialCurrency + "\r\n";
            alternativeText = alternativeText + (serviceType.alternativeCurrency.price == serviceType.alternativeCurrency.price_max ? String.valueOf(serviceType.alternativeCurrency.price) : String.valueOf(serviceType.alternativeCurrency.price) + " - " + String.valueOf(serviceType.alternativeCurrency.price_max)) + " " + serviceType.alternativeCurrency.currency ;
            tvServicePrice.setText(alternativeText);
        }

        // The description is cleared on each Show rather than filled from serviceType.
        tvServiceDescription.setText("");
        // Each rate line is the base amount and currency, with the alternative amount and currency
        // in parentheses when present. The alternative start rate comes from its start_price
        // field.
        tvPriceStart.setText(serviceType.alternativeCurrency == null ? (String.valueOf(serviceType.price_start) + " " + serviceType.currency) :  String.valueOf(serviceType.price_start) + " " + serviceType.currency + " ( " + String.valueOf(serviceType.alternativeCurrency.start_price) + " " + serviceType.alternativeCurrency.currency + " )");
        tvPricePerKm.setText(serviceType.alternativeCurrency == null ? (String.valueOf(serviceType.price_per_km) + " " + serviceType.currency) : String.valueOf(serviceType.price_per_km) + " " + serviceType.currency + " ( " + String.valueOf(serviceType.alternativeCurrency.price_per_km) + " " + serviceType.alternativeCurrency.currency + " )");
        tvPricePerMinute.setText(serviceType.alternativeCurrency == null ? (String.valueOf(serviceType.price_per_minute) + " " + serviceType.currency) : String.valueOf(serviceType.price_per_minute) + " " + serviceType.currency + " ( " + String.valueOf(serviceType.alternativeCurrency.price_per_minute) + " " + serviceType.alternativeCurrency.currency + " )");
        tvETA.setText(serviceType.eta);

        // A supplied drawable takes precedence; otherwise the img_resource id is used.
        if(serviceType.drawable==null)
        {
            ((ImageView) map.findViewById(R.id.imgServiceTypeDetailsCarImage)).setImageResource(serviceType.img_resource);
        }
        else
        {
            ((ImageView) map.findViewById(R.id.imgServiceTypeDetailsCarImage)).setImageDrawable(serviceType.drawable);
        }

        // Visibility is set by the runnable given to AnimateLayoutEntry, after every field above
        // has been filled.
        map.globalApplicationClass.AnimateLayoutEntry(1, 250, rootLayout, new Runnable() {
            @Override
            public void run() {
                rootLayout.setVisibility(View.VISIBLE);
            }
        });
    }
}
