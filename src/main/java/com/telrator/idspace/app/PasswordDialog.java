/*
 * Shows a bottom-sheet password prompt, checks the typed password with the server and reports the
 * result through the Event callbacks. A caller builds it with a context and the DatabaseManager,
 * calls setAction to wire the buttons, then calls show. The submit button runs sendReq, which
 * swaps the button for a spinner while sReq.verifie_pass runs and restores it through taskFinish.
 * The sheet stays open after a success, so the caller's connectSucces decides whether to close it.
 */
package com.telrator.idspace.app;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.telrator.idspace.R;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.xhr.sReq;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordDialog{
    Context context;
    BottomSheetDialog bottomSheetDialog;
    DatabaseManager db;
    EditText x;
    TextView alert;

    public PasswordDialog(Context context,DatabaseManager db){
        this.context=context;
        bottomSheetDialog = new BottomSheetDialog(context);
        bottomSheetDialog.setContentView(R.layout.dialog_pass_layout);

        // Only outside taps are blocked; a back press can still cancel the sheet and reach
        // event.cancel through the listener set in setAction.
        bottomSheetDialog.setCanceledOnTouchOutside(false);
        this.db=db;
        x = bottomSheetDialog.findViewById(R.id.passwordInput);

        alert=bottomSheetDialog.findViewById(R.id.alert);
    }

    /**
     * Must run before the user can tap the buttons, because the constructor attaches no listeners;
     * calling it again replaces them with ones bound to the new event.
     */
    public void setAction(Event event) {
        // Dialog.cancel fires the cancel listener below, so this button also ends in event.cancel.
        bottomSheetDialog.findViewById(R.id.sub_back_btn).setOnClickListener(view -> cancel());
        bottomSheetDialog.findViewById(R.id.sub_follow_btn).setOnClickListener(view -> sendReq(event));

        bottomSheetDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                event.cancel();
            }
        });
    }

    public void inTask(){
        bottomSheetDialog.findViewById(R.id.progressBar5).setVisibility(View.VISIBLE);
        bottomSheetDialog.findViewById(R.id.sub_follow_btn).setVisibility(View.GONE);
    }
    public void taskFinish(){
        bottomSheetDialog.findViewById(R.id.progressBar5).setVisibility(View.GONE);
        bottomSheetDialog.findViewById(R.id.sub_follow_btn).setVisibility(View.VISIBLE);
    }

    private void sendReq(Event event){
        // Hiding the submit button keeps a second request from starting while this one is pending.
        inTask();
        alert.setText("");
        sReq.verifie_pass(context, db.getConfig(), x.getText().toString(), new sReq.xhr() {
            @Override
            public void onresponse(String response) {
                try {
                    JSONObject data = new JSONObject(response);

                    // Only the string "true" under "response" counts as success. A missing key,
                    // "false" or any other value takes the error branch, which also clears the
                    // input for a new try.
                    if (data.has("response") && data.getString("response").equals("true")) {
                        event.connectSucces(response,x.getText().toString());

                    }else{
                        alert.setText(context.getString(R.string.error_pass));
                        event.connectError(response);
                        x.setText("");
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON calls no event; this log line and the taskFinish
                    // below are its only effects.
                    Log.d("err", e.toString());
                }
                taskFinish();
            }

            @Override
            public void onerror(VolleyError volleyError) {
                taskFinish();
                event.Error();
                alert.setText(context.getString(R.string.error_connect));
            }

            @Override
            public void out() {
                taskFinish();
                event.Error();
                alert.setText(context.getString(R.string.error_connect));
            }
        });
    }

    public void show(){
        alert.setText("");
        x.setText("");
        bottomSheetDialog.show();
    }
    public void cancel() {
        bottomSheetDialog.cancel();
    }
    public void setTitle(String data) {
        TextView textView=bottomSheetDialog.findViewById(R.id.dialog_title);
        textView.setText(data);
    }


    public interface Event{
        void cancel();
        void Error();
        void connectSucces(String data,String pass);
        void connectError(String error);
    }
}
