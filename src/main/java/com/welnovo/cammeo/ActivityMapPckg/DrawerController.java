/*
 * Wires the map screen's side drawer: the constructor looks up the menu button, drawer and menu
 * views from the ActivityMap once and attaches a click handler to each. Most handlers start
 * another activity and then close the drawer. They pass the current country group's id or card
 * processor, read from the map's getAvailableCarsResponse. SetUser fills the name and rating from
 * the application's stored user response, and lockDrawer can hold the drawer closed. Every view
 * comes from findViewById, so the constructor must run after the map's layout is set.
 */
package com.welnovo.cammeo.ActivityMapPckg;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.welnovo.cammeo.ActivityCorporateRequest;
import com.welnovo.cammeo.ActivityCreditCards;
import com.welnovo.cammeo.ActivityDriverRequest;
import com.welnovo.cammeo.ActivityHELP;
import com.welnovo.cammeo.ActivityMap;
import com.welnovo.cammeo.ActivityMyProfile;
import com.welnovo.cammeo.ActivityMyServices;
import com.welnovo.cammeo.ActivityPromotions;
import com.welnovo.cammeo.AppClasses.Toast;
import com.welnovo.cammeo.Dialogs.DialogConfirm;
import com.welnovo.cammeo.R;

// Menu item controller
public class DrawerController
{
    /**
     * The DrawerLayout whose START-side drawer every open, close and lock call targets.
     */
    private DrawerLayout drawerLayout;

    public LinearLayout menuMyServices;         // User services
    public LinearLayout menuPaymentMethods;     // User credit card list
    public LinearLayout menuPromotions;         // Promotion list
    public LinearLayout menuBusinessDrive;
    public LinearLayout menuHelp;
    public Button btnBecomeDriver;

    public TextView tvUser;
    public TextView tvRating;
    public TextView tvUserViewProfile;

    private ImageView imgMenu;

    /**
     * Owning activity, used to find views, start activities and read the current group and user.
     */
    private ActivityMap map;

    public DrawerController (ActivityMap _map)
    {
        map = _map;

        imgMenu = map.findViewById(R.id.btnMenu);
        drawerLayout = map.findViewById(R.id.drawerLayout);

        menuMyServices = map.findViewById(R.id.drawerBtnMyRides);
        menuPaymentMethods = map.findViewById(R.id.drawerBtnPaymentMethods);
        menuPromotions = map.findViewById(R.id.drawerBtnMPromotions);
        menuBusinessDrive = map.findViewById(R.id.drawerBtnMPBusinessDrive);
        menuHelp = map.findViewById(R.id.drawerBtnHelp);
        btnBecomeDriver = map.findViewById(R.id.btnDrawerBecomeDriver);

        tvUser = map.findViewById(R.id.tvUserFullName);
        tvUserViewProfile = map.findViewById(R.id.tvUserViewProfile);
        tvRating = map.findViewById(R.id.tvUserRating);

        // Open sidebar menu
        imgMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // The menu button toggles: it closes an open drawer and opens a closed one.
                if (isDrawerOpened())
                    closeDrawer();
                else
                    openDrawer();
            }
        });

        // User services
        menuMyServices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                map.startActivity(new Intent(map, ActivityMyServices.class));
                closeDrawer();
            }
        });

        // User credit cards
        menuPaymentMethods.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // With no loaded group the click does nothing and the drawer stays open, because
                // the card screen needs the group's card_processor.
                if (map.getAvailableCarsResponse != null && map.getAvailableCarsResponse.currentGroup != null)
                {
                    // When the group disallows online payment, only a toast is shown and the
                    // drawer stays open.
                    if (!map.getAvailableCarsResponse.currentGroup.online_payment_available)
                        new Toast(map, R.string.toast_online_payments_not_available, true);
                    else
                        {
                            map.startActivity(
                                    new Intent(map, ActivityCreditCards.class)
                                    .putExtra("processor", map.getAvailableCarsResponse.currentGroup.card_processor)
                            );
                            closeDrawer();
                        }
                }
            }
        });

        // Promotions menu
        menuPromotions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (map.getAvailableCarsResponse != null && map.getAvailableCarsResponse.currentGroup != null)
                    {
                            // Started for a result under the request code from the
                            // INTENT_REQUEST_PROMOTIONS integer resource, so ActivityMap can
                            // handle what the promotions screen returns.
                            map.startActivityForResult(new Intent(map, ActivityPromotions.class)
                                    .putExtra("countries_groups_id", map.getAvailableCarsResponse.currentGroup.countries_groups_id),
                                    map.getResources().getInteger(R.integer.INTENT_REQUEST_PROMOTIONS));
                            closeDrawer();
                    }
            }
        });

        // Help menu
        menuHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                map.startActivity(new Intent(map, ActivityHELP.class));
                closeDrawer();
            }
        });

        btnBecomeDriver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the other items, this opens even without a loaded group and sends
                // countries_groups_id 0 in that case.
                map.startActivity(new Intent(map, ActivityDriverRequest.class)
                        .putExtra("countries_groups_id", (map != null && map.getAvailableCarsResponse != null && map.getAvailableCarsResponse.currentGroup != null ? map.getAvailableCarsResponse.currentGroup.countries_groups_id : 0)));
                closeDrawer();
            }
        });

        // My profile menu
        tvUserViewProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null currentGroup sends an empty processor and group 0. A null
                // getAvailableCarsResponse throws instead, and the catch turns the click into a
                // no-op with the drawer left open.
                try
                {
                    map.startActivity(
                            new Intent(map, ActivityMyProfile.class)
                            .putExtra("processor",  map.getAvailableCarsResponse.currentGroup == null ? "" : map.getAvailableCarsResponse.currentGroup.card_processor)
                            .putExtra("countries_groups_id", map.getAvailableCarsResponse.currentGroup == null ? 0 : map.getAvailableCarsResponse.currentGroup.countries_groups_id)
                    );
                    closeDrawer();
                }
                catch (Exception ignore) {}
            }
        });

        menuBusinessDrive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the stored user. An inactive corporate account asks for confirmation
                // before opening the corporate request screen, and an active one only shows a
                // toast. The drawer is left open in both cases.
                if (!map.globalApplicationClass.userResponse.user.corporate_account_active)
                {
                    new DialogConfirm().ShowDialog(
                            map,
                            map.getString(R.string.dialog_corporate_account_title),
                            map.getString(R.string.dialog_corporate_account_message),
                            new Runnable() { @Override public void run() { map.startActivity(new Intent(map, ActivityCorporateRequest.class)); } }, null);
                }
                else
                    new Toast(map, R.string.toast_corporate_account_exists, false);
            }
        });
    }

    /**
     * Shows first and last name joined by one space, and the rating as String.valueOf text. Needs
     * userResponse.user to be loaded already.
     */
    public void SetUser()
    {
        tvUser.setText(map.globalApplicationClass.userResponse.user.first_name + " " + map.globalApplicationClass.userResponse.user.last_name);
        tvRating.setText(String.valueOf(map.globalApplicationClass.userResponse.user.rating));
    }

    // Open drawer menu
    public void openDrawer()
    {
        drawerLayout.openDrawer(Gravity.START, true);
    }

    // Close drawer menu
    public void closeDrawer()
    {
        drawerLayout.closeDrawer(Gravity.START, true);
    }

    // Drawer status
    public boolean isDrawerOpened()
    {
        return  drawerLayout.isDrawerOpen(Gravity.START);
    }

    /**
     * true stops the user from swiping the drawer open, though openDrawer can still open it. false
     * restores normal swiping.
     */
    public void lockDrawer(boolean lockDrawer)
    {
        if (lockDrawer)
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
        else
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);
    }
}
