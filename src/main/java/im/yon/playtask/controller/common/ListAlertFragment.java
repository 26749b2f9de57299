/*
 * Shows a dialog listing action strings, with an optional title and an optional input field.
 * Tapping a row calls onClickListener with the row's index as `which`, and the builder closes the
 * dialog after the tap. Actions, title, listener and input live only in fields, so setters must
 * run before showing, and a recreated instance dismisses itself in onCreate.
 */
package im.yon.playtask.controller.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.LinearLayout;

import im.yon.playtask.R;

public class ListAlertFragment extends DialogFragment {
    private String[] actions;
    private String title;
    private DialogInterface.OnClickListener onClickListener;
    private EditText input;

    public void setOnClickListener(DialogInterface.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setActions(String[] actions) {
        this.actions = actions;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setInput(EditText input) {
        this.input = input;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The actions and listener are not saved, so a dialog recreated after rotation closes
        // instead of showing an empty list.
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The input sits in a vertical layout with equal padding on every side.
        if (input != null) {
            int space = getResources().getDimensionPixelSize(R.dimen.yn_space_xxl);
            LinearLayout linearLayout = new LinearLayout(getContext());
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setPadding(space, space, space, space);
            linearLayout.addView(input);
            builder.setView(linearLayout);
        }
        // The listener's `which` is the index into actions: tapping the second string passes 1.
        builder.setItems(actions, onClickListener);
        // With no title the dialog shows only the list and any input.
        if (title != null) {
            builder.setTitle(title);
        }
        return builder.create();
    }
}
