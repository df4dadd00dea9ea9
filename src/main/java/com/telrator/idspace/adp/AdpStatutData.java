/*
 * Shows one full-screen page per post and lets the user step through that post's statuses. Each
 * row reads the post's statuses from a local JSON file and builds one indicator segment per
 * status. It fills a ViewPager2 with one StatutPanelFrag per status and adds left and right tap
 * zones that move between pages. When a row is attached, its views are published into the
 * AppSession singleton so other code can reach the active row. The adapter-wide page_pos records
 * the last page selected in any row, and onCommentChange only updates the shared comment block for
 * that page.
 */
package com.telrator.idspace.adp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.telrator.idspace.All;
import com.telrator.idspace.AppSession;
import com.telrator.idspace.R;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.frag.log.StatutPanelFrag;
import com.telrator.idspace.log.ImageGen;
import com.telrator.idspace.moteur.LinkUtils;
import com.telrator.idspace.moteur.StatutVideoProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdpStatutData extends RecyclerView.Adapter<AdpStatutData.viewHolder> {
    /**
     * The caller's list is kept by reference, so later changes to it by either side are seen by
     * both.
     */
    List<JSONObject>list;
    /**
     * Shared by every row's page callback, so the last page selected in any pager wins;
     * onCommentChange compares against it.
     */
    int page_pos=0;
    public  AdpStatutData(List<JSONObject>list){
        this.list=list;
        // Registers this instance globally, so each new adapter replaces the previous one in
        // AppSession.
        AppSession.Pointer().adpStatutData=this;
    }
    public void add(JSONObject item){
        // Appends without notifying RecyclerView, so the caller has to trigger a refresh for the
        // new row to appear.
        list.add(item);
    }
    @NonNull
    @Override
    public AdpStatutData.viewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View viewItem = inflater.inflate(R.layout.item_statutdata, parent, false);
        return new viewHolder(viewItem);
    }

    public class viewHolder extends RecyclerView.ViewHolder {
        public LinearLayout statut_count_btn;
        public    TextView
                statut_time,
                statut_eye_nbr,
                bottom_comment_block;
        View vue;
        public DatabaseManager db;
        /**
         * Statuses of the bound post, in page order; setData empties this same object in place, so
         * the reference handed to setStatutPointer on attach stays the one that gets refilled.
         */
        public JSONArray alldata=new JSONArray();
        /**
         * Kept so a rebind can unregister the previous callback first; otherwise a recycled pager
         * would accumulate one callback per bind.
         */
        ViewPager2.OnPageChangeCallback pageCallback;
        RelativeLayout sender,vue_degager;
        ImageButton
                option,
                head_back;
        EditText edit;
        ImageView
                statut_profil;
        public viewHolder(@NonNull View itemView) {
            super(itemView);
            vue= itemView;
            db=  ((All) vue.getContext().getApplicationContext()).getDb();
            sender=itemView.findViewById(R.id.sender);
            edit=itemView.findViewById(R.id.post_comment);
            option=itemView.findViewById(R.id.post_head_option);
            head_back=itemView.findViewById(R.id.post_head_back);
            statut_profil = itemView.findViewById(R.id.post_head_profil);
            // Pads the bottom bar to the navigation bar height, using the statutPanel held in
            // AppSession.
            LinkUtils.setViewHeightToNavigationBar(itemView.findViewById(R.id.bottom_bar),AppSession.Pointer().statutPanel);
        }
        public void setData(JSONObject post){
           TextView title=vue.findViewById(R.id.post_head_title);
            ViewPager2 statuts=vue.findViewById(R.id.statutlots);
            try{
                title.setText(post.getString("nom"));
                TextView
                        sub_title = vue.findViewById(R.id.post_head_title_date);
                ImageView profil = vue.findViewById(R.id.post_head_profil);
                new ImageGen(vue.getContext(), profil, post.getString("profil"),db);
                ImageView certifier = vue.findViewById(R.id.post_head_badge);
                statut_count_btn = vue.findViewById(R.id.statut_count_btn);
                LinearLayout statut_eye = vue.findViewById(R.id.statut_eye);
                statut_time=
                        vue.findViewById(R.id.post_head_title_date);
                statut_eye_nbr = vue.findViewById(R.id.statut_eye_nbr);
                bottom_comment_block = vue.findViewById(R.id.bottom_comment_block);
                JSONObject config_=db.getConfig();
                // The view counter and option button appear only when the post's ipost matches the
                // ipost in the local config, and are hidden otherwise.
                if(post.getString("ipost").equals(config_.getString("ipost"))){
                    statut_eye.setVisibility(View.VISIBLE);
                    option.setVisibility(View.VISIBLE);
                }else{
                    statut_eye.setVisibility(View.GONE);
                    option.setVisibility(View.GONE);
                }
                // Only the exact string "0" hides the badge; any other value shows it.
                if(post.getString("certifier").equals("0")){
                    certifier.setVisibility(View.GONE);}else{
                    certifier.setVisibility(View.VISIBLE);}
                // Null when the file is missing or unreadable; the next line then throws and the
                // catch below clears the pager.
                JSONObject statutList=getStatutListData(post.getString("ipost"));
                Log.d("rlx",String.valueOf(statutList.length()));
              Iterator<String> statutKeys = statutList.keys();
                List<Fragment>   statutslist =new ArrayList<>();
                // Emptied in place rather than replaced; see the field comment.
                while (alldata.length()>0){
                    alldata.remove(0);}
               // Page index handed to each fragment as a string: "0", "1", and so on, following
               // the key iteration order of the JSON object.
               int i=0;
                while (statutKeys.hasNext()) {
                    String key = statutKeys.next();
                    JSONObject statut = statutList.getJSONObject(key);
                    alldata.put(statut);
                    Button button = new Button(vue.getContext());
                    // Each indicator is 16 px tall, and weight 1 lets the segments share the row
                    // equally. The weight is set on the same params object after setLayoutParams,
                    // so it still applies.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            16
                    );
                    params.setMargins(10, 0, 10, 0);
                    button.setLayoutParams(params);
                    params.weight = 1.0f;
                    GradientDrawable shape = new GradientDrawable();
                    shape.setColor(Color.WHITE); // Couleur de fond
                    shape.setCornerRadius(20); // Coins arrondis
                    button.setBackground(shape);
                    statutslist.add(StatutPanelFrag.newInstance(String.valueOf(i)));
                    i++;
                    // A recycled row keeps its existing segments, and new ones are added only
                    // while the row is shorter than the page count. With 2 existing segments and 4
                    // statuses, buttons are added on the third and fourth pass.
                    if(statut_count_btn.getChildCount()<statutslist.size()){
                        statut_count_btn.addView(button);}
                }
                // Trims leftover segments from a previous bind. With 5 existing segments and 3
                // statuses, nothing is added above and two are removed here.
                while (statut_count_btn.getChildCount()>statutslist.size()){
                    statut_count_btn.removeViewAt(statut_count_btn.getChildCount()-1);}
                // A new fragment adapter is built on every bind, and the cast requires the item's
                // context to be a FragmentActivity.
                statuts.setAdapter(new AdpStatutLots((FragmentActivity) vue.getContext(), statutslist));
                // Left tap records the current page in statut_frag and the target page in
                // statut_frag_next. On the first page only statut_frag changes and the pager stays
                // put.
                vue.findViewById(R.id.left_side).setOnClickListener(l->{
                    AppSession.Pointer().statut_frag=statuts.getCurrentItem();
                    int currentItem = statuts.getCurrentItem();
                    if (currentItem > 0) {
                        statuts.setCurrentItem(AppSession.Pointer().statut_frag_next=currentItem - 1, true);
                    }
                });
                // Right tap works the same way, stopping at the last page, which is size - 1.
                vue.findViewById(R.id.right_side).setOnClickListener(l->{
                    AppSession.Pointer().statut_frag=statuts.getCurrentItem();
                    int currentItem = statuts.getCurrentItem();
                    if (currentItem < statutslist.size() - 1) {
                        statuts.setCurrentItem(AppSession.Pointer().statut_frag_next=currentItem + 1, true);
                    }
                });
                AppSession.Pointer().statut_comment_scroll=vue.findViewById(R.id.text_parent);
                if(pageCallback!=null){
                    statuts.unregisterOnPageChangeCallback(pageCallback);}
                // Each page change records the page in page_pos, re-points the comment container,
                // and stops the shared video player.
                pageCallback=new ViewPager2.OnPageChangeCallback() {
                    @Override
                    public void onPageSelected(int position_) {
                        super.onPageSelected(position_);
                        page_pos=position_;
                        Log.d("statut-",String.valueOf(position_));
                        AppSession.Pointer().statut_comment_scroll=vue.findViewById(R.id.text_parent);
                        StatutVideoProvider.getInstance(vue.getContext()).exoPlayer.setPlayWhenReady(false);
                        StatutVideoProvider.getInstance(vue.getContext()).exoPlayer.pause();
                    }
                };
                statuts.registerOnPageChangeCallback(pageCallback);
            }catch (Exception e){
                Log.d("rl",post.toString());
                statuts.setAdapter(null);
            }
        }


        // Reads the locally stored statut list of a post; null if missing or unreadable
        public JSONObject getStatutListData(String ipost) {
            // Path: <external files dir>/idspace/dataobjets/statut/<ipost>.json.
            File directory = new File(vue.getContext().getExternalFilesDir(null), "idspace/dataobjets/statut");
            File file = new File(directory, ipost + ".json");
            if (!file.exists()) {
                Log.d("rl", "fichier 404");
                return null;
            }
            StringBuilder jsonBuilder = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = br.readLine()) != null) {
                    // Line breaks are dropped while joining, which JSON tolerates between tokens.
                    jsonBuilder.append(line);
                }
                return new JSONObject(jsonBuilder.toString());
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("rl",e.toString());
                return null;
            }
        }
    }

    /**
     * -1 means no row has been selected yet.
     */
    private int selectedPosition = -1;
    /**
     * Rebinds both the previously selected row and the newly selected row.
     */
    public void setSelectedPosition(int position) {
        int old=selectedPosition;
        selectedPosition = position;
        notifyItemChanged(old);
        notifyItemChanged(selectedPosition);
    }
    @Override
    public void onViewAttachedToWindow(@NonNull viewHolder holder) {
        super.onViewAttachedToWindow(holder);
            AppSession.Pointer().statut_send = holder.sender;
            AppSession.Pointer().statut_option = holder.option;
            AppSession.Pointer().statut_comment_edittext = holder.edit;
            AppSession.Pointer().statut_head_back = holder.head_back;
            AppSession.Pointer().statut_profil = holder.statut_profil;
            AppSession.Pointer().setStatutPointer(
                    holder.alldata,
                    holder.statut_count_btn,
                    holder.statut_eye_nbr,
                    holder.statut_time,
                    holder.bottom_comment_block);
    }
    @Override
    public void onViewDetachedFromWindow(@NonNull viewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Leaving the screen pauses the single player shared by all rows.
        StatutVideoProvider.getInstance(holder.vue.getContext()).exoPlayer.pause();
    }
    public int getSelectedPosition() {
        return selectedPosition;
    }
    @Override
    public void onBindViewHolder(@NonNull AdpStatutData.viewHolder holder, int position) {
        JSONObject post=list.get(position);
        holder.setData(post);
    }
    @Override
    public int getItemCount() {
        return list.size();
    }
    /**
     * Link handling on the shared comment block is switched off on every call. Text is only
     * changed when position is the page last selected.
     */
    public void onCommentChange(String chaine, String tag_id, Context context, View vue, int position){
        AppSession.Pointer().statut_comment_block.setAutoLinkMask(0);
        AppSession.Pointer().statut_comment_block.setLinksClickable(false);
        AppSession.Pointer().statut_comment_block.setMovementMethod(null);
        if(position==page_pos){
            // Non-empty text is shown and also stored as the tag, and its container is made
            // visible. An empty string hides the container instead.
            if(!chaine.isEmpty()){
                AppSession.Pointer().statut_comment_block.setText(chaine);
                AppSession.Pointer().statut_comment_block.setTag(chaine);
                AppSession.Pointer().statut_comment_scroll.setVisibility(View.VISIBLE);
                try {
                    // Posted so the resize to 4 lines with a "see more" label runs after the new
                    // text has been laid out. The try only covers the posting, because the
                    // runnable itself runs later.
                    AppSession.Pointer().statut_comment_block.post(()->{
                        LinkUtils.makeTextViewResizable(AppSession.Pointer().statut_comment_block, 4, context.getString(R.string.voir_plus), true);
                    });
                }catch (Exception e){
                    Log.d("statut-adp",e.toString());
                }
            }else  {
                AppSession.Pointer().statut_comment_scroll.setVisibility(View.GONE);
                AppSession.Pointer().statut_comment_block.post(()->{});
            }
        }
    }
}
