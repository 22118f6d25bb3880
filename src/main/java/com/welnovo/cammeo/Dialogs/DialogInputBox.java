/*
 * Shows a modal dialog with a title, a message, a single text field and one button. The
 * configuration setters only store values that ShowDialog applies while building the view, so they
 * must be called before it. Pressing the button runs the callback but closes nothing, so the
 * caller reads the entry with getText and ends with CloseDialog, which also clears the field
 * reference. The soft keyboard is toggled right after the dialog appears.
 */
package com.welnovo.cammeo.Dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welnovo.cammeo.R;

public class DialogInputBox {

    private AlertDialog dialog;
    private LayoutInflater inflater;
    private EditText etInput;
    /**
     * Zero means no length limit is applied.
     */
    private int maxLength=0;
    private int inputType;
    private String preText;
    private String btnText;
    private Context context;
    /**
     * Width in pixels for the text field, where zero keeps the layout's own size.
     */
    private int inputWidth=0;
    public void SetButtonText(String Text){
        btnText=Text;
    }
    public void SetPreText(String Text){
        preText=Text;
    }
    public void SetInputTextWidth(int width){
        inputWidth=width;
    }
    public void ShowDialog(final Context con, String title, String Message, final Runnable yesAction, final boolean outsideCancel){
        Activity a = (Activity) con;
        if (!a.isFinishing())
        {
            //show dialog
           if (dialog != null && dialog.isShowing()) { return; }

            context=con;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            inflater = a.getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_layout_input,null);

            builder.setView(view);

            // Set the custom title
            TextView tvTitle = view.findViewById(R.id.tvDialogTitle);
            tvTitle.setText(title);

            TextView tvMsg = view.findViewById(R.id.tvDialogMessage);
            tvMsg.setText(Message);

            etInput = view.findViewById(R.id.etInput);
            if (inputWidth!=0){
                // Replaces the field's layout parameters with LinearLayout ones, so its parent in
                // the layout is expected to be a LinearLayout. The field is centred with a
                // 36-pixel top margin.
                LinearLayout.LayoutParams params= new LinearLayout.LayoutParams(inputWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity=Gravity.CENTER;
                params.setMargins(0,36,0,0);
                etInput.setLayoutParams(params);
            }

            if (btnText!=null)
            {
                Button btnInput = view.findViewById(R.id.btnDialogInput);
                btnInput.setText(btnText);
            }

            if (maxLength!=0)
            {
                etInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
            }
            // Zero leaves the input type from the layout unchanged.
            if (inputType!=0)
            {
                etInput.setInputType(inputType);
            }
            if (preText!=null)
            {
                etInput.setText(preText);
                // Puts the cursor after the prefilled text, so "abc" places it at index 3, and an
                // empty preText skips the selection.
                if (etInput.getText().toString().length()!=0)
                {
                    etInput.setSelection(etInput.getText().toString().length());
                }
            }

            Button btnYes = view.findViewById(R.id.btnDialogInput);
            // This listener leaves the dialog open, so the caller can check and read getText
            // before calling CloseDialog.
            btnYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (yesAction != null) {
                        yesAction.run();
                    }
                }
            });
            builder.setCancelable(outsideCancel);
            dialog = builder.create();
            dialog.setCancelable(outsideCancel);
            dialog.setCanceledOnTouchOutside(outsideCancel);

            dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(context,R.drawable.dialog_background));
            dialog.show();
            showKeyboard();
        }
    }
    public void showKeyboard(){
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's state rather than only opening it, so calling it
        // while the keyboard is already up hides it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
    }

    public void closeKeyboard(){
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
    }
    /**
     * Depends on etInput, which is set only between ShowDialog and CloseDialog.
     */
    public String getText(){return etInput.getText().toString();}
    public void setInputType(int type){inputType=type;}
    public void setMaxLength(int length){ maxLength=length; }
    public void setText(String Text){
        if (etInput!=null){
            etInput.setText(Text);
        }
    }
    public void CloseDialog(){
        if (dialog != null)
        {
            if (dialog.isShowing())
            {
                dialog.dismiss();
            }
            etInput = null;
            dialog = null;
            inflater = null;
        }
    }
}
