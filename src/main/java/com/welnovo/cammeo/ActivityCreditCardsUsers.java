/*
 * Shows the users a payment card is shared with and lets the owner remove one of them. The card
 * arrives as a JSON string in the "card" intent extra. It is parsed into a CardItem whose brand,
 * masked number and cardUsers list fill the screen. A row's delete action goes through a
 * confirmation dialog, then a BackgroundWorker whose first runnable makes the API call and whose
 * second handles the result. A successful deletion replaces the cached card list on the
 * application object, reports RESULT_OK to the caller and closes the screen.
 */
package com.welnovo.cammeo;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welnovo.cammeo.API.Classes.CardItem;
import com.welnovo.cammeo.API.Classes.CardUser;
import com.welnovo.cammeo.API.Responses.GetCardsResponse;
import com.welnovo.cammeo.AppClasses.BackgroundWorker;
import com.welnovo.cammeo.AppClasses.CreditCardUsersAdapter;
import com.welnovo.cammeo.AppClasses.Toast;
import com.welnovo.cammeo.Dialogs.DialogConfirm;
import com.welnovo.cammeo.Dialogs.DialogLoading;

import org.json.JSONObject;

public class ActivityCreditCardsUsers extends AppCompatActivity {

    private CreditCardUsersAdapter creditCardUsersAdapter;
    private GlobalApplicationClass globalApplicationClass;
    /**
     * Written by the worker's first runnable and read by its second; it is a field because the
     * anonymous runnables cannot assign a local variable.
     */
    private GetCardsResponse getCardsResponse;
    private ListView lvUsers;
    /**
     * Created lazily on the first confirmed deletion and reused for later ones.
     */
    private DialogLoading dialogLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_credit_cards_users);

        globalApplicationClass = (GlobalApplicationClass) getApplication();
        lvUsers = findViewById(R.id.lvUsers);
        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        });

        try {
            // Malformed JSON throws here, and the catch at the end closes the screen.
            JSONObject jsonObject = new JSONObject(getIntent().getStringExtra("card"));
            CardItem cardItem = new CardItem().ParseJSON(jsonObject);

            ((TextView)findViewById(R.id.titleCardBrand)).setText(cardItem.card_brand);
            ((TextView)findViewById(R.id.titleCardPan)).setText(cardItem.card_masked_pan);

            // The adapter is bound directly to the parsed card's user list, one row per CardUser.
            creditCardUsersAdapter = new CreditCardUsersAdapter(this, R.layout.lv_item_credit_card, cardItem.cardUsers);
            lvUsers.setAdapter(creditCardUsersAdapter);
            creditCardUsersAdapter.setOnDeleteShareClicked(new CreditCardUsersAdapter.OnDeleteShareClick() {
                @Override
                public void mOnDeleteShareClick(final CardUser item) {
                    DialogConfirm dialogConfirm = new DialogConfirm();
                    // The "[user]" placeholder in the message becomes the row's first and last
                    // name joined by a space.
                    dialogConfirm.ShowDialog(ActivityCreditCardsUsers.this, getString(R.string.dialog_delete_card_title), (getString(R.string.dialog_delete_card_shared_message).replace("[user]", item.first_name + " " + item.last_name)), new Runnable() {
                        @Override
                        public void run() {
                            if (dialogLoading == null)dialogLoading = new DialogLoading();
                            dialogLoading.ShowDialog(ActivityCreditCardsUsers.this);
                            new BackgroundWorker(new Runnable() {
                                @Override
                                public void run() {
                                    // Sends the logged-in user's id together with the selected
                                    // row's user_id and its own id.
                                    getCardsResponse = globalApplicationClass.api.DeleteCardUser(globalApplicationClass.userResponse.user.id, item.user_id, item.id);
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    dialogLoading.CloseDialog();

                                    // Only "connection-error" and "ok" are acted on; any other
                                    // answer just closes the loading dialog and leaves the list as
                                    // it was.
                                    if (getCardsResponse.response.equals("connection-error")) {
                                        new Toast(ActivityCreditCardsUsers.this, R.string.toast_connection_error, true);
                                    } else if (getCardsResponse.response.equals("ok")) {
                                        // The response's card list replaces the one cached on the
                                        // application object, so screens reading that cache see
                                        // the change.
                                        globalApplicationClass.userResponse.cards = getCardsResponse.cards;
                                        new Toast(ActivityCreditCardsUsers.this, R.string.toast_card_delete_ok, false);
                                        // The result is set before finish() so the launching
                                        // activity receives RESULT_OK.
                                        ActivityCreditCardsUsers.this.setResult(RESULT_OK);
                                        finish();
                                    }
                                }
                            }, ActivityCreditCardsUsers.this);
                        }
                    }, null);
                }
            });
        } catch (Exception e) {
            // Any failure while parsing the card or setting up the views ends the screen instead
            // of showing a partial one.
            finish();
        }
    }

    /**
     * Back finishes without the enter/exit animation that the back image applies.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
