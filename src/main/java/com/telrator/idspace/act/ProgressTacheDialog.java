package com.telrator.idspace.act;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.telrator.idspace.R;

/**
 * Modal progress dialog shown while a task runs (compression, settings save). It cannot be closed
 * by the user; the screen that shows it closes it with cancel().
 */
public class ProgressTacheDialog {
    private final Dialog dialog;

    public ProgressTacheDialog(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.progress_tache);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }

    public void show() {
        dialog.show();
    }

    public void cancel() {
        dialog.cancel();
    }
}
