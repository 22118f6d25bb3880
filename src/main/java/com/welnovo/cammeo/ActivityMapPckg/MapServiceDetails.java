/*
 * Runs a bottom panel where the user types free-text details for the service being ordered. The
 * constructor finds the views and hides the panel. It routes the back button to Close(false), and
 * both the save label and the keyboard's Done action to Close(true). Show sizes and fills the
 * panel. Close hides it, writes the text into the shared newServiceHolder only when saving,
 * refreshes the short summary on mapEndLayout and hides the keyboard.
 */
package com.welnovo.cammeo.ActivityMapPckg;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnovo.cammeo.ActivityMap;
import com.welnovo.cammeo.GlobalApplicationClass;
import com.welnovo.cammeo.R;

public class MapServiceDetails {
    private ActivityMap map;
    private LinearLayout rootLayout ;
    private ImageView imgBack;
    private TextView tvSave;
    private EditText etDetails;

    public MapServiceDetails(ActivityMap map)
    {
        this.map = map;

        rootLayout = (LinearLayout) map.findViewById(R.id.layoutRootDetails);
        imgBack = (ImageView) map.findViewById(R.id.imgServiceDetailsBack);
        tvSave = (TextView) map.findViewById(R.id.tvServiceDetailsSave);
        etDetails = (EditText) map.findViewById(R.id.etServiceDetails);

        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Close(false);
            }
        });

        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Close(true);
            }
        });

        rootLayout.setVisibility(View.GONE);

        etDetails.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                boolean handled = false;
                // Only Done is consumed; other actions return false so the default handling runs.
                if (i == EditorInfo.IME_ACTION_DONE) {
                    Close(true);
                    handled = true;
                }
                return handled;
            }
        });
    }

    public void Show(String details)
    {
       rootLayout.setVisibility(View.VISIBLE);
       rootLayout.bringToFront();

       // When the end layout is showing, the panel takes exactly its height; otherwise it wraps
       // its content. In both cases it is pinned to the bottom of the RelativeLayout parent.
       if(map.mapEndLayout.isVisible())
       {
           RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, map.mapEndLayout.getLayoutHeight());
           p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
           rootLayout.setLayoutParams(p);
       }
       else
       {
           RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
           p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
           rootLayout.setLayoutParams(p);
       }

       etDetails.setText(details);
       // The cursor goes to the end of any prefilled text; this is skipped for empty text.
       if(etDetails.getText().toString().length() != 0)
       {
           etDetails.setSelection(etDetails.getText().length());
       }
    }

    public boolean isVisible()
    {
        if(rootLayout.getVisibility()==View.VISIBLE)
        {
            return true;
        }

        return false;
    }

    public void Close(boolean saveNewDetails)
    {
       rootLayout.setVisibility(View.GONE);
        // Nothing is saved when there is no newServiceHolder or when the panel is closed with the
        // back button, and the previous summary stays.
        if(map.globalApplicationClass.newServiceHolder != null && saveNewDetails)
        {
            map.globalApplicationClass.newServiceHolder.details = etDetails.getText().toString();
            if(map.globalApplicationClass.newServiceHolder.details.equals(""))
            {
                map.mapEndLayout.tvServiceDetails.setText(map.getString(R.string.comments_options));
            }
            else
            {
                // The summary keeps the first 5 characters plus an ellipsis. "Gate code 4" shows
                // as "Gate ...", and exactly five characters such as "Hello" still become
                // "Hello...". Shorter text shows unchanged.
                if(map.globalApplicationClass.newServiceHolder.details.length()>=5)
                {
                    map.mapEndLayout.tvServiceDetails.setText(map.globalApplicationClass.newServiceHolder.details.substring(0,5) + "...");
                }
                else
                {
                    map.mapEndLayout.tvServiceDetails.setText(map.globalApplicationClass.newServiceHolder.details);
                }
            }

        }
       // The keyboard is hidden on every close path, saved or not.
       GlobalApplicationClass.hideKeyboardFrom(map,etDetails);
    }
}
