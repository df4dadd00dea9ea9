/*
 * Shows a list of JSON rows in a RecyclerView as a filter header, product lines, a loading row, or
 * a plain view for any other type. getItemViewType turns each row's "type" string into a view-type
 * code, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it. FilterHead
 * keeps the search text and three filter choices in its own fields and writes them back into its
 * views on each bind. Its search empties every row below the header and then asks the shared
 * marketSearch object to load data. Product rows load the profile image on a new thread and the
 * cover through the adapter's shared QueueBitmapCycle.
 */
package com.telrator.idspace.adpx;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.telrator.idspace.AppSession;
import com.telrator.idspace.R;
import com.telrator.idspace.act.tools.WoSelect;
import com.telrator.idspace.adp.viewholder.loadingViewHolder;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.log.BitmapGen;
import com.telrator.idspace.log.GetInfoTime;
import com.telrator.idspace.log.ImageGen;
import com.telrator.idspace.log.QueueBitmapCycle;
import com.telrator.idspace.moteur.LinkUtils;
import com.telrator.idspace.page.page;
import com.telrator.idspace.post.EcProduitPost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdpxEcFilter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Rows in display order, each expected to hold a "type" string; search keeps only index 0, so
     * the filter header must be the first row.
     */
    public List<JSONObject> list = new ArrayList<>();
    /**
     * One queue, built in the constructor, through which every product row loads its cover image.
     */
    private QueueBitmapCycle bitmapCycle;
    public DatabaseManager db;
    public Context context;
    /**
     * Set by the FilterHead constructor, so it points to the most recently created header holder.
     */
    public FilterHead filter;
    public String search = "";
    public AdpxEcFilter pointer;

    @Override
    public long getItemId(int position) {
        JSONObject tempUpdate = list.get(position);
        try {
            String key = tempUpdate.optString("id", tempUpdate.optString("id", "fallback_" + position));
            return key.hashCode();
        } catch (Exception e) {
            return position;
        }
    }

    public AdpxEcFilter(DatabaseManager db, Context context) {
        this.db = db;
        this.context = context;
        // With stable ids on, RecyclerView uses getItemId to match rows across
        // notifyDataSetChanged.
        setHasStableIds(true);
        pointer = this;
       bitmapCycle  = new QueueBitmapCycle(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Layout by code: 0 filter header, 1 product line, 12 loading row, 2 post link, and any
        // other code (15 for unknown types, 8 after an error) the notification layout.
        int layoutRes =  viewType == 0 ? R.layout.ec_filter_session : viewType == 1 ? R.layout.item_ec_produit_line : viewType == 12 ? R.layout.item_loading : viewType == 2 ? R.layout.post_link : R.layout.item_notification;

        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
            return new FilterHead(view, context, db );
        }
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
            return new ViewHolder(view);
        }
        if (viewType == 12) {
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
            return new loadingViewHolder(view, context, db);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
            return new viewHoler(view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        try {
            JSONObject json = list.get(position);
            String type = json.getString("type");
            if (type.equals("filter")) {
                return 0;
            } else if (type.equals("ec")) {
                return 1;
            } else if (type.equals("laoding_bar")) {
                return 12;
            } else {
                return 15;
            }
        } catch (Exception e) {
            Log.d("inid", this.toString());
            return 8;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        try {
            JSONObject json = list.get(position);
            String type = json.getString("type");
            Log.d("giv", type);
            if (type.equals("filter")) {
                FilterHead tholder = (FilterHead) holder;
                tholder.setData(list.get(position), position);
            }
            if (type.equals("ec")) {
                ViewHolder holder_ = (ViewHolder) holder;
                holder_.bind(list.get(position), db);
            } else if (type.equals("laoding_bar")) {
                loadingViewHolder holder_ = (loadingViewHolder) holder;
                holder_.setData(list.get(position), 0);
            }
        } catch (JSONException e) {
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class viewHoler extends RecyclerView.ViewHolder {
        public viewHoler(@NonNull View itemView) {
            super(itemView);

        }

    }

    /**
     * Header holder whose state lives in its fields rather than in the row JSON, so rebinding a
     * recycled header restores the last choices.
     */
    public class FilterHead extends RecyclerView.ViewHolder {

        public TextView aucun_data;
        LinearLayout distance;
        public EditText search_input;
        ImageButton search_btn;
        RadioGroup date;
        RadioGroup compte;
        View vue;
        String[] distance_select_list;
        WoSelect distance_select;
        public String v_search = "";
        /**
         * Index into distance_select_list, set by the WoSelect callback.
         */
        public int distance_pos = 0;
        /**
         * 0 to 2 for the date group and 0 to 1 for the account group; setData uses them as child
         * indexes.
         */
        public int date_pos = 0;
        public int compte_pos = 0;
        int cursor = 0;


        public FilterHead(@NonNull View itemView, Context context, DatabaseManager db) {
            super(itemView);
            vue = itemView;
            aucun_data = (TextView) vue.findViewById(R.id.aucun_data);
            distance = vue.findViewById(R.id.distance);
            search_input = vue.findViewById(R.id.search);
            search_btn = vue.findViewById(R.id.search_btn);
            date = vue.findViewById(R.id.date);
            compte = vue.findViewById(R.id.compte);
            // Registers this holder as the adapter's filter.
            filter = this;
            distance_select_list = context.getResources().getStringArray(R.array.distance_select_list_);
            ArrayList lista = new ArrayList<>(Arrays.asList(distance_select_list));
            distance_select = new WoSelect(context, lista, "", new WoSelect.Listener() {
                @Override
                public void onSelect(int trend_pos) {
                    // Only stores the index; nothing is loaded until search runs.
                    distance_pos = trend_pos;

                }
            });
            distance.addView(distance_select);

            date.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // setData checks the child at date_pos, so the buttons dt1, dt2, dt3 must sit
                    // in the group in that order.
                    if (checkedId == R.id.dt1) {
                        date_pos = 0;
                    }
                    if (checkedId == R.id.dt2) {
                        date_pos = 1;
                    }
                    if (checkedId == R.id.dt3) {
                        date_pos = 2;
                    }

                }
            });
            compte.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (checkedId == R.id.cp_1) {
                        compte_pos = 0;
                    }
                    if (checkedId == R.id.cp_2) {
                        compte_pos = 1;
                    }

                }
            });
            // The button and the keyboard's search action both run the same search.
            search_btn.setOnClickListener(v -> search());

// Recherche
            search_input.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true; // on consomme l'événement
                }
                return false; // sinon laisse Android gérer
            });

            // Runs marketSearch.search each time a header holder is created.
            AppSession.Pointer().marketSearch.search();
        }

        /**
         * Resets marketSearch to cursor 0, then removes every row after the header, e.g. five rows
         * leave one, and notifies before asking for data, so results are added below the header
         * alone.
         */
        private void search() {
            aucun_data.setVisibility(View.GONE);
            search = search_input.getText().toString();
            v_search = search_input.getText().toString();
            AppSession.Pointer().marketSearch.isplain = false;
            AppSession.Pointer().marketSearch.cursor = 0;
            if (getItemCount() > 1) {
                list.subList(1, list.size()).clear();

                notifyDataSetChanged();
            }
            // Posted to the view's queue so the cursor move and focus clear run after the current
            // work.
            vue.post(() -> {
                search_input.setSelection(search_input.getText().length());
                search_input.clearFocus();
            });
            AppSession.Pointer().marketSearch.chargerPlusDeDonnees();
        }

        /**
         * Ignores both arguments and rebuilds the views from the stored positions; the child-count
         * checks skip an index past the group's end, and a child that isn't a RadioButton is left
         * alone.
         */
        public void setData(JSONObject data, int pos) {
            distance_select.setSelect(distance_pos);
            search_input.setText(v_search);
            if (date_pos < date.getChildCount()) {
                View child = date.getChildAt(date_pos);
                if (child instanceof RadioButton) {
                    ((RadioButton) child).setChecked(true);
                }
            }
            if (compte_pos < compte.getChildCount()) {
                View child = compte.getChildAt(compte_pos);
                if (child instanceof RadioButton) {
                    ((RadioButton) child).setChecked(true);
                }
            }
        }
    }






    /**
     * Holder for one product line, with a header part (seller name, time, badge, profile image)
     * and a product part.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView title, obj, prix, like;
        private SimpleDraweeView cover;

        private View view;
        TextView page_title, page_time, location;
        ImageView badge, prf, likein;
        BitmapGen imageGenprf;

        int curs = 0;

        public ViewHolder(@NonNull View view) {
            super(view);
            this.view = view;
            cover = view.findViewById(R.id.produit_cover);
            title = view.findViewById(R.id.produit_title);
            obj = view.findViewById(R.id.produit_obj);
            prix = view.findViewById(R.id.produit_prix);
            likein = view.findViewById(R.id.produit_likein);
            like = view.findViewById(R.id.produit_like);
            page_title = view.findViewById(R.id.post_head_title);
           page_time = view.findViewById(R.id.post_head_title_date);
            badge = view.findViewById(R.id.post_head_badge);
            prf = view.findViewById(R.id.post_head_profil);
           location = view.findViewById(R.id.location);
        }




        /**
         * Two separate try blocks, so a bad header field is logged and the product part is still
         * bound.
         */
        public void bind(final JSONObject item, DatabaseManager db) {

            try {
                // A new thread is started on every bind to build the profile image.
                new Thread(() -> {
                    try {
                        new ImageGen(context, prf, item.getString("x_profil"), db);
                    } catch (JSONException ignored) {
                    }
                }).start();
                prf.setOnClickListener(view -> {
                    try {
                        Intent intent = new Intent(context, page.class);
                        intent.putExtra("ipost", item.getString("x_ipost"));
                        context.startActivity(intent);
                    } catch (JSONException ignored) {
                    }
                });
                // Hidden first because the holder is recycled; only a "certifier" of 1 shows it.
                badge.setVisibility(View.GONE);
                if (item.has("certifier") && item.getInt("certifier") == 1) badge.setVisibility(View.VISIBLE);

                String val1 = item.getString("x_name");
                // A name longer than 30 characters becomes its first 28 plus "...", 31 in all.
                if (val1.length() > 30) {
                    val1 = val1.substring(0, 28) + "...";
                }
                page_title.setText(val1);
                // The timestamp string is parsed as a long before being shown relative to now.
                page_time.setText(new GetInfoTime().getRelativeTime(Long.parseLong(item.getString("timestamp"))));
            } catch (Exception e) {
                // A missing x_name or timestamp, or a timestamp that is not a number, is logged
                // and the rest of the row is still bound.
                Log.e("AdpEcProduit", "Bind header error", e);
            }


            try {
                // Cleared first so a field that fails to parse leaves blanks rather than the
                // previous row's values.
                title.setText("");
                obj.setText("");
                prix.setText("");
                like.setText("");
                likein.setImageResource(R.drawable.heart);
                view.setOnClickListener(v -> {
                    Intent intent = new Intent(view.getContext(), EcProduitPost.class);
                    // This flag allows starting the activity from a context that is not an
                    // activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        intent.putExtra("key", item.getString("key"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    view.getContext().startActivity(intent);
                });

                String coverKey = item.getString("cover");
                // A key not starting with "http" is prefixed with a fixed media base address; full
                // addresses are used as they are.
                if (!coverKey.startsWith("http")) {
                    coverKey = "https://media.app.example/" + coverKey;
                }

                if (!coverKey.equals(cover.getTag())) {
                    cover.setTag(coverKey);
                }

                bitmapCycle.addImage(cover, coverKey, db);

                String title1 = item.getString("title");
                // A title longer than 40 becomes its first 37 plus "...", exactly 40.
                if (title1.length() > 40) {
                    title1 = title1.substring(0, 37) + "...";
                }
                title.setText(title1);

                if (item.getString("objet").isEmpty()) {
                    obj.setText("");
                    obj.setVisibility(View.GONE);
                } else {
                    obj.setVisibility(View.VISIBLE);
                    obj.setText(item.getString("objet"));
                }

                // Euro sign only when "devise" is present and equals "1"; otherwise "F".
                String currency = (item.has("devise") && item.getString("devise").equals("1")) ? "€" : "F";
                // A "prix" that is not a number throws here and is caught below, so the like count
                // and city stay blank.
                prix.setText(LinkUtils.formatPrice(Double.parseDouble(item.getString("prix")), currency));

                // "like_in" is compared as the text "true", not as a boolean.
                likein.setImageResource(item.getString("like_in").equals("true") ? R.drawable.heart_fill : R.drawable.heart);
                like.setText(item.getString("like"));

                String val = item.getString("ville");
                // A city longer than 30 keeps all 30 characters plus "...", giving 33.
                if (val.length() > 30) {
                    val = val.substring(0, 30) + "...";
                }
                location.setText(val);
            } catch (Exception e) {
                Log.e("AdpEcProduit", "Bind error", e);
            }
        }
    }




}
