/*
 * Stand-in for the Monri Android SDK's com.monri.android.view.CardMultilineWidget: card entry
 * fields stacked vertically, in this order: card number, expiry date ("MM/YY"), CVV.
 */
package com.monri.android.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.monri.android.model.Card;

public class CardMultilineWidget extends LinearLayout {
   private final EditText number, expiry, cvv;

   public CardMultilineWidget(Context context) {
      this(context, null);
   }

   public CardMultilineWidget(Context context, AttributeSet attrs) {
      super(context, attrs);
      setOrientation(VERTICAL);
      number = field(context, "Card number", InputType.TYPE_CLASS_NUMBER);
      expiry = field(context, "MM/YY", InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
      cvv = field(context, "CVV", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
   }

   private EditText field(Context context, String hint, int inputType) {
      EditText field = new EditText(context);
      field.setHint(hint);
      field.setInputType(inputType);
      addView(field, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
      return field;
   }

   /** Null while the expiry date is not of the form MM/YY (or MM/YYYY). */
   public Card getCard() {
      // Month range, number and CVV go unchecked; the SDK widget gives null when any field is
      // invalid.
      String[] date = expiry.getText().toString().trim().split("/");
      if (date.length != 2 || !date[0].matches("\\d{1,2}") || !date[1].matches("\\d{2}|\\d{4}"))
         return null;
      int year = Integer.parseInt(date[1]);
      return new Card(number.getText().toString(), Integer.parseInt(date[0]), year < 100 ? 2000 + year : year,
            cvv.getText().toString());
   }
}
