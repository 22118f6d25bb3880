/*
 * Moves a map marker from its current position to a target over a given duration, one frame at a
 * time on a Handler of the thread that creates it, while turning its rotation toward a target
 * value. When the time is up it sets the final visibility. All work happens in the constructor, so
 * creating an instance starts the animation.
 */
package com.welnovo.cammeo.ActivityMapPckg;

import android.os.Handler;
import android.os.SystemClock;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MarkerAnimator {

    public MarkerAnimator(final Marker marker, final LatLng toPosition, final boolean hideMarker, final long duration, final int rotation) {

        final Handler handler = new Handler();

        final long start = SystemClock.uptimeMillis();
        final LatLng startLatLng = marker.getPosition();
        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {

                long elapsed = SystemClock.uptimeMillis() - start;
                // Progress t is elapsed time over duration; for example, 80 ms of 160 ms gives
                // 0.5, which places the marker halfway along a straight line between the two
                // coordinates.
                float t = interpolator.getInterpolation((float) elapsed / duration);
                double lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));

                // Rotation is blended from the marker's rotation as of this frame, not its
                // starting rotation, so each frame closes part of the gap that remains.
                float currentRotation = t * rotation + (1 - t) * marker.getRotation();
                marker.setRotation(-currentRotation > 180 ? currentRotation / 2 : currentRotation);

                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                } else {
                    // Once t reaches 1, the marker is hidden or shown according to hideMarker.
                    if (hideMarker) {
                        marker.setVisible(false);
                    } else {
                        marker.setVisible(true);
                    }
                }
            }
        });
    }
}
