/*
 * Walks a user through account recovery in three screens, st1, st2 and st3, with curs recording
 * which one is showing. The typed identifier goes to getAccount, which fills a bottom sheet with
 * matching accounts through add_view. Tapping a row stores its ipost, moves to the method screen
 * and fills the contact fields. Picking a method sets type_recup and calls open_getcode, which
 * moves to the code screen when the server answers "true". send_code then posts ipost and the
 * typed code and, on success, opens UpdatePass and closes this screen; onBackPressed walks the
 * screens back one at a time.
 */
package com.telrator.idspace.act.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyError;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.telrator.idspace.All;
import com.telrator.idspace.R;
import com.telrator.idspace.act.setting.security.UpdatePass;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.log.ImageGen;
import com.telrator.idspace.xhr.sReq;
import com.telrator.idspace.xhr.xHttp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecupAccount extends AppCompatActivity {
    Button loginBtn,codeBtn;
    TextView alert,alert2,alert3;
    EditText emailInput,code_input;
    ProgressBar bar,barcode;
    public DatabaseManager db;
    BottomSheetDialog bottomSheetDialog;
    TextView bt_title;
    LinearLayout list_page,loader;
    RelativeLayout st1,st2,st3;
    /**
     * ipost stays empty until an account row is tapped, and both open_getcode and send_code post
     * it; type_recup is 0 for the email option and 1 for the recovery-address option and is sent
     * as "type".
     */
    String ipost="";int type_recup=0;
    // current step: 0 = account search, 1 = recovery method, 2 = code entry
    int curs=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_recup_account);
        db=((All) this.getApplication()).getDb();
        alert2=findViewById(R.id.alert2);
        code_input=findViewById(R.id.code_input);
        barcode=findViewById(R.id.bar2);
        codeBtn=findViewById(R.id.logBtn);
        alert3=findViewById(R.id.alert3);
        st1=findViewById(R.id.step_a);
        st2=findViewById(R.id.step_b);
        st3=findViewById(R.id.step_c);
        loginBtn=findViewById(R.id.loginBtn);
        alert=findViewById(R.id.alert);
        bar=findViewById(R.id.bar);
        loader=findViewById(R.id.loader);
        emailInput=findViewById(R.id.emailInput);


        // One sheet is built here and reused for every search, so its rows must be cleared before
        // each refill.
        bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(R.layout.mes_app_page);
        bottomSheetDialog.setCanceledOnTouchOutside(false);
        bt_title=bottomSheetDialog.findViewById(R.id.bt_title);
        list_page=bottomSheetDialog.findViewById(R.id.page);
        bottomSheetDialog.findViewById(R.id.add).setVisibility(View.GONE);
        bottomSheetDialog.findViewById(R.id.progressBar17).setVisibility(View.GONE);
        bottomSheetDialog.findViewById(R.id.page).setVisibility(View.VISIBLE);
        bt_title.setText(getString(R.string.choose_account));

        // This runs both when the user dismisses the sheet and when a row's click calls cancel(),
        // so the search spinner is reset whichever way the sheet closes.
        bottomSheetDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                bar.setVisibility(View.GONE);
                loginBtn.setVisibility(View.VISIBLE);
            }
        });



        // The button stays hidden behind the spinner until getAccount or the sheet's cancel
        // listener shows it again.
        loginBtn.setOnClickListener(view -> {
            String my_profil=emailInput.getText().toString().trim();
            bar.setVisibility(View.VISIBLE);loginBtn.setVisibility(View.GONE);
            JSONObject postData = new JSONObject();
            try {postData.put("ip",my_profil);}catch (Exception ignored){}
            getAccount("https://connect.service.example/api/getprofil.php",postData);
        });

        findViewById(R.id.email_recup).setOnClickListener(v -> {
            type_recup=0; open_getcode();
        });

        findViewById(R.id.recup_block).setOnClickListener(v -> {
            type_recup=1; open_getcode();
        });

        codeBtn.setOnClickListener(v -> send_code());

    }

    /**
     * The code is read from the field twice, once for the request and again on success, so the
     * value passed on is whatever the field holds when the response arrives.
     */
    private void send_code() {
        barcode.setVisibility(View.VISIBLE);codeBtn.setVisibility(View.GONE);
        JSONObject postData = new JSONObject();
        try {
            postData.put("ipost",ipost);
            postData.put("code",code_input.getText().toString());
        }catch (JSONException ignored){}
        alert2.setText("");
        String httpsURL="https://connect.service.example/api/setopencode.php";
        xHttp.getSimpleContent(this, httpsURL, postData, new sReq.xhr() {
            @Override
            public void onresponse(String response) {
                barcode.setVisibility(View.GONE);
                codeBtn.setVisibility(View.VISIBLE);
                Log.d("recup",response);
                try {
                    JSONObject jsonObject =new JSONObject(response);
                    // Success opens the password screen with type "pass" plus the code and ipost,
                    // and finish() keeps back navigation from returning to this flow.
                    if (jsonObject.has("return") && jsonObject.getString("return").equals("true")){
                        Intent int_in=new Intent(alert.getContext(), UpdatePass.class);
                        int_in.putExtra("type","pass");
                        int_in.putExtra("code",code_input.getText().toString());
                        int_in.putExtra("ipost",ipost);
                        startActivity(int_in);
                        finish();
                    }else if (jsonObject.getString("return").equals("pass")){
                        alert2.setText(getString(R.string.code_error));
                        code_input.setText("");
                    }
                }catch (JSONException e){
                    alert2.setText(getString(R.string.erreur_inconnue));
                    code_input.setText("");
                }
            }
            @Override
            public void onerror(VolleyError e) {
                barcode.setVisibility(View.GONE);
                codeBtn.setVisibility(View.VISIBLE);
                Toast.makeText(bar.getContext(), getString(R.string.error_connect), Toast.LENGTH_SHORT).show();
                code_input.setText("");
            }
            @Override
            public void out() {

            }
        });
    }

    /**
     * Asks the server to deliver a code by the method in type_recup for the account in ipost;
     * loader covers the screen until a callback hides it.
     */
    private void open_getcode() {
        JSONObject postData = new JSONObject();
        try {
            postData.put("type",type_recup);
            postData.put("ipost",ipost);
        }catch (Exception ignored){}
        alert3.setText("");
        loader.setVisibility(View.VISIBLE);
        String httpsURL="https://connect.service.example/api/getopencode.php";
        xHttp.getSimpleContent(this, httpsURL, postData, new sReq.xhr() {
            @Override
            public void onresponse(String response) {
                try {
                    JSONObject jsonObject =new JSONObject(response);
                    if (jsonObject.has("return") && jsonObject.getString("return").equals("true")){
                        // This is the only place curs becomes 2, so the code screen is reachable
                        // only after the server confirms a code was sent.
                        curs=2;st1.setVisibility(View.GONE);st2.setVisibility(View.GONE);st3.setVisibility(View.VISIBLE);
                    }else {
                        // Any parsed answer other than "true" shows the expired-session message
                        // and leaves the user on the method screen.
                        alert3.setText(getString(R.string.expire_session_24));
                    }
                }catch (JSONException e){
                    alert3.setText(getString(R.string.erreur_inconnue));
                }
                loader.setVisibility(View.GONE);
            }
            @Override
            public void onerror(VolleyError e) {
                loader.setVisibility(View.GONE);
                Toast.makeText(bar.getContext(), getString(R.string.error_connect), Toast.LENGTH_SHORT).show();
            }
            @Override
            public void out() {
                loader.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Clears both messages, then steps back one screen: 2 goes to 1, 1 goes to 0, and only at 0
     * does the default back action close the activity.
     */
    @Override
    public void onBackPressed() {
        alert3.setText("");
        alert2.setText("");
        if (curs==0){
            super.onBackPressed();
        }else if (curs==1){
            curs=0;
            st1.setVisibility(View.VISIBLE);st2.setVisibility(View.GONE);st3.setVisibility(View.GONE);
        }else if (curs==2){
            curs=1;
            st1.setVisibility(View.GONE);st2.setVisibility(View.VISIBLE);st3.setVisibility(View.GONE);
        }
    }


    /**
     * The response must be a JSON array of account objects; an empty array or unparsable text just
     * restores the button with no message.
     */
    private void getAccount(String httpsURL, JSONObject postData) {
        xHttp.getSimpleContent(this, httpsURL, postData, new sReq.xhr() {
            @Override
            public void onresponse(String response) {
                Log.d("recup",response);
                try {
                    JSONArray jsonArray=new JSONArray(response);
                    // Clearing first keeps rows from earlier searches out of the sheet.
                    list_page.removeAllViews();
                    if (jsonArray.length()>0){
                        for (int i=0;i<jsonArray.length();i++) {
                            add_view(jsonArray.getJSONObject(i));
                        }
                        // The spinner stays visible while the sheet is open; the cancel listener
                        // restores the button when it closes.
                        bottomSheetDialog.show();
                    }else {
                        bar.setVisibility(View.GONE);
                        loginBtn.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    bar.setVisibility(View.GONE);
                    loginBtn.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onerror(VolleyError e) {
                bar.setVisibility(View.GONE);
                loginBtn.setVisibility(View.VISIBLE);
                Toast.makeText(bar.getContext(), getString(R.string.error_connect), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void out() {
                bar.setVisibility(View.GONE);
                loginBtn.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Builds one sheet row for an account and wires its tap to move from search to method choice.
     */
    private void add_view( JSONObject jsonObject) {

    View view = LayoutInflater.from(this).inflate(R.layout.item_contact, list_page, false);
    ImageView contactProfile = view.findViewById(R.id.contact_profil);
    TextView contactTitle = view.findViewById(R.id.contact_title);
    TextView contactType = view.findViewById(R.id.contact_type);
    ImageView contactBadge = view.findViewById(R.id.contact_badge);
    Log.d("app",jsonObject.toString());
    try {
        String profil=jsonObject.getString("profil");
        if (!profil.startsWith("https")){profil="https://space.service.example/"+profil;}

        new ImageGen(this,contactProfile,profil,db);
        contactTitle.setText(jsonObject.getString("nom"));
        contactType.setText(jsonObject.getString("ipost"));
        // The badge shows only when "certifier" is present and equals the string "1".
        if (jsonObject.has("certifier") && jsonObject.getString("certifier").equals("1")) {
            contactBadge.setVisibility(View.VISIBLE);
        }else {contactBadge.setVisibility(View.GONE);}

        // e1 and e2 are looked up in the activity layout, not in the row, because they sit on the
        // method screen.
        TextView e1=findViewById(R.id.e1);
        TextView e2=findViewById(R.id.e2);

        // Hides st1 and shows st2 before cancel(), whose listener then restores the search button
        // behind the new screen.
        view.setOnClickListener(v -> {curs=1;st1.setVisibility(View.GONE);st2.setVisibility(View.VISIBLE);
            bottomSheetDialog.cancel();
            try {
                ipost=jsonObject.getString("ipost");
                e1.setText(jsonObject.getString("connector"));
                // Without "recup_email" the second method is hidden, so type_recup can only become
                // 1 for accounts that have one.
                if (!jsonObject.has("recup_email")){findViewById(R.id.recup_block).setVisibility(View.GONE);}else{
                    findViewById(R.id.recup_block).setVisibility(View.VISIBLE);
                    e2.setText(jsonObject.getString("recup_email"));
                }
            }catch (JSONException ignored){}
        });

        ImageButton contactOption = view.findViewById(R.id.contact_option);contactOption.setVisibility(View.GONE);
    }catch (Exception e){Log.d("app-2",e.toString());}
        // The row is added even when a field above failed to parse; such a row may show partial
        // data and have no tap handler.
        list_page.addView(view);


    }
}
