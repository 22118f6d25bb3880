/*
 * Shows a long-duration custom toast from an activity, and constructing the object is what
 * displays it. Either constructor resolves the text, from a string resource or as given, and hands
 * off to _toast. _toast picks the alert layout or the green layout by the error flag, fills in the
 * text and shows the toast near the bottom of the screen.
 */
package com.welnovo.cammeo.AppClasses;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnovo.cammeo.R;

public class Toast {

    public Toast(Activity main, int text_res, boolean isError){
        String text = main.getString(text_res);
        _toast(main, text, isError);
    }

    public Toast(Activity main, String text, boolean isError){
        _toast(main, text, isError);
    }

    private void _toast(Activity main, String text, boolean isError) {

        int toast_layout_res;

        if(isError){
            toast_layout_res = R.layout.toast_alert;
        } else {
            toast_layout_res = R.layout.toast_green;
        }

        LayoutInflater myInflater = main.getLayoutInflater();

        View toastView = myInflater.inflate(toast_layout_res, (ViewGroup) main.findViewById(R.id.toast_layout_root));

        TextView tvText = (TextView) toastView.findViewById(R.id.text);
        tvText.setText(text);

        android.widget.Toast toast = new android.widget.Toast(main);
        // The y offset is 115 dp converted to pixels for the current screen, so the gap above the
        // bottom edge looks the same at any density.
        toast.setGravity(Gravity.BOTTOM, 0, PxToDp(main, 115));
        toast.setDuration(android.widget.Toast.LENGTH_LONG);
        toast.setView(toastView);
        toast.show();
    }

    /**
     * Despite its name, this converts a dp value to pixels: applyDimension with COMPLEX_UNIT_DIP
     * scales by the display density, so 115 at density 2.0 gives 230.
     */
    private int PxToDp(Context context, int pixel) {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixel, context.getResources().getDisplayMetrics());
    }
}
