/*
 * Shows a configurable alert dialog. The setters store a title, a message, button labels, an
 * optional input field and two click listeners, and onCreateDialog reads them all when it builds
 * the dialog, so they must be set before the fragment is shown. A Cancel button is added only when
 * onClickListener is set. In that case onStart replaces the OK button's handler, so tapping OK
 * calls onClickListener without closing the dialog by itself.
 */
package im.yon.playtask.controller.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import im.yon.playtask.R;

public class AlertFragment extends DialogFragment {
    private String title;
    private String message;
    private String cancel;
    private String ok;
    private EditText input;
    private DialogInterface.OnClickListener onCancelClickListener;
    private DialogInterface.OnClickListener onClickListener;

    public void setOnClickListener(DialogInterface.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setOnCancelClickListener(DialogInterface.OnClickListener onCancelClickListener) {
        this.onCancelClickListener = onCancelClickListener;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCancel(String cancel) {
        this.cancel = cancel;
    }

    public void setOk(String ok) {
        this.ok = ok;
    }

    public void setInput(EditText input) {
        this.input = input;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setMessage(message);
        if (ok != null) {
            // The OK button gets no listener here, so on its own it just closes the dialog. When
            // onClickListener is set, onStart attaches the real handler once the button exists.
            builder.setPositiveButton(ok, null);
        } else {
            builder.setPositiveButton(R.string.ok, null);
        }
        // Whether Cancel appears depends on onClickListener, not on onCancelClickListener. With no
        // OK listener the dialog has OK only, and onCancelClickListener is never used.
        if (onClickListener != null) {
            if (cancel != null) {
                builder.setNegativeButton(cancel, onCancelClickListener);
            } else {
                builder.setNegativeButton(R.string.cancel, onCancelClickListener);
            }
        }
        if (input != null) {
            // The input is wrapped in a vertical layout padded by the same space on all four
            // sides, so the field does not touch the dialog edges.
            int space = getResources().getDimensionPixelSize(R.dimen.yn_space_xxl);
            LinearLayout linearLayout = new LinearLayout(getContext());
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setPadding(space, space, space, space);
            linearLayout.addView(input);
            builder.setView(linearLayout);
        }
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // getButton returns the button only after the dialog is shown, which has happened by
        // onStart. Setting the button's own View listener replaces the handler that would close
        // the dialog, so OK leaves it open unless onClickListener dismisses it.
        if (onClickListener != null) {
            final AlertDialog alertDialog = (AlertDialog) getDialog();
            Button positiveButton = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickListener.onClick(alertDialog, Dialog.BUTTON_POSITIVE);
                }
            });
        }
    }
}
