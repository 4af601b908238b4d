/*
 * Builds a confirm/cancel AlertDialog from the dialog_common layout, with the message and both
 * button labels supplied by the caller. Each button first cancels the dialog and then runs its
 * optional OnDialogAction. The dialog is returned without being shown, so the caller must call
 * show() on it.
 */
package com.brilalix.mortgage.android.hk.util;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.ncbhk.mortgage.android.hk.R;

public class CommonDialog {

    /**
     * Either action may be null, and a null action makes its button only close the dialog.
     */
    public static AlertDialog showConfirmDialog(Context context, String mes, String confirmTitle, String cancelTitle,
                                        final OnDialogAction confirmAction, final OnDialogAction cancelAction){
        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.alertDialogTheme)
                .create();
        View view = View.inflate(context, R.layout.dialog_common, null);
        TextView tvMessage = (AppCompatTextView) view.findViewById(R.id.tvMessage);
        Button btnCancel = (AppCompatButton) view.findViewById(R.id.btnCancel);
        Button btnConfirm = (AppCompatButton) view.findViewById(R.id.btnConfirm);

        tvMessage.setText(mes);
        btnCancel.setText(cancelTitle);
        btnConfirm.setText(confirmTitle);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is cancelled before the callback, so the callback can safely open
                // another dialog or change the screen.
                dialog.cancel();
                if (cancelAction != null) {
                    cancelAction.onAction();
                }
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                if (confirmAction != null) {
                    confirmAction.onAction();
                }
            }
        });
        dialog.setView(view);
        // Back presses and touches outside the dialog are ignored, so only the two buttons can
        // close it.
        dialog.setCancelable(false);
        return dialog;
    }



    /**
     * Runs after the dialog has been cancelled by the matching button.
     */
    public interface OnDialogAction {
        void onAction();
    }
}
