/*
 * A dialog fragment that shows a plain list of action labels and passes the chosen index to a
 * listener supplied by the caller. setActions and setOnClickListener must be called before show,
 * because onCreateDialog reads both fields when it builds the AlertDialog.
 */
package im.yon.playtask;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

public class ListAlertFragment extends DialogFragment {

    private DialogInterface.OnClickListener onClickListener;
    private String[] actions;

    public void setOnClickListener(DialogInterface.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setActions(String[] actions) {
        this.actions = actions;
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
        // The listener gets the index of the tapped item, which is its position in the actions
        // array.
        builder.setItems(actions, onClickListener);
        return builder.create();
    }
}
