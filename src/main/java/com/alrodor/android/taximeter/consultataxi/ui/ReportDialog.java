/*
 * A confirmation dialog that offers to open the report screen, with the same attach and detach
 * handling as the query dialog. A custom title view carries a subtitle formatted from two string
 * arguments. The positive button starts ReportActivity, and the negative button cancels the
 * dialog.
 */
package com.alrodor.android.taximeter.consultataxi.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alrodor.android.taximeter.R;
import com.alrodor.android.taximeter.consultataxi.ReportActivity;

public class ReportDialog extends DialogFragment {

    private Activity activity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        // Inflated with no parent because the builder attaches the title view itself.
        View dialogTitle = activity.getLayoutInflater().
                inflate(R.layout.report_dialog_custom_title, null);
        // The caller must set fragment arguments that contain both keys. A missing key makes
        // getString return null, and that null is passed to the format.
        String formatedText = activity.getString(R.string.dialogo_reporte_mensaje_subtitle,
                getArguments().getString("com.alrodor.taximetro.valor"),
                getArguments().getString("com.alrodor.taximetro.unidades"));
        ((TextView)dialogTitle.findViewById(R.id.subtitulo)).
                setText(formatedText);

        builder.setCustomTitle(dialogTitle)
                .setMessage(R.string.dialogo_reporte_mensaje_text)
                .setPositiveButton(R.string.dialogo_reporte_mensaje_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Start Report Activity
                        Intent intent = new Intent(activity, ReportActivity.class);
                        // If ReportActivity is already in the task, the activities above it are
                        // finished and it comes to the top, instead of a second copy being
                        // stacked.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.dialogo_reporte_mensaje_cancel, new DialogInterface.OnClickListener() {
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
