/*
 * Manages the "searching for vehicle" panel shown while a service is queued or being accepted. The
 * constructor finds the views, hides the panel and wires three listeners. The cancel button
 * confirms, then calls CancelService through a BackgroundWorker and reports the reply. The arrow
 * collapses or expands the panel with slide animations. Tapping the popup hides it. Show makes the
 * panel visible, moves the location button above it, pads the map and starts a thread that rotates
 * the message every five seconds; Hide makes the panel GONE, which ends that thread's loop.
 */
package com.welnovo.cammeo.ActivityMapPckg.ActiveService;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnovo.cammeo.API.Responses.SimpleResponse;
import com.welnovo.cammeo.ActivityCancelReason;
import com.welnovo.cammeo.AppClasses.BackgroundWorker;
import com.welnovo.cammeo.AppClasses.Toast;
import com.welnovo.cammeo.Dialogs.DialogConfirm;
import com.welnovo.cammeo.Dialogs.DialogLoading;
import com.welnovo.cammeo.R;

public class Queue
{
    /**
     * Shows the current entry of searching_for_vehicle_messages with "[min]" replaced by the eta.
     */
    public TextView         tvMessage;
    
    private LinearLayout    layoutRootServiceAccepting;
    private RelativeLayout  layoutAcceptingServicePopup;
    private ImageView       imgCloseOpen;

    private Button          btnCancelService;
    /**
     * Written by the background runnable of the cancel request and read by its completion
     * runnable.
     */
    private SimpleResponse  cancelServiceResponse;

    /**
     * The holder passed to the constructor; cancel ids and the eta come from its
     * serviceStatusResponse.
     */
    private MapActiveServiceHolder wrapper;

    public Queue(final MapActiveServiceHolder holder)
    {

        wrapper=holder;

        layoutRootServiceAccepting  = (LinearLayout)holder.map.findViewById(R.id.layoutRootServiceAccepting);
        // Hidden from the start so that isVisible reports false until Show is called.
        layoutRootServiceAccepting.setVisibility(View.GONE);

        imgCloseOpen                = (ImageView)holder.map.findViewById(R.id.imgServiceAcceptingClose);

        btnCancelService            = (Button)holder.map.findViewById(R.id.btnAcceptingServiceCancel);
        tvMessage                   = (TextView)holder.map.findViewById(R.id.tvServiceAcceptingMessage);
        layoutAcceptingServicePopup =(RelativeLayout)holder.map.findViewById(R.id.layoutAcceptingServicePopup);

        message_counter=0;
        btnCancelService.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new DialogConfirm().ShowDialog(
                    holder.map,
                    holder.map.getString(R.string.dialog_cancel_service_title),
                    holder.map.getString(R.string.dialog_cancel_service_message),
                    new Runnable() { @Override public void run()
                    {
                        // A null response means polling has ended and no service ids are known, so
                        // the confirmation does nothing and the button stays enabled.
                        if(wrapper.serviceStatusResponse==null) return;
                        // Disabled while the request runs so it cannot be sent twice; the
                        // completion runnable enables it again.
                        btnCancelService.setEnabled(false);
                        if(holder.map.dialogLoading==null) holder.map.dialogLoading=new DialogLoading();
                        holder.map.dialogLoading.ShowDialog(holder.map);
                        if(wrapper.serviceStatusResponse!=null && wrapper.serviceStatusResponse.service!=null)
                        {
                            // The first runnable makes the blocking CancelService call with the
                            // user, group and service ids; the second closes the loading dialog
                            // and turns the reply into a toast.
                            new BackgroundWorker(new Runnable()     { @Override public void run()
                            {
                                cancelServiceResponse = holder.map.globalApplicationClass.api.CancelService(wrapper.map.globalApplicationClass.userResponse.user.id, wrapper.serviceStatusResponse.service.countries_groups_id, wrapper.serviceStatusResponse.service.services_id);
                            } }, new Runnable()     { @Override public void run()
                            {
                                holder.map.dialogLoading.CloseDialog();
                                btnCancelService.setEnabled(true);
                                // "invalid-user_id" shows the same connection-error toast; a reply
                                // string not listed here only closes the dialog and re-enables the
                                // button.
                                if(cancelServiceResponse.response.equals("connection-error"))
                                {
                                    new Toast(wrapper.map, R.string.toast_connection_error, true);
                                }
                                else if(cancelServiceResponse.response.equals("invalid-user_id"))
                                {
                                    new Toast(wrapper.map, R.string.toast_connection_error, true);
                                }
                                else if(cancelServiceResponse.response.equals("invalid-services_id"))
                                {
                                    new Toast(wrapper.map, R.string.toast_service_canceled_or_finished, true);
                                }
                                else if(cancelServiceResponse.response.equals("cannot_cancel_after_timeout"))
                                {
                                    new Toast(wrapper.map, R.string.toast_service_cancel_timeout, true);
                                }
                                else if(cancelServiceResponse.response.equals("ok"))
                                {
                                    new Toast(wrapper.map,R.string.toast_service_cancel_ok, false);

                                    // On success the cancel-reason screen opens with the group and
                                    // service ids read from the current poll response.
                                    wrapper.map.startActivity(new Intent(wrapper.map, ActivityCancelReason.class)
                                        .putExtra("countries_groups_id",wrapper.serviceStatusResponse.service.countries_groups_id)
                                        .putExtra("services_id",        wrapper.serviceStatusResponse.service.services_id));
                                }
                            } }, holder.map);
                        }
                    } },
                    null
                );
            }
        });
        imgCloseOpen.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The cancel button's visibility serves as the panel's expanded or collapsed
                // state.
                if(btnCancelService.getVisibility() == View.VISIBLE)
                {
                    // ZATVORI, END TO START

                    AnimateLayoutEntry(2, 250, layoutRootServiceAccepting, new Runnable() { @Override public void run()
                    {
                        // AnimateLayoutEntry leaves the view VISIBLE at the end, so collapsing
                        // must hide the button again here.
                        btnCancelService.setVisibility(View.GONE);
                        imgCloseOpen.setImageResource(R.drawable.ic_arrow_top_dark);
                        setMapPadding();
                    } });
                    // The panel and the button animate together; both end callbacks hide the
                    // button, and the panel's also updates the arrow and padding.
                    AnimateLayoutEntry(2, 250, btnCancelService, new Runnable() { @Override public void run()
                    {
                        btnCancelService.setVisibility(View.GONE);
                    } });
                }
                else
                {
                    // OTVORI, START TO END

                    AnimateLayoutEntry(1, 250, layoutRootServiceAccepting, new Runnable() { @Override public void run()
                    {
                        // Expanding restores the button, switches the arrow to point down and
                        // recomputes the map padding for the taller panel.
                        btnCancelService.setVisibility(View.VISIBLE);
                        imgCloseOpen.setImageResource(R.drawable.ic_arrow_bottom_dark);
                        setMapPadding();
                    }});
                    // No end callback is needed; AnimateLayoutEntry makes the button VISIBLE when
                    // the slide finishes.
                    AnimateLayoutEntry(1,   250, btnCancelService, null);
                }
            }
        });

        // Lets the user dismiss the popup before its six-second timer hides it.
        layoutAcceptingServicePopup.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                layoutAcceptingServicePopup.setVisibility(View.GONE);
            }
        });
    }
    
    
    // animationType 1 slides the view up into place, 2 slides it half its height down
    public void AnimateLayoutEntry(int animationType, int duration, final View view, final Runnable animationEndRunnable)
    {
        // An animationType other than 1 or 2 leaves ta null, so nothing moves and the end callback
        // never runs. For type 2 with 250 ms, the view moves from its place down to half its own
        // height over 250 ms.
        TranslateAnimation ta=null;
        if(animationType == 1)
            ta = new TranslateAnimation(    TranslateAnimation.RELATIVE_TO_SELF,  0,         TranslateAnimation.RELATIVE_TO_SELF, 0,          TranslateAnimation.RELATIVE_TO_SELF, 0.5f, TranslateAnimation.RELATIVE_TO_SELF, 0     );
        else if(animationType == 2)
            ta = new TranslateAnimation(    TranslateAnimation.RELATIVE_TO_SELF,  0,         TranslateAnimation.RELATIVE_TO_SELF, 0,          TranslateAnimation.RELATIVE_TO_SELF, 0,    TranslateAnimation.RELATIVE_TO_SELF, 0.5f  );

        if(ta!=null)
        {
            // The view stays INVISIBLE while it slides and becomes VISIBLE before the callback
            // runs, so callers that want it gone must hide it in the callback.
            view.setVisibility(View.INVISIBLE);
            ta.setAnimationListener(new Animation.AnimationListener()       {
                @Override public void onAnimationStart(Animation animation) { }
                @Override public void onAnimationEnd(Animation animation)   {
                    view.setVisibility(View.VISIBLE);
                    if(animationEndRunnable!=null) animationEndRunnable.run();
                }
                @Override public void onAnimationRepeat(Animation animation){ }
            });
            ta.setDuration(duration);
            view.startAnimation(ta);
        }
    }

    /**
     * Index into searching_for_vehicle_messages; it is reset to 0 by the constructor and by Show.
     */
    public int message_counter;
    /**
     * True only for VISIBLE, so the panel also reads as not visible while an animation holds it
     * INVISIBLE.
     */
    public boolean isVisible()
    {
        return (layoutRootServiceAccepting!=null && layoutRootServiceAccepting.getVisibility()==View.VISIBLE);
    }
    public void Show(String eta)
    {
        message_counter=0;
        // The popup appears only when the show_accepting_dialog_popup resource is true, and it
        // hides itself after 6000 ms.
        if(wrapper.map.getResources().getBoolean(R.bool.show_accepting_dialog_popup))
        {
            layoutAcceptingServicePopup.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    layoutAcceptingServicePopup.setVisibility(View.GONE);
                }
            }, 6000);
        }

        layoutRootServiceAccepting.setVisibility(View.VISIBLE);
        btnCancelService          .setVisibility(View.VISIBLE);
        imgCloseOpen            .setImageResource(R.drawable.ic_arrow_bottom_dark);

        // The location button gets a 48 by 48 size from pxToDp, sits above the panel at the
        // parent's end, and has 32 px right and bottom margins.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(wrapper.map.globalApplicationClass.pxToDp(48),wrapper.map.globalApplicationClass.pxToDp(48));
        lp.addRule(RelativeLayout.ABOVE, R.id.layoutRootServiceAccepting);
        lp.addRule(RelativeLayout.ALIGN_PARENT_END);
        lp.setMargins(0,0,32,32);
        wrapper.map.imgMyLocation.setLayoutParams(lp);

        setMapPadding();
        showMaesage(eta);
        // The loop condition is the panel's visibility, checked each iteration on this thread. For
        // example, with three messages, Show displays entry 0, the first posted runnable shows 0
        // again and moves to 1, then 2 after five seconds, then back to 0.
        new Thread(new Runnable()
        {
            @Override public void run()
            {
                while(layoutRootServiceAccepting.getVisibility()==View.VISIBLE)
                {
                    try
                    {
                        wrapper.map.runOnUiThread(new Runnable()
                        {
                            @Override public void run()
                            {
                                try
                                {
                                    // Skipped when polling has cleared the response, so the
                                    // counter pauses on the current message.
                                    if (wrapper.serviceStatusResponse != null)
                                    {
                                        showMaesage(wrapper.serviceStatusResponse.eta);
                                        if (message_counter < wrapper.map.getResources().getTextArray(R.array.searching_for_vehicle_messages).length-1)
                                            message_counter++;
                                        else
                                            message_counter = 0;
                                    }
                                }
                                catch(Exception ex){}
                            }
                        });
                        // Sleep failures are swallowed with the rest, so the loop ends only when
                        // the panel is no longer VISIBLE.
                        Thread.sleep(5000);
                    }
                    catch (Exception ex) { }
                }
            }
        }).start();
    }

    private void showMaesage(String eta)
    {
        // The text array is fetched again on each call, and message_counter must stay below its
        // length.
        String messageLong =  wrapper.map.getResources().getTextArray(R.array.searching_for_vehicle_messages)[message_counter].toString();
        String message = messageLong.replace("[min]",eta);
        tvMessage.setText(message);
    }

    /**
     * Bottom padding equals the panel height plus 16 px, for example 216 for a 200 px panel. The
     * 100 ms delay gives the layout time to measure the panel first.
     */
    private void setMapPadding()
    {
        new Handler().postDelayed(new Runnable()
        {
            @Override public void run()
            {
                if(wrapper.map.googleMap!=null)
                    wrapper.map.googleMap.setPadding(0, 0, 0, layoutRootServiceAccepting.getHeight()+16);
            }
        }, 100);
    }
    /**
     * The popup is hidden only when the feature flag could have shown it. Making the panel GONE
     * ends the refresh thread's loop on its next check.
     */
    public void Hide()
    {
        if(wrapper.map.getResources().getBoolean(R.bool.show_accepting_dialog_popup))
            layoutAcceptingServicePopup.setVisibility(View.GONE);
        
        layoutRootServiceAccepting.setVisibility(View.GONE);
    }
}
