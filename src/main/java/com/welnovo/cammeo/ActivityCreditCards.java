/*
 * Lists the cached user's saved cards and lets the user add, delete and share a card, or open its
 * users. ShowCards builds one CreditCardAdapter on first use and refills it from
 * globalApplicationClass.userResponse.cards on every call, loading the user from localStorage when
 * that response is null. Deletion and sharing go through dialogs and BackgroundWorker calls. A
 * successful delete, or a RESULT_OK return from the add screen, replaces the cached cards or user,
 * saves the user to local storage as JSON and calls ShowCards again. Adding a card passes the
 * "processor" extra on to ActivityCreditCardEdit unchanged.
 */
package com.welnovo.cammeo;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.welnovo.cammeo.API.Classes.CardItem;
import com.welnovo.cammeo.API.Responses.GetCardsResponse;
import com.welnovo.cammeo.API.Responses.GetUserResponse;
import com.welnovo.cammeo.API.Responses.SimpleResponse;
import com.welnovo.cammeo.AppClasses.BackgroundWorker;
import com.welnovo.cammeo.AppClasses.CreditCardAdapter;
import com.welnovo.cammeo.AppClasses.Toast;
import com.welnovo.cammeo.Dialogs.DialogConfirm;
import com.welnovo.cammeo.Dialogs.DialogInputBox;
import com.welnovo.cammeo.Dialogs.DialogLoading;

import java.util.ArrayList;

public class ActivityCreditCards extends AppCompatActivity {

    // global application class reference
    private GlobalApplicationClass globalApplicationClass;

    // response from server for share of card
    private SimpleResponse cardShareResponse;

    // response for card deletion
    private GetCardsResponse cardsResponse;

    // dialogs
    private DialogLoading dialogLoading;
    /**
     * Created on the first share and reused; its input settings are applied again before each
     * showing.
     */
    private DialogInputBox dialogInputBox;

    // elements
    private ListView lvCards;
    private Button btnAddCard;
    private CreditCardAdapter creditCardAdapter;

    // selected processor
    private String processor;

    // user object
    private GetUserResponse userResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_cards);

        // get global application class
        globalApplicationClass = (GlobalApplicationClass) getApplication();

        // references
        lvCards = (ListView) findViewById(R.id.lvCards);
        btnAddCard = (Button) findViewById(R.id.btnAddCard);

        // get card processor
        processor = getIntent().getStringExtra("processor");

        // back button
        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.enter, R.anim.exit);
            }
        });

        // listview on item long click (for card deletion)
        lvCards.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                // The row position indexes straight into
                // globalApplicationClass.userResponse.cards. This holds because ShowCards fills
                // the adapter from that same list in the same order.
                if (position >= 0) {

                    // delete card
                    final DialogConfirm dialogConfirm = new DialogConfirm();
                    // The confirm message is the string resource with [card-brand] and [card-pan]
                    // replaced by the chosen card's brand and masked number.
                    dialogConfirm.ShowDialog(ActivityCreditCards.this, getString(R.string.dialog_delete_card_title),
                            getString(R.string.dialog_delete_card_message).replace("[card-brand]", globalApplicationClass.userResponse.cards.get(position).card_brand).replace("[card-pan]", globalApplicationClass.userResponse.cards.get(position).card_masked_pan),
                            new Runnable() {
                                @Override
                                public void run() {

                                    // show loading dialog
                                    if (dialogLoading == null)
                                        dialogLoading = new DialogLoading();
                                    dialogLoading.ShowDialog(ActivityCreditCards.this);

                                    // delete card in background
                                    new BackgroundWorker(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Deletes by user id and card id. The reply carries
                                            // the user's remaining card list, which is used below.
                                            cardsResponse = globalApplicationClass.api.DeleteCard(globalApplicationClass.userResponse.user.id, globalApplicationClass.userResponse.cards.get(position).id);
                                        }
                                    }, new Runnable() {
                                        @Override
                                        public void run() {

                                            dialogLoading.CloseDialog();
                                            // The dialog is closed before the reply is checked. A
                                            // reply other than "connection-error" or "ok" closes
                                            // it silently and leaves the list unchanged.
                                            if (cardsResponse.response.equals("connection-error")) {
                                                new Toast(ActivityCreditCards.this, R.string.toast_connection_error, true);
                                                return;
                                            }

                                            // Only the cards list of the cached user is replaced.
                                            // The whole user is then saved again so local storage
                                            // matches what is in memory before the list is
                                            // redrawn.
                                            if (cardsResponse.response.equals("ok")) {
                                                new Toast(ActivityCreditCards.this, R.string.toast_card_delete_ok, false);

                                                // update global user response (with cards)
                                                globalApplicationClass.userResponse.cards = cardsResponse.cards;

                                                // store user locally
                                                globalApplicationClass.localStorage.setUser(globalApplicationClass.userResponse.ToJSON().toString());

                                                ShowCards();
                                            }

                                        }
                                    }, ActivityCreditCards.this);

                                }
                            }, null);
                }
                // Returns false, so the long press is reported as not consumed.
                return false;
            }
        });

        // add card button
        btnAddCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request code lets onActivityResult tell this return apart from the
                // card-users screen's return.
                startActivityForResult(new Intent(ActivityCreditCards.this, ActivityCreditCardEdit.class).putExtra("processor", processor), getResources().getInteger(R.integer.INTENT_REQUEST_CARD_ADD));
            }
        });

        ShowCards();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK returns are handled. ActivityCreditCardEdit sends RESULT_OK whenever its
        // processor screen returns, and that return leads to the full user reload below.
        if (resultCode == RESULT_OK) {

            if (requestCode == getResources().getInteger(R.integer.INTENT_REQUEST_CARD_ADD)) {

                // update user response with credit cards
                if (dialogLoading == null)
                    dialogLoading = new DialogLoading();
                dialogLoading.ShowDialog(ActivityCreditCards.this);
                new BackgroundWorker(new Runnable() {
                    @Override
                    public void run() {
                        // Fetches the whole user again rather than just the cards, because the
                        // added card is not known on this screen.
                        userResponse = globalApplicationClass.api.GetUser(globalApplicationClass.userResponse.user.id);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {

                        dialogLoading.CloseDialog();

                        if (userResponse.response.equals("connection-error")) {
                            new Toast(ActivityCreditCards.this, R.string.toast_connection_error, true);
                            return;
                        }

                        // On "ok" the whole cached user is replaced, cards included, and
                        // persisted. Any other reply leaves the cache and the list as they were.
                        if (userResponse.response.equals("ok")) {

                            // update global user response (with cards)
                            globalApplicationClass.userResponse = userResponse;

                            // store user locally
                            globalApplicationClass.localStorage.setUser(globalApplicationClass.userResponse.ToJSON().toString());

                            ShowCards();
                        }

                    }
                }, ActivityCreditCards.this);

            } else if (requestCode == getResources().getInteger(R.integer.INTENT_REQUEST_CARD_USERS)) {

                // Returning from the card-users screen only redraws from the cache without asking
                // the server. The list therefore shows only changes already present in
                // userResponse.
                ShowCards();

            }

        }

    }

    // function to fill listview with user credit cards
    private void ShowCards() {

        // The adapter and its button callback are created only once. Later calls just refill it,
        // so the callback below serves every card shown.
        if (creditCardAdapter == null) {
            creditCardAdapter = new CreditCardAdapter(this, R.layout.lv_item_credit_card, new ArrayList<CardItem>(), new CreditCardAdapter.OnButtonClicked() {
                @Override
                public void onFavoriteIconClicked(int position, final CardItem card) {

                    // The first callback argument selects the action, not a list row: 2 opens the
                    // share dialog, 1 opens the card-users screen, and any other value does
                    // nothing.
                    if (position == 2) { // share

                        if (dialogInputBox == null)
                            dialogInputBox = new DialogInputBox();

                        dialogInputBox.setInputType(InputType.TYPE_CLASS_PHONE);
                        dialogInputBox.SetButtonText(getString(R.string.btn_send_invite_share_card));
                        dialogInputBox.SetInputTextWidth(400);
                        // The box is set up for phone entry, 400 wide, with the country code from
                        // the api as its leading text.
                        dialogInputBox.SetPreText(globalApplicationClass.api.getCountryCode());

                        // share card
                        dialogInputBox.ShowDialog(ActivityCreditCards.this, getString(R.string.dialog_share_card_title), getString(R.string.dialog_share_card_message), new Runnable() {
                            @Override
                            public void run() {

                                // show loading dialog
                                if (dialogLoading == null)
                                    dialogLoading = new DialogLoading();
                                dialogLoading.ShowDialog(ActivityCreditCards.this);

                                // request for card sharing in background
                                new BackgroundWorker(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The phone number is read from the input box as typed and
                                        // sent with the user id and the tapped card's id.
                                        cardShareResponse = globalApplicationClass.api.CardShare(globalApplicationClass.userResponse.user.id, dialogInputBox.getText(), card.id);
                                    }
                                }, new Runnable() {
                                    @Override
                                    public void run() {

                                        dialogLoading.CloseDialog();

                                        if (cardShareResponse.response.equals("connection-error")) {
                                            new Toast(ActivityCreditCards.this, R.string.toast_connection_error, true);
                                            return;
                                        }

                                        // An invalid number keeps the dialog open so it can be
                                        // corrected and sent again.
                                        if (cardShareResponse.response.equals("invalid-phone_number")) {
                                            new Toast(ActivityCreditCards.this, R.string.toast_card_share_invalid_phone_number, true);
                                            return;
                                        }

                                        // When the location is not found, the dialog is closed
                                        // after the toast.
                                        if (cardShareResponse.response.equals("location-not-found")) {
                                            new Toast(ActivityCreditCards.this, R.string.toast_location_not_found, true);
                                            dialogInputBox.CloseDialog();
                                            return;
                                        }

                                        // Sharing with oneself resets the input to "+" and keeps
                                        // the dialog open for another number.
                                        if (cardShareResponse.response.equals("users-same")) {
                                            new Toast(ActivityCreditCards.this, R.string.toast_card_share_same_users, true);
                                            dialogInputBox.setText("+");
                                            return;
                                        }

                                        // On success the invite toast is shown and the dialog
                                        // closes. Replies not listed here leave the dialog open
                                        // with no message.
                                        if (cardShareResponse.response.equals("ok")) {
                                            new Toast(ActivityCreditCards.this, R.string.toast_card_share_invite_sent, false);
                                            dialogInputBox.CloseDialog();
                                            return;
                                        }

                                    }
                                }, ActivityCreditCards.this);

                            }
                        }, true);
                    }

                    if (position == 1) { // card users
                        // The card travels to the users screen as a JSON string in the "card"
                        // extra.
                        startActivityForResult(new Intent(ActivityCreditCards.this, ActivityCreditCardsUsers.class).putExtra("card", card.ToJSON().toString()), getResources().getInteger(R.integer.INTENT_REQUEST_CARD_USERS));
                    }

                }
            }, true);
            lvCards.setAdapter(creditCardAdapter);
        }

        // If the application has no user in memory, it is loaded from local storage before the
        // cards are read.
        if (globalApplicationClass.userResponse == null)
            globalApplicationClass.userResponse = globalApplicationClass.localStorage.getUser();

        // Every call replaces the adapter's content with the current cached card list, which keeps
        // long-press positions in line with userResponse.cards.
        creditCardAdapter.refill(globalApplicationClass.userResponse.cards);

    }

}
