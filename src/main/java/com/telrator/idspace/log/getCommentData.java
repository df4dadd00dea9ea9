/*
 * Shows a bottom-sheet comment panel for one item identified by key, loads its comments into an
 * AdpCommentData list, and lets the user post text or a short voice comment. The constructor
 * builds and shows the sheet at once and requests the first page, whose results come back through
 * the inner struct callbacks. The action button is a microphone that opens the recording panel,
 * and it becomes a send button once text is typed. Typing an @ word fetches tag suggestions;
 * picking one inserts a clickable mention and stores it in parm_tag and tag_ipost, which sendTxt
 * filters into the tag payload. The public cmtresponse turns the next text send into a reply by
 * setting isrep, rep_ipost and rep_key, and emptying the box clears them again.
 */
package com.telrator.idspace.log;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.telrator.idspace.All;
import com.telrator.idspace.R;
import com.telrator.idspace.adp.AdpCommentData;
import com.telrator.idspace.adp.AdpTagPage;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.moteur.CommentAudioRecord;
import com.telrator.idspace.moteur.ImageUtils;
import com.telrator.idspace.xhr.MySingleton;
import com.telrator.idspace.xhr.getAb;
import com.telrator.idspace.xhr.reqEE;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class getCommentData {
    /**
     * istagable must stay 0 for @ suggestions to be looked up while typing; any other value
     * switches the lookup off.
     */
    public int istagable=0,isresondable=0;
    /**
     * sendTxt calls response_view.openAnswer() after a reply only when response_adp is non-null,
     * so both must be set before a reply is sent.
     */
    public AdpCommentData.viewHolder response_view;
    public AdpCommentData response_adp;
    public RecyclerView sugpanel;
    LinearLayout nocomment,suges;
    public RecyclerView panel;
    public AdpCommentData adp;
    RequestQueue que;
    EditText entry;
    /**
     * Needs audio_file, which the recorder's onstart sets, so nothing is sent until a recording
     * has started. The panel is reset before the request is queued and again after it. On success
     * the server's JSON is inserted at index 0. An encoding or JSON failure shows the failure
     * toast, and no request is made.
     */
    public void sendAudio() {
        if (!audio_file.isEmpty()) {
            normalpanel();
            JSONObject data=new JSONObject();
            Toast.makeText(context, "Envoie encours",Toast.LENGTH_SHORT).show();
            try {
                // The recording has just been stopped, so it is encoded here rather than left to
                // onfinish's thread, which may not have run yet.
                audio_64=ImageUtils.convertImageToBase64(audio_file);
                data.put("file",audio_64);
                data.put("file_name",audio_file);
                data.put("key",key);
                data.put("time",duration);
                xn.setAudioComment(context,db.getConfig(),data, new reqEE.xhr() {
                    @Override
                    public void onresponse(String data1) {
                        try{
                            adp.list.add(0,new JSONObject(data1));
                            adp.notifyItemInserted(0);
                        }
                        catch (Exception e){
                            Log.d("adf",e.toString());
                        }
                        Toast.makeText(context, "Commentaire Envoyé",Toast.LENGTH_SHORT).show();

                        // The tone lasts 500 ms and the generator is released after the same delay
                        // on the main looper, so it is freed once the tone ends.
                        final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
                        tone.startTone(ToneGenerator.TONE_PROP_PROMPT, 500);
                        new Handler(Looper.getMainLooper()).postDelayed(tone::release, 500);

                    }

                    @Override
                    public void onerror(VolleyError error) {
                        Toast.makeText(context, "Echec d'envoie",Toast.LENGTH_SHORT).show();
                    }
                    @Override
                    public void out() {
                    }
                });
                // Resetting icon_changed lets regulate_input swap the microphone for the send icon
                // again on the next typed character.
                icon_changed=0;
                normalpanel();
            } catch (Exception e) {
                Toast.makeText(context, "Echec d'envoie",Toast.LENGTH_SHORT).show();
            }
        }
        else{
            Toast.makeText(context, "Aucun fichier",Toast.LENGTH_SHORT).show();
        }
    }
    AdpTagPage sugadp;
    // Receives the results of the comment list request
    public class struct{
        /**
         * Appends each item to the end of adp's list and notifies only that range, so earlier rows
         * keep their positions. For example, with 10 items loaded and 5 received it calls
         * notifyItemRangeInserted(10, 5). The empty-state view appears only for an empty first
         * page (offset 0). A parse failure hides the loader but does not show retry.
         */
        public void restruct(String data, int offset){
            try{
                JSONArray jArray = new JSONArray(data);
                final int curSize = adp.list.size();
                for(int i = 0; i < jArray.length(); i++){
                    adp.add(jArray.getJSONObject(i));
                }
                if(offset==0 && jArray.length()==0){
                    nocomment.setVisibility(View.VISIBLE);
                }
                adp.notifyItemRangeInserted(curSize, jArray.length());
                loader.setVisibility(View.GONE);

            }
            catch (Exception e){
                loader.setVisibility(View.GONE);
            }
        }

        /**
         * Both failure paths show the retry view, whose listener re-runs failed requests through
         * MySingleton.
         */
        public void structerror(VolleyError error){
            loader.setVisibility(View.GONE);
            retry.setVisibility(View.VISIBLE);
        }
        public void out(){
            loader.setVisibility(View.GONE);
            retry.setVisibility(View.VISIBLE);
        }
    }
    int cursor=0;
    getAb getcmt;
    LinearLayoutManager manager;
    LinearLayoutManager sugmanager;
    LinearLayout retry,recor_panel;
    ProgressBar loader,loadsuges,recorbar;
    Context context;
    struct st;
    String key;
    ImageView type_play,type_action;
    TextView timing;
    ConstraintLayout cmt;
    /**
     * Only set_comment is read from these options, and a value of 1 locks the input. The
     * single-argument constructor keeps this empty object, so optInt gives 0 and commenting stays
     * open.
     */
    JSONObject data=new JSONObject();
    int duration;
    String type="";
    /**
     * The fields are assigned before Const because Const reads data and key while it builds the
     * panel.
     */
    public getCommentData(Context context, String key){
        this.context=context;
        this.key=key;
        Const(context, key);
    }
    public getCommentData(Context context, String key, JSONObject data){
        this.context=context;
        this.key=key;
        this.data=data;
        Const(context, key);
    }
    List<JSONObject> jsn;
    int icon_changed=0;
    List<String>parm_tag=new ArrayList<>();
    List<JSONObject> tag_ipost=new ArrayList<>();
    JSONArray parm_tag_final=new JSONArray();
    int isrep=0;
    CommentAudioRecord record;
    /**
     * An empty rep_key and rep_ipost mean the next comment is not a reply, and an empty audio_file
     * means no recording is ready to send.
     */
    String rep_comment="", rep_ipost="", rep_key="",audio_file="",audio_64="", rep_user="";
    /**
     * The dialog must be shown before its views are looked up. The adapter must exist before the
     * first page is requested, because restruct adds straight into adp.
     */
    private void Const(Context context,  String key) {
        sugadp=new AdpTagPage(context);
        final BottomSheetDialog dialog = new BottomSheetDialog(context);

        dialog.setContentView(R.layout.get_comment);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Stops the current queue and releases the adapter when the sheet is cancelled. Errors are
        // swallowed so that a null queue or adapter cannot break the cancel.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                try{
                    que.stop();
                    adp.release();
                    adp=null;
                }
                catch (Exception e){

                }

            }
        });
        // The application object must be an All instance, or this cast throws and the panel is not
        // built.
        db = ((All)context.getApplicationContext()).getDb();
        xn=new reqEE();
        que = Volley.newRequestQueue(context);
        panel=dialog.findViewById(R.id.comment_panel);
        recor_panel=dialog.findViewById(R.id.recor_panel);
        sugpanel=dialog.findViewById(R.id.sugpanel);
        retry=dialog.findViewById(R.id.retry);
        nocomment=dialog.findViewById(R.id.nocomment);
        loader=dialog.findViewById(R.id.progressBar2);
        loadsuges=dialog.findViewById(R.id.progressBar42);
        recorbar=dialog.findViewById(R.id.progressBar11);
        timing=dialog.findViewById(R.id.type_seconde);
        type_action=dialog.findViewById(R.id.type_send_aud);
        type_play=dialog.findViewById(R.id.type_stop_recor);
        entry=dialog.findViewById(R.id.editTextTextMultiLine);
        cmt=dialog.findViewById(R.id.open_comment);
        suges=dialog.findViewById(R.id.open_suges);
        type_action.setImageResource(R.drawable.mic_fill);
        // With commenting locked, the entry and action button are disabled and the lock icon
        // replaces the microphone.
        if(data.optInt("set_comment")==1){
            entry.setHint(context.getString(R.string.comment_92));
            entry.setEnabled(false);
            type_action.setEnabled(false);
            type_action.setImageResource(R.drawable.baseline_lock_outline_24);
        }

        manager=new LinearLayoutManager(context);
        sugmanager=new LinearLayoutManager(context);
        manager.setOrientation(RecyclerView.VERTICAL);
        sugmanager.setOrientation(RecyclerView.VERTICAL);
        jsn=new ArrayList<>();

        adp=new AdpCommentData(jsn,context,db);
        panel.setLayoutManager(manager);
        panel.setAdapter(adp);
        adp.setWdg(this);
        getcmt=new getAb();
        st=new struct();
        // Requests the first page with the current cursor and type (an empty string by default);
        // loading and retry are shown just after the call is made.
        getcmt.getCommentData(context,db.getConfig(),st,cursor,key,type);

        loader.setVisibility(View.VISIBLE);
        retry.setVisibility(View.GONE);

        sugpanel.setLayoutManager(sugmanager);
        sugpanel.setAdapter(sugadp);

        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loader.setVisibility(View.VISIBLE);
                MySingleton.getInstance(context).retryFailedRequests();
            }
        });
        // The bar's maximum of 20 matches onprogress, which stops the recording when progress
        // reaches 20.
        recorbar.setMax(20);
        entry_action();
        dialog.findViewById(R.id.type_close).setOnClickListener(view->normalpanel());
        type_action.setOnClickListener(view->action_recoder());
        type_play.setImageResource(R.drawable.stop_circle);
        // onstart stores the file path and makes type_play stop the recording. onprogress updates
        // the timer and bar and records duration. onfinish turns type_play into a play button
        // whose press switches it to stopAudio.
        record=new CommentAudioRecord(context, new CommentAudioRecord.inEvent() {
            @Override
            public void onstart(String filepath) {
                audio_file=filepath;
                type_play.setImageResource(R.drawable.stop_circle);
                type_play.setOnClickListener(view->{
                    try{
                        record.stopRecording();
                    }
                    catch (Exception e){

                    }

                });
            }
            @Override
            public void onprogress(int progress) {
                timing.setText(String.valueOf(progress));
                recorbar.setProgress(progress);
                // At progress 20 the recording is stopped, and duration is still set to 20 on the
                // next line, so the sent time is the last progress value.
                if(progress==20){
                    try{
                        record.stopRecording();
                    }
                    catch (Exception e){

                    }
                }
                duration=progress;
            }

            @Override
            public void onfinish() {
                type_play.setImageResource(R.drawable.play_circle);
                type_play.setOnClickListener(view->{
                    record.playAudio(audio_file);
                    type_play.setImageResource(R.drawable.stop_circle);
                    type_play.setOnClickListener(view1-> record.stopAudio());
                });
                Thread recor=new Thread(()->{
                    try{
                        // sendAudio encodes the file again before sending. A failed encoding
                        // leaves the previous value.
                        audio_64=ImageUtils.convertImageToBase64(audio_file);
                    }
                    catch (Exception e){

                    }
                });
                recor.start();
            }
        });
    }

    /**
     * Clears audio_file so sendAudio reports no file until the recorder's onstart supplies a new
     * path. It then pauses the adapter's player and stops any running recording before starting a
     * new one. A failure to start is reported as a refused audio permission, and the normal panel
     * is restored.
     */
    private void action_recoder(){
        audio_file="";
        entry.setVisibility(View.GONE);
        recor_panel.setVisibility(View.VISIBLE);
        type_action.setImageResource(R.drawable.baseline_send_24);
        type_action.setOnClickListener(view->{
            sendAudio();
        });
        try{
            adp.exoPlayer.pause();
            record.stopRecording();
        }
        catch (Exception e){

        }
        try{
            record.startRecording();
        }
        catch (Exception e){
            normalpanel();
            Toast.makeText(context,"Permission Audio Refuser",Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * LinkMovementMethod lets the clickable mention spans in the entry receive touches, and the
     * transparent highlight hides the tap highlight on them.
     */
    private void entry_action() {
        entry.setMovementMethod(LinkMovementMethod.getInstance());
        entry.setHighlightColor(Color.TRANSPARENT);
        sugadp.onEvent(new AdpTagPage.inEvent() {
            @Override
            public void onclick( AdpTagPage.viewHolder holder, JSONObject jsn) {
                insertMention(jsn);
            }
        });

        entry.addTextChangedListener(new TextWatcher() {
            private CharSequence beforeText;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the text before the cursor is examined. For example, "hi @jo" gives atIndex
                // 3 preceded by a space and the query "jo", so suggestions load. "hi @jo x" has a
                // space in the query, and in "a@b" the @ follows a letter, so both hide the
                // suggestions.
                if(istagable==0){
                    String text = s.subSequence(0, entry.getSelectionStart()).toString();
                    int atIndex = text.lastIndexOf("@");
                    if (atIndex != -1 && (atIndex == 0 || text.charAt(atIndex - 1) == ' ')) {
                        String query = text.substring(atIndex + 1);
                        if (!query.contains(" ")) {
                            showSuggestions(query);
                        } else {
                            hideSuggestions();
                        }
                    } else {
                        hideSuggestions();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                regulate_input();
                // When text shrinks and the cursor lies inside or at either edge of a mention
                // span, the whole mention is deleted as one unit. Only the first matching span is
                // removed.
                if (s.length() < beforeText.length()) {
                    int cursorPos = entry.getSelectionStart();
                    int end = s.length();
                    ClickableSpan[] spans = s.getSpans(0, end, ClickableSpan.class);
                    for (ClickableSpan span : spans) {
                        int spanStart = s.getSpanStart(span);
                        int spanEnd = s.getSpanEnd(span);
                        if (cursorPos <= spanEnd && cursorPos >= spanStart) {
                            s.removeSpan(span);
                            s.delete(spanStart, spanEnd);
                            break;
                        }
                    }
                }
            }
        });
    }
    /**
     * icon_changed stops the send listener from being rebound on every keystroke. Emptying the box
     * restores the microphone and clears the reply target, so clearing the text cancels a reply.
     */
    private void regulate_input() {
        if(entry.getText().toString().length()>0){
            if(icon_changed==0){
                type_action.setImageResource(R.drawable.baseline_send_24);
                icon_changed=1;
                type_action.setOnClickListener(view->sendTxt());
            }
        }
        else{
            type_action.setImageResource(R.drawable.mic_fill);
            type_action.setOnClickListener(view->action_recoder());
            icon_changed=0;
            isrep=0;
            rep_key="";
            rep_ipost="";
        }
    }

    /**
     * Exceptions from stopRecording are ignored, so this can be called whether or not a recording
     * is running.
     */
    public void normalpanel(){
        entry.setVisibility(View.VISIBLE);
        recor_panel.setVisibility(View.GONE);
        type_action.setImageResource(R.drawable.mic_fill);
        type_action.setOnClickListener(view->action_recoder());
        try{
            record.stopRecording();
        }
        catch (Exception e){

        }
    }

    private void hideSuggestions() {
        suges.setVisibility(View.GONE);
        cmt.setVisibility(View.VISIBLE);
    }

    /**
     * Each keystroke cancels every pending request and replaces the queue before asking again, so
     * only the latest query's results reach the list. The cancel listener stops whichever queue is
     * current at that moment.
     */
    private void showSuggestions(String s) {
        suges.setVisibility(View.VISIBLE);
        cmt.setVisibility(View.GONE);
        try{
            que.cancelAll(request->true);
            que.stop();
            que=null;
        }
        catch (Exception e){

        }
        loadsuges.setVisibility(View.VISIBLE);
        que = Volley.newRequestQueue(context);
        getPages(context,db.getConfig(),s);
    }

    /**
     * Despite its name, the url argument is the typed query, sent as the url field beside session
     * fields from the config. If a config key is missing, the rest of the params are skipped and
     * the exception is only logged. Each attempt times out after 30 s and is retried up to 3
     * times.
     */
    public void getPages(Context context,  JSONObject data, String url){
        StringRequest stringRequest = new StringRequest(Request.Method.POST, " https://app.example/data/actu/api/moteur/get_tag_page.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try{
                            onurlreponse(response);
                        }catch (Exception e){

                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        structerror(error);
                        Log.e("VolleyError", "Erreur : " + error.getMessage());
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                try{
                    params.put("key", data.getString("session_serie"));
                    params.put("session", data.getString("session_timbre"));
                    params.put("serie", data.getString("serie"));
                    params.put("timbre", data.getString("timbre"));
                    params.put("directive", data.getString("directive"));
                    params.put("url", url);
                }
                catch (Exception e){
                    Log.d("vold",e.toString());
                }
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        que.add(stringRequest);
    }
    /**
     * Suggestion request errors leave the panel unchanged; the caller only logs them.
     */
    private void structerror(VolleyError error){

    }

    /**
     * Clears the list before adding, so each response replaces the previous suggestions instead of
     * adding to them.
     */
    private void onurlreponse(String data){
        try{
            loadsuges.setVisibility(View.GONE);
            sugadp.list.clear();
            JSONArray arr=new JSONArray(data);
            for(int i=0;i<arr.length();i++){
                sugadp.list.add(arr.getJSONObject(i));
            }
            Log.d("cmt",arr.toString());
            sugadp.notifyDataSetChanged();
        }
        catch (Exception e){

        }

    }


    void onUserSelected(JSONObject user) {
        int cursorPosition = entry.getSelectionStart();

        Editable editable = entry.getText();


        int atIndex = editable.toString().lastIndexOf("@", cursorPosition - 1);


        int endOfMention = editable.toString().indexOf(" ", atIndex);
        if (endOfMention == -1 || endOfMention > cursorPosition) {
            endOfMention = cursorPosition;
        }

        try{
            String mention = "@" + user.getString("nom");
            editable.replace(atIndex, endOfMention, mention);
        }
        catch (Exception e){

        }
        hideSuggestions();
    }
    public void insertMention(JSONObject jsn){
        try{
            parm_tag.add(jsn.getString("nom"));
            tag_ipost.add(jsn);
            int cursorPosition = entry.getSelectionStart();
            Editable editable = entry.getText();
            int atIndex = editable.toString().lastIndexOf("@", cursorPosition - 1);
            if (atIndex != -1) {
                int spaceIndex = cursorPosition;

                for (int i = atIndex; i < editable.length(); i++) {
                    if (editable.charAt(i) == ' ') {
                        spaceIndex = i;
                        break;
                    }
                }
                editable.delete(atIndex, spaceIndex);
                String mention = " " + jsn.getString("nom") + " ";
                SpannableString spannable = new SpannableString(mention);
                spannable.setSpan(new ForegroundColorSpan(Color.BLUE), 0, mention.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The ClickableSpan is what afterTextChanged looks for when it deletes a mention
                // as one unit; its click does nothing.
                spannable.setSpan(new ClickableSpan() {
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                        ds.setColor(Color.parseColor("#1469EC"));
                    }

                    @Override
                    public void onClick(View widget) {

                    }
                }, 0, mention.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                editable.insert(atIndex, spannable);
            }
        }
        catch (Exception e){
            Log.d("cli",e.toString());
        }
    }
    /**
     * Inserts the target comment's author name at the start of the box as a bold, clickable
     * mention, then sets the reply fields from its ipost and key. It focuses the entry, opens the
     * keyboard and moves the cursor to the end.
     */
    public void cmtresponse(JSONObject jsn){
        try{
            String mention = jsn.getString("nom");
            parm_tag.add(mention);
            tag_ipost.add(jsn);
            isrep=1;
            rep_ipost=jsn.getString("ipost");
            rep_key=jsn.getString("key");
            SpannableString spannable = new SpannableString(mention);
            spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#1469EC")),
                    0, mention.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, mention.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    ds.setColor(Color.parseColor("#1469EC"));
                }

                @Override
                public void onClick(View widget) {

                }
            }, 0, mention.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            Editable editable = entry.getText();
            editable.insert(0, spannable);
            // A trailing space lets the user keep typing after the mention without joining the
            // name.
            if (!editable.toString().endsWith(" ")) {
                editable.append(" ");
            }
            entry.setMovementMethod(LinkMovementMethod.getInstance());
            entry.requestFocus();
            InputMethodManager imm = (InputMethodManager) entry.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(entry, InputMethodManager.SHOW_IMPLICIT);
            entry.setSelection(entry.getText().length());

        }
        catch (Exception e) {
            Log.e("mention_error", "Erreur lors de l'insertion de la mention", e);
        }
    }
    /**
     * Rebuilds the tag list, then posts the text with the reply flag and ids. On success a
     * top-level comment is inserted at index 0, while a reply calls openAnswer instead.
     */
    public void sendTxt(){
        if (!entry.getText().toString().isEmpty()) {
            normalpanel();
            JSONObject data=new JSONObject();
            Toast.makeText(context, "Envoie encours",Toast.LENGTH_SHORT).show();


            try{
                String entryval=entry.getText().toString();
                // Keep only the mentions that are still present in this comment
                parm_tag_final=new JSONArray();
                for (int i = 0; i < parm_tag.size(); i++) {
                    String name = parm_tag.get(i);
                    // Example: parm_tag ["Ana","Bo"] with the text "hi Ana" keeps only
                    // tag_ipost[0]. The test is a substring match, so "Bo" would also be kept for
                    // "hi Bob".
                    if (entryval != null && name != null && entryval.contains(name) && i < tag_ipost.size()) {
                        parm_tag_final.put(tag_ipost.get(i));
                    }
                }
                Log.d("tagc",parm_tag.toString());
                Log.d("tagc",tag_ipost.toString());
            }
            catch (Exception e){
                try{
                    Log.d("exc2",e.toString());
                }
                catch (Exception ex){
                    Log.d("exc",ex.toString());
                    return;
                }
            }
            try{
                data.put("cmt",entry.getText().toString());
                data.put("isrep",isrep);
                data.put("key",key);
                data.put("iskey",rep_key);
                data.put("isipost",rep_ipost);
                data.put("tag",parm_tag_final.toString());
                Log.d("tag",parm_tag_final.toString());
                xn.setComment(context,db.getConfig(),data, new reqEE.xhr() {
                    @Override
                    public void onresponse(String data1) {
                        try{
                            // isrep was stored as an int, but getString returns its text form, so
                            // the check compares against "0".
                            if(data.getString("isrep").equals("0")){
                                adp.list.add(0,new JSONObject(data1));
                                adp.notifyItemInserted(0);
                            }
                            else{
                                if(response_adp!=null){
                                    try{
                                        response_view.openAnswer();
                                    }
                                    catch (Exception e){

                                    }
                                }
                            }
                        }
                        catch (Exception e){
                            Log.d("adf",e.toString());
                        }
                        Toast.makeText(context, "Commentaire Envoyé",Toast.LENGTH_SHORT).show();

                        final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
                        tone.startTone(ToneGenerator.TONE_PROP_PROMPT, 500);
                        new Handler(Looper.getMainLooper()).postDelayed(tone::release, 500);

                    }

                    @Override
                    public void onerror(VolleyError error) {
                        Toast.makeText(context, "Echec d'envoie",Toast.LENGTH_SHORT).show();
                    }
                    @Override
                    public void out() {
                    }
                });
                // The tags and the box are cleared as soon as the request is queued, not when it
                // succeeds. setText("") also runs regulate_input through the watcher, which resets
                // isrep, rep_key and rep_ipost.
                parm_tag.clear();
                tag_ipost.clear();
                icon_changed=0;
                entry.setText("");
            }
            catch (Exception e){
                Log.d("exc",e.toString());
            }
        }
        else{
            Toast.makeText(context, "Aucun Commentaire",Toast.LENGTH_SHORT).show();
        }
    }
    reqEE xn;
    DatabaseManager db;
}
