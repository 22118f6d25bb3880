/*
 * Lists the promotions for a country group as image cards and lets the user apply or clear a
 * voucher code. The voucher is kept in globalApplicationClass.newServiceHolder.voucher, where an
 * empty string means no voucher. A single button switches between applying the typed code and
 * clearing the applied one, and both paths set RESULT_OK. Promotions are fetched in the background
 * and each one becomes a CardView through addStory. That card's thumbnail loads asynchronously
 * and, once loaded, makes the card clickable to log the click and open the promotion's link in
 * ActivityWebView.
 */
package com.welnovo.cammeo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.welnovo.cammeo.API.Classes.PromotionOnline;
import com.welnovo.cammeo.API.Responses.GetPromotionsResponse;
import com.welnovo.cammeo.API.Responses.GetUserResponse;
import com.welnovo.cammeo.API.Responses.SimpleResponse;
import com.welnovo.cammeo.ActivityMapPckg.ActiveService.Stories.ThumbnailLoader;
import com.welnovo.cammeo.AppClasses.BackgroundWorker;
import com.welnovo.cammeo.AppClasses.Toast;
import com.welnovo.cammeo.Dialogs.DialogLoading;
import com.elyeproj.loaderviewlibrary.LoaderImageView;

public class ActivityPromotions extends AppCompatActivity {
    private LinearLayout layoutPromotions;
    private EditText etPromoCode;
    private Button btnConfirmVoucher;

    private GlobalApplicationClass globalApplicationClass;
    private int countries_groups_id;
    private GetPromotionsResponse getPromotionsResponse;
    private DialogLoading dialogLoading = new DialogLoading();
    /**
     * Both hold replies written on background threads; storyClickLogResponse is shared by the
     * click thread of every card.
     */
    private SimpleResponse validateVoucherResponse, storyClickLogResponse;
    /**
     * Fresh user data, fetched only after a voucher is accepted.
     */
    private GetUserResponse userResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotions);
        globalApplicationClass = (GlobalApplicationClass) getApplication();
        layoutPromotions = findViewById(R.id.layoutPromotions);
        etPromoCode = findViewById(R.id.etPromoCode);
        btnConfirmVoucher = findViewById(R.id.btnAddCode);
        countries_groups_id = getIntent().getIntExtra("countries_groups_id", 0);
        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        });

        // A voucher already stored from an earlier visit is shown locked, and the button is
        // relabelled to clear it.
        if(!globalApplicationClass.newServiceHolder.voucher.equals("")){
            etPromoCode.setEnabled(false);
            etPromoCode.setText(globalApplicationClass.newServiceHolder.voucher);
            btnConfirmVoucher.setText(getString(R.string.btn_clear_voucher));
        }

        new BackgroundWorker(new Runnable() {
            @Override
            public void run() {
                // Falls back to the user saved in localStorage when the in-memory user is missing,
                // so the user id below has a value; the loaded user is also stored on the shared
                // application object.
                if(globalApplicationClass.userResponse == null || globalApplicationClass.userResponse.user == null){
                    globalApplicationClass.userResponse = globalApplicationClass.localStorage.getUser();
                }
                getPromotionsResponse = globalApplicationClass.api.GetPromotions(globalApplicationClass.userResponse.user.id, countries_groups_id);
            }
        }, new Runnable() {
            @Override
            public void run() {
                // Any reply other than these two leaves the promotions area as it was, with no
                // message.
                if(getPromotionsResponse.response.equals("connection-error")){
                    new Toast(ActivityPromotions.this, R.string.toast_connection_error, true);
                } else if(getPromotionsResponse.response.equals("ok")){
                    // Removes existing views so the area shows only the cards from this reply.
                    layoutPromotions.removeAllViews();
                    for(final PromotionOnline p: getPromotionsResponse.promotions){
                        final LoaderImageView img = new LoaderImageView(ActivityPromotions.this);
                        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        LinearLayout.LayoutParams imgParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        // setMargins takes pixels, so these side margins are raw pixel values,
                        // while the card's bottom margin is converted with pxToDp.
                        imgParam.setMargins(8, 0, 8, 0);
                        img.setLayoutParams(imgParam);
                        img.resetLoader();
                        addStory(img, p);
                    }
                }
            }
        }, ActivityPromotions.this);

        btnConfirmVoucher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty voucher means the button applies the typed code; otherwise it clears
                // the applied one.
                if(globalApplicationClass.newServiceHolder.voucher.equals("")){
                    // Codes shorter than three characters are rejected without a request: "ab"
                    // gets the invalid-voucher toast, while "abc" is sent for validation.
                    if(etPromoCode.getText().toString().length() >= 3){
                        btnConfirmVoucher.setEnabled(false);
                        dialogLoading.ShowDialog(ActivityPromotions.this);
                        new BackgroundWorker(new Runnable() {
                            @Override
                            public void run() {
                                validateVoucherResponse = globalApplicationClass.api.ValidateVoucher(globalApplicationClass.userResponse.user.id, countries_groups_id, etPromoCode.getText().toString());
                                // The user is reloaded only after a successful validation, so
                                // userResponse is always set when the completion step reaches its
                                // "ok" branch.
                                if(validateVoucherResponse.response.equals("ok")){
                                    userResponse = globalApplicationClass.api.GetUser(globalApplicationClass.userResponse.user.id);
                                }
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                btnConfirmVoucher.setEnabled(true);
                                dialogLoading.CloseDialog();
                                if(validateVoucherResponse.response.equals("connection-error")){
                                    new Toast(ActivityPromotions.this, R.string.toast_connection_error, true);
                                } else if(validateVoucherResponse.response.equals("invalid-voucher")){
                                    new Toast(ActivityPromotions.this, R.string.toast_invalid_voucher, true);
                                } else if(validateVoucherResponse.response.equals("ok")){
                                    // If the reload fails, the previous user stays in place but
                                    // the voucher is still applied.
                                    if(userResponse.response.equals("ok")){
                                        globalApplicationClass.userResponse = userResponse;
                                    }
                                    // The field is read again here, so the stored voucher is
                                    // whatever text the field holds at this moment.
                                    globalApplicationClass.newServiceHolder.voucher = etPromoCode.getText().toString();
                                    etPromoCode.setEnabled(false);
                                    // setResult comes before finish so that the result is
                                    // delivered when the screen closes.
                                    setResult(RESULT_OK);
                                    btnConfirmVoucher.setText(getString(R.string.btn_clear_voucher));
                                    new Toast(ActivityPromotions.this, R.string.toast_voucher_applied, false);
                                    finish();
                                }
                            }
                        }, ActivityPromotions.this);
                    } else{
                        new Toast(ActivityPromotions.this, R.string.toast_invalid_voucher, true);
                    }
                } else{
                    // Clearing sends no request and keeps the screen open, emptying and unlocking
                    // the field for a new code.
                    setResult(RESULT_OK);
                    globalApplicationClass.newServiceHolder.voucher = "";
                    etPromoCode.setEnabled(true);
                    btnConfirmVoucher.setText(getString(R.string.btn_add_code));
                    etPromoCode.setText("");
                }
            }
        });
    }


    /**
     * Each card is added to layoutPromotions before its params are set. A card whose thumbnail
     * fails to load stays blank and cannot be clicked, because the click listener is attached only
     * when a bitmap arrives.
     */
    public void addStory(final LoaderImageView img, final PromotionOnline p){
        CardView cardView = new CardView(this);
        cardView.addView(img);
        layoutPromotions.addView(cardView);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        cardView.setRadius(GlobalApplicationClass.PxToDp(this, 20));
        // The 16 bottom margin is converted with pxToDp, which spaces the stacked cards apart.
        param.setMargins(0, 0, 0, globalApplicationClass.pxToDp(16));

        cardView.setLayoutParams(param);
        ThumbnailLoader thumbnailLoader = new ThumbnailLoader(this, p.thumbnail_url);
        thumbnailLoader.setOnLoadingFinished(new ThumbnailLoader.OnLoadingFinished() {
            @Override
            public void onLoadingFinished(Bitmap bitmap) {
                if(bitmap != null){
                    img.setImageBitmap(bitmap);
                    img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A promotion with an empty click_url does nothing when tapped.
                            if(!p.click_url.equals("")){
                                // Runs on a plain Thread rather than BackgroundWorker, and the
                                // page opens only if the click log replies "ok", so a failed log
                                // makes the tap show nothing.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        storyClickLogResponse = globalApplicationClass.api.LogPromotionsClick(globalApplicationClass.userResponse.user.id, p.id);
                                        if(storyClickLogResponse.response.equals("ok")){
                                            // startActivity is posted with runOnUiThread because
                                            // this code runs on the logging thread.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    startActivity(new Intent(ActivityPromotions.this, ActivityWebView.class).putExtra("type", 1).putExtra("title", p.promo_title).putExtra("url", p.click_url));
                                                }
                                            });
                                        }
                                    }
                                }).start();
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Finishes without the enter/exit transition that the back arrow applies.
        finish();
    }
}
