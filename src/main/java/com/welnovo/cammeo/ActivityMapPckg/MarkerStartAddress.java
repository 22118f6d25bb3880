/*
 * Places and fills an on-screen info view at the start address on the map, showing the address and
 * an ETA in minutes. The view comes from the activity's layout. setData fills its text and
 * setPosition moves it to a screen point; both make it visible, while clearView hides it.
 */
package com.welnovo.cammeo.ActivityMapPckg;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnovo.cammeo.R;

public class MarkerStartAddress {

    /**
     * Width passed to the measure spec in the constructor.
     */
    private static final int width = 64;
    private String address;
    private String eta;
    private View markerView;
    private Context context;

    public View getView() {
        return markerView;
    }
    public boolean isVisible() { return markerView != null && markerView.getVisibility() == View.VISIBLE; }
    public void clearView() {
        if (markerView != null)
            markerView.setVisibility(View.GONE);
    }

    public MarkerStartAddress(Activity activity) {
        this.context = activity;

        // The view must exist in the activity's layout. It is measured, laid out at its current
        // bounds and kept hidden until data or a position arrives.
        markerView = activity.findViewById(R.id.startInfoMarker);
        markerView.measure(
                View.MeasureSpec.makeMeasureSpec(MarkerStartAddress.width, View.MeasureSpec.UNSPECIFIED),
                ViewGroup.LayoutParams.WRAP_CONTENT);

        markerView.layout(markerView.getLeft(), markerView.getTop(), markerView.getRight(), markerView.getBottom());
        markerView.setVisibility(View.GONE);
    }

    public void setData(String address, String eta) {
        // Hyphens become spaces, so "Main-Street" shows as "Main Street".
        this.address = address.replace("-", " ");
        this.eta = eta;

        ((TextView) ((Activity) context).findViewById(R.id.startInfoMarkerAddress)).setText(this.address);

        // Both ETA labels get the same text, and setPosition chooses which one is visible.
        setViewText(eta, markerView, R.id.startInfoMarkerETA);
        setViewText(eta, markerView, R.id.startInfoMarkerETA2);

        if (markerView.getVisibility() == View.GONE || markerView.getVisibility() == View.INVISIBLE) {
            markerView.setVisibility(View.VISIBLE);
        }
    }

    public void setViewText(String eta, View view, int id) {
        // An ETA of "7" shows as "7" over "min", while an empty value or "0" shows two blank
        // lines, which keeps the label two lines tall.
        if (!eta.equals("") && !eta.equals("0")) {
            ((TextView) view.findViewById(id)).setText(eta + "\n" + "min");
        } else {
            ((TextView) view.findViewById(id)).setText("   \n   ");
        }
    }

    public void setPosition(Point location) {
        if (markerView == null) {
            return;
        }

        // An x of 0 counts as no position and is ignored.
        if (location == null || location.x == 0) {
            return;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int displayWidth = metrics.widthPixels;

        // The caller's Point is changed in place. x is clamped so the view's right edge stays on
        // screen (x 1000 with width 200 on a 1080-pixel display becomes 880), and y is then moved
        // down 16 pixels.
        if (location.x + markerView.getWidth() > displayWidth) {
            location.x = displayWidth - markerView.getWidth();
        }

        location.y += 16;

        markerView.setX(location.x);
        markerView.setY(location.y);

        // When x is 0 or less, the second ETA label is shown instead of the first.
        if (location.x > 0) {
            markerView.findViewById(R.id.startInfoMarkerETA).setVisibility(View.VISIBLE);
            markerView.findViewById(R.id.startInfoMarkerETA2).setVisibility(View.INVISIBLE);
        } else {
            markerView.findViewById(R.id.startInfoMarkerETA).setVisibility(View.INVISIBLE);
            markerView.findViewById(R.id.startInfoMarkerETA2).setVisibility(View.VISIBLE);
        }

        if (markerView.getVisibility() == View.INVISIBLE || markerView.getVisibility() == View.GONE) {
            markerView.setVisibility(View.VISIBLE);
        }
    }
}
