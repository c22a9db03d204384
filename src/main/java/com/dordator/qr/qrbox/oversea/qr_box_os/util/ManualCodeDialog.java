/*
 * show inflates a fresh layout on each call and attaches a DashWatcher to its field. The add
 * button closes the dialog first, strips dashes and surrounding blanks, and isValid chooses
 * between the listener and showFailure. With the three dashes, a full code shows as 23 characters,
 * e.g. 20000-00000-00000-00001, and reaches the listener as 20000000000000000001.
 */
package com.dordator.qr.qrbox.oversea.qr_box_os.util;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dordator.qr.qrbox.oversea.qr_box_os.R;

/**
 * Lets the user type a QR code by hand (layout add_qr_by_code). Dashes are added after the 5th,
 * 11th and 17th character as the user types. On submit the dashes are dropped; a code of 20
 * characters starting with 2 or 3 goes to the listener, anything else gets the "add failed" popup.
 */
public class ManualCodeDialog {

    /**
     * Receives only codes that passed isValid, already without dashes.
     */
    public interface OnSubmitQRCode {
        void onSubmit(String code);
    }

    private static final int CODE_LENGTH = 20;

    private final Context context;
    /**
     * May stay null; a valid submit then does nothing after the dialog closes.
     */
    private OnSubmitQRCode onSubmitQRCode;

    public ManualCodeDialog(Context context) {
        this.context = context;
    }

    public void setOnSubmitQRCode(OnSubmitQRCode onSubmitQRCode) {
        this.onSubmitQRCode = onSubmitQRCode;
    }

    /**
     * Each call opens a new, empty dialog.
     */
    public void show() {
        // No parent is given here; the dialog becomes the view's container through setView.
        View view = LayoutInflater.from(context).inflate(R.layout.add_qr_by_code, null);
        final EditText codeView = view.findViewById(R.id.edit_qr1);
        codeView.addTextChangedListener(new DashWatcher(codeView));

        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setView(view);

        view.findViewById(R.id.btn_add_qr).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the check, so a wrong code closes the input and the failure
                // popup appears on its own.
                dialog.dismiss();
                // Every dash goes, including any the user typed. trim only strips the ends, so a
                // space inside the code makes the length check fail.
                String code = codeView.getText().toString().replace("-", "").trim();
                if (isValid(code)) {
                    if (onSubmitQRCode != null) {
                        onSubmitQRCode.onSubmit(code);
                    }
                } else {
                    showFailure();
                }
            }
        });
        view.findViewById(R.id.btn_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private static boolean isValid(String code) {
        // Only length and first character are checked. For example, 20000000000000000001 passes,
        // while a 19-character code or one starting with 1 goes to showFailure.
        return code.length() == CODE_LENGTH && (code.startsWith("2") || code.startsWith("3"));
    }

    /**
     * A one-button popup built from layout popup; its OK button only closes it.
     */
    private void showFailure() {
        View view = LayoutInflater.from(context).inflate(R.layout.popup, null);
        ((TextView) view.findViewById(R.id.tv_text)).setText(R.string.scan_text_qr_add_fail);
        final AlertDialog popup = new AlertDialog.Builder(context).create();
        popup.setView(view);
        view.findViewById(R.id.OK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
        popup.show();
    }

    /**
     * Appends a dash when typing (not deleting) brings the text to 5, 11 or 17 characters.
     */
    private static class DashWatcher implements TextWatcher {
        private final EditText codeView;
        /**
         * Text length just before the edit, compared afterwards to tell typing from deleting.
         */
        private int lengthBefore;

        DashWatcher(EditText codeView) {
            this.codeView = codeView;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            lengthBefore = s.length();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            int length = s.length();
            // Deleting back to 5 leaves lengthBefore at 6, so no dash is re-added. The append
            // re-enters this watcher at 6, 12 or 18, which are not trigger lengths, so it does not
            // loop. A paste that jumps past these lengths gets no dashes.
            if ((length == 5 || length == 11 || length == 17) && lengthBefore < length) {
                codeView.append("-");
            }
        }
    }
}
