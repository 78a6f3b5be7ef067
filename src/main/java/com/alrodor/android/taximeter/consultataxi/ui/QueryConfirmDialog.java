/*
 * A confirmation dialog shown before the query screen opens. The activity saved in onAttach is the
 * builder's context and the origin of the intent. The positive button starts QueryActivity and the
 * negative button cancels the dialog. The reference is cleared in onDetach.
 */
package com.alrodor.android.taximeter.consultataxi.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.alrodor.android.taximeter.R;
import com.alrodor.android.taximeter.consultataxi.QueryActivity;

public class QueryConfirmDialog extends DialogFragment {

    private Activity activity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Needs onAttach to have run first, because that is where the activity is stored.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(R.string.dialogo_consulta_mensaje_title)
                .setMessage(R.string.dialogo_consulta_mensaje_text)
                .setPositiveButton(R.string.dialogo_consulta_mensaje_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Start Query Activity
                        Intent intent = new Intent(activity, QueryActivity.class);
                        // If QueryActivity is already in the task, the activities above it are
                        // finished and it comes to the top, instead of a second copy being
                        // stacked.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.dialogo_consulta_mensaje_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Uses cancel rather than dismiss, so the dialog takes its cancel path.
                        getDialog().cancel();
                    }
                });

        return builder.create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the dialog does not keep a reference to an activity it is no longer attached
        // to.
        activity = null;
    }
}
