/*
 * Polls the server about once per second for the status of one service and drives the map screen
 * from each answer. The constructor builds the queue, accepted and rating panels around this
 * holder, then starts polling when the stored user has a last service. Each poll runs on a
 * background thread and stores its result in the shared serviceStatusResponse field. It then posts
 * a UI-thread runnable that switches panels, routes and markers by status. That runnable ends the
 * loop by setting check_service_status false on terminal statuses, error answers or any exception,
 * after which routes and markers are cleared.
 */
package com.welnovo.cammeo.ActivityMapPckg.ActiveService;

import com.welnovo.cammeo.API.Classes.CurrentGroup;
import com.welnovo.cammeo.API.Classes.DestinationAddress;
import com.welnovo.cammeo.API.Responses.GetAvailableCarsResponse;
import com.welnovo.cammeo.API.Responses.ServiceStatusResponse;
import com.welnovo.cammeo.ActivityMap;
import com.google.android.gms.maps.model.LatLng;

public class MapActiveServiceHolder
{
    /**
     * Hosting activity; every view change, the API client and the stored user are reached through
     * it and its globalApplicationClass.
     */
    public ActivityMap      map;

    /**
     * The three panels each keep a reference to this holder, so they can read
     * serviceStatusResponse and reach the map.
     */
    public Queue            serviceAccepting;
    public ServiceAccepted  serviceAccepted;
    public RateDriver       driverRating;
    /**
     * Loop condition of the polling thread. It is set true on start and in the QUEUE, ACCEPTING
     * and ACCEPTED branches, and false on the other outcomes. It is written by UI-thread runnables
     * and read by the worker thread.
     */
    private boolean check_service_status=true;
    /**
     * Latest poll result, overwritten on the worker thread each iteration and read by the UI
     * runnables and by Queue's cancel button and message refresh; it is set to null once polling
     * stops.
     */
    public ServiceStatusResponse    serviceStatusResponse;
    /**
     * The panels are created before polling starts, because the first UI runnable may already show
     * or hide them.
     */
    public MapActiveServiceHolder(ActivityMap activityMap)
    {
        map=activityMap;

        serviceAccepting    =new Queue(this);
        serviceAccepted     =new ServiceAccepted(this);
        driverRating        =new RateDriver(this);

        // Each link is null-checked because the id to poll comes from lastService of the user
        // response; without it no polling starts here.
        if(map!=null && map.globalApplicationClass!=null && map.globalApplicationClass.userResponse!=null && map.globalApplicationClass.userResponse.lastService!=null)
        {
            checkServiceStatus(map.globalApplicationClass.userResponse.lastService.services_id);
        }
    }

    /**
     * Each call starts its own polling thread; all such threads share the flag and the response
     * field. The flag is reset to true first so that a loop stopped earlier can be started again.
     */
    public void checkServiceStatus(final int services_id)
    {
        check_service_status=true;

        // The poll needs user.id, so a missing user response is reloaded from local storage before
        // the thread reads it.
        if(map.globalApplicationClass.userResponse==null || map.globalApplicationClass.userResponse.user==null)
            map.globalApplicationClass.userResponse=map.globalApplicationClass.localStorage.getUser();

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // One blocking request per iteration followed by a one-second sleep, so the period
                // is about one second plus request time.
                while(check_service_status)
                {
                    serviceStatusResponse = map.globalApplicationClass.api.GetServiceStatus(map.globalApplicationClass.userResponse.user.id, services_id);

                    // The runnable reads serviceStatusResponse when it runs, not when it is
                    // posted, so it may already see the next iteration's answer.
                    map.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                // A null response or response string changes nothing; the flag
                                // stays as it was and the next poll follows.
                                if(serviceStatusResponse!=null && serviceStatusResponse.response!=null)
                                {
                                    // "connection-error" is ignored so a transient network failure
                                    // just retries on the next iteration.
                                    if(!serviceStatusResponse.response.equals("connection-error"))
                                    {
                                        // An unknown user stops polling without showing any
                                        // service panel; only the location-button margins are
                                        // reset.
                                        if(serviceStatusResponse.response.equals("invalid-user_id"))
                                        {
                                            check_service_status = false;
                                            map.mapBottomBanner.setMyLocationMargins();
                                        }
                                        else if(serviceStatusResponse.response.equals("invalid-services_id"))
                                        {
                                            // An unknown service id stops polling and returns to
                                            // the destination-entry view.
                                            check_service_status=false;
                                            map.mapStartDestination.Show();
                                            map.mapBottomBanner.setMyLocationMargins();
                                        }
                                        else if(serviceStatusResponse.response.equals("ok"))
                                        {
                                            // For any "ok" answer the start, end and banner views
                                            // are hidden first, so only the service panels below
                                            // remain on screen.
                                            if(map.mapStartDestination.isVisible()) map.mapStartDestination.Hide();
                                            if(map.mapEndLayout.isVisible())        map.mapEndLayout.Hide();
                                            if(map.mapBottomBanner.isVisible())     map.mapBottomBanner.setBannerVisibility(android.view.View.GONE);

                                            if(serviceStatusResponse.service.service_status.equals("QUEUE") || serviceStatusResponse.service.service_status.equals("ACCEPTING") || serviceStatusResponse.service.service_status.equals("ACCEPTED"))
                                            {
                                                // Make sure a current group exists for the active service
                                                if(map.getAvailableCarsResponse==null) map.getAvailableCarsResponse=new GetAvailableCarsResponse();
                                                if(map.getAvailableCarsResponse.currentGroup==null)
                                                {
                                                    map.getAvailableCarsResponse.currentGroup=new CurrentGroup();
                                                    map.getAvailableCarsResponse.currentGroup.countries_groups_id   =serviceStatusResponse.service.countries_groups_id;
                                                    // A group created here has no processor from the
                                                    // server, so it falls back to "torbeRo".
                                                    map.getAvailableCarsResponse.currentGroup.card_processor        ="torbeRo";
                                                }
                                            }

                                            // Queued or accepting: the panel is shown, and the
                                            // keep-alive broadcast sent, only on the poll that
                                            // finds it hidden. Later polls leave it as is, and the
                                            // accepted panel is closed if an earlier state showed
                                            // it.
                                            if(serviceStatusResponse.service.service_status.equals("QUEUE") || serviceStatusResponse.service.service_status.equals("ACCEPTING"))
                                            {
                                                check_service_status=true;
                                                if(!serviceAccepting.isVisible())
                                                {
                                                    map.gcmKeepAlive.broadcastIntents();
                                                    serviceAccepting.Show(serviceStatusResponse.eta);
                                                }
                                                if(serviceAccepted.isVisible()) serviceAccepted.Hide();

                                                // The route and address markers are drawn once. For
                                                // example, across ten polls in QUEUE, HasRoute is
                                                // false only on the first, so the route is added
                                                // once and not redrawn every second.
                                                if(!map.mapObjects.HasRoute())
                                                {
                                                    map.mapObjects.AddRoute(serviceStatusResponse.routePoints);
                                                    map.mapObjects.ClearAddressMarkers();
                                                    map.mapObjects.SetFromAddress(serviceStatusResponse.service.from_location);
                                                    for(DestinationAddress address : serviceStatusResponse.service.destinationAddresses)
                                                        map.mapObjects.SetToAddress(new LatLng(address.lat, address.lng));
                                                }
                                                // No car is assigned yet, so car markers and
                                                // available cars are cleared on every poll.
                                                map.mapObjects.ClearAssignedCarMarkers();
                                                map.mapObjects.ClearAvailableCars();
                                            }
                                            else if(serviceStatusResponse.service.service_status.equals("ACCEPTED"))
                                            {
                                                // Accepted: service data, route, markers and car
                                                // position are refreshed on every poll. Showing the
                                                // panel, broadcasting and showing stories happen
                                                // only when the panel is hidden.
                                                check_service_status=true;
                                                if(serviceAccepting.isVisible()) serviceAccepting.Hide();
                                                serviceAccepted.SetServiceData(serviceStatusResponse.service, serviceStatusResponse.carPosition);
                                                if(!serviceAccepted.isVisible())
                                                {
                                                    map.gcmKeepAlive.broadcastIntents();
                                                    serviceAccepted.Show(serviceAccepted.LAYOUT_MARGIN_FULL, false);
                                                    serviceAccepted.ShowStories(serviceStatusResponse.stories);
                                                }
                                                serviceAccepted.ShowServiceRoute(serviceStatusResponse.routePoints);
                                                map.mapObjects.SetServicePointMarkers(true, serviceStatusResponse.service.from_location, serviceStatusResponse.service.destinationAddresses);
                                                map.mapObjects.SetAssignedCarPosition(serviceStatusResponse.carPosition);
                                                // The camera bounds the car with the pickup point
                                                // until service_started is true, then with
                                                // to_location.
                                                map.mapObjects.BoundMarkers(serviceStatusResponse.carPosition.car_position, (!serviceStatusResponse.service.service_started?serviceStatusResponse.service.from_location:serviceStatusResponse.service.to_location));
                                            }
                                            else if(serviceStatusResponse.service.service_status.equals("FINISHED"))
                                            {
                                                // Finished: polling stops. The rating dialog opens
                                                // only when the service is finished, not yet rated
                                                // and a worker is present; otherwise the
                                                // destination-entry view returns.
                                                check_service_status=false;
                                                if(serviceAccepting.isVisible())    serviceAccepting.Hide();
                                                if(serviceAccepted.isVisible())     serviceAccepted.Hide();

                                                if(serviceStatusResponse.service.finished && !serviceStatusResponse.service.rated && serviceStatusResponse.worker!=null)
                                                {
                                                    driverRating.Show(serviceStatusResponse.service.services_id, serviceStatusResponse.worker.worker);

                                                    map.mapStartDestination.Hide();
                                                    map.mapBottomBanner.setMyLocationMargins();
                                                }
                                                else
                                                {
                                                    map.mapStartDestination.Show();
                                                    map.mapBottomBanner.setMyLocationMargins();
                                                }

                                                map.mapObjects.ClearRoutes();
                                                map.mapObjects.ClearAssignedCarMarkers();
                                            }
                                            else if(serviceStatusResponse.service.service_status.equals("UNKNOWN"))
                                            {
                                                // Unknown status: polling stops, panels close, and
                                                // rating is offered when the service is finished and
                                                // not yet rated.
                                                check_service_status = false;
                                                map.mapStartDestination.Show();

                                                if(serviceAccepting.isVisible())    serviceAccepting.Hide();
                                                if(serviceAccepted.isVisible())     serviceAccepted.Hide();
                                                map.mapStartDestination.Show();
                                                map.mapBottomBanner.setMyLocationMargins();
                                                if(serviceStatusResponse!=null && serviceStatusResponse.service!=null && serviceStatusResponse.service.finished && !serviceStatusResponse.service.rated)
                                                {
                                                    driverRating.Show(serviceStatusResponse.service.services_id, serviceStatusResponse.worker.worker);
                                                }
                                                map.mapObjects.ClearRoutes();
                                                map.mapObjects.ClearAssignedCarMarkers();
                                            }
                                        }
                                    }
                                }
                            }
                            catch(Exception ex)
                            {
                                // Any exception thrown while handling a response, for example from
                                // a missing nested field, stops polling and resets the screen to
                                // destination entry.
                                check_service_status=false;
                                map.mapStartDestination.Show();
                                if(serviceAccepting.isVisible())    serviceAccepting.Hide();
                                if(serviceAccepted.isVisible())     serviceAccepted.Hide();
                                map.mapStartDestination.Show();
                                map.mapBottomBanner.setMyLocationMargins();
                                map.mapObjects.ClearRoutes();
                                map.mapObjects.ClearAssignedCarMarkers();
                            }
                        }
                    });

                    // Interruption of the sleep is swallowed, so only the flag can end the loop.
                    try { Thread.sleep(1000); } catch (Exception e) { }
                }

                // The response is cleared on the worker thread after the loop ends, while UI
                // runnables from the last iteration may still be pending; the map objects are
                // cleared on the UI thread after them.
                serviceStatusResponse = null;
                // Address markers are removed only here, after the loop, not in the terminal
                // branches above.
                map.runOnUiThread(new Runnable() { @Override public void run() {
                map.mapObjects.ClearAddressMarkers();

                map.mapObjects.ClearRoutes();
                map.mapObjects.ClearAssignedCarMarkers();
                } });
                // Sent from the worker thread once polling has stopped, after the clearing
                // runnable has been posted.
                map.gcmKeepAlive.broadcastIntents();
            }
        }).start();
    }
}
