/*
 * Shows a list of contact JSON objects in a RecyclerView and narrows it by text search. The
 * constructor copies the input into two lists: search_list keeps every contact and list holds the
 * rows on screen. Both filter(String) and the Filter from getFilter rebuild list from search_list
 * and refresh the whole view. Each row's holder fills its views from one object, opens the page
 * screen with the contact's "ipost" on tap, and hands this adapter to a ContactOption that the
 * row's option button shows. setLoader must be called before getFilter, because getFilter uses the
 * loader straight away.
 */
package com.telrator.idspace.adp;

import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telrator.idspace.All;
import com.telrator.idspace.R;
import com.telrator.idspace.db.DatabaseManager;
import com.telrator.idspace.log.ContactOption;
import com.telrator.idspace.log.ImageGen;
import com.telrator.idspace.page.page;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdpContactPanel extends RecyclerView.Adapter<AdpContactPanel.viewHolder> implements Filterable {

    /**
     * Rows currently displayed; rows are bound by index into this list, and each filter pass
     * replaces its contents.
     */
    public List<JSONObject> list;
    /**
     * Full set of contacts from construction and the source every filter reads; only the
     * constructor fills it.
     */
    public List<JSONObject> search_list;
    String text_search;
    /**
     * Self reference that each holder hands to its ContactOption.
     */
    AdpContactPanel adapter;

    public AdpContactPanel(List<JSONObject> list) {
        // Both lists are fresh copies, so later changes to the caller's list are not seen here,
        // and clearing list during a filter leaves search_list intact.
        this.list = new ArrayList<>(list);
        search_list = new ArrayList<>(list);
        Log.d("exc", String.valueOf(search_list.size()));
        adapter = this;
    }

    /**
     * Removes a row from the shown list only; search_list still holds it, so the next filter that
     * matches it brings it back. The position must be valid for list or remove throws.
     */
    public void removeItem(int position) {
        list.remove(position);
        notifyItemRemoved(position);
        // Rebinds the rows that shifted up so each gets a new ContactOption with its new layout
        // position; with 5 rows and position 1, the count is 4 - 1 = 3, so rows 1 to 3 are
        // rebound.
        notifyItemRangeChanged(position, list.size() - position);
    }

    public void setLoader(ProgressBar loader) {
        this.loader = loader;
    }

    public ProgressBar loader;
    @NonNull
    @Override
    public viewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View vue = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact, parent, false);
        return new viewHolder(vue);
    }

    @Override
    public void onBindViewHolder(@NonNull viewHolder holder, int position) {
        JSONObject jsn = list.get(position);
        holder.setData(jsn);
    }

    /**
     * Synchronous search on the calling thread; t must not be null. An empty term restores every
     * contact; otherwise a contact is kept when its "nom" or its "ipost" contains the term,
     * ignoring case, e.g. term "Ab" keeps a contact named "Labo".
     */
    public void filter(String t) {
        list.clear();
        Log.d("exc", String.valueOf(search_list.size()));
        if (t.isEmpty()) {
            list.addAll(search_list);
        } else {
            text_search = t.toLowerCase();
                for (JSONObject item : search_list) {
                    try {
                        // A contact without "nom" throws here and is logged and skipped; "ipost"
                        // is read only when "nom" did not match, so a missing "ipost" drops only
                        // contacts whose name fails the test.
                        String valeur = item.getString("nom");

                        if (valeur.toLowerCase().contains(text_search) ||
                                item.getString("ipost").toLowerCase().contains(text_search)) {
                            list.add(item);
                        }

                    } catch (Exception e) {
                        Log.d("exc", e.toString());
                    }
                }

        }

        // A whole-list refresh, since the filtered rows have no position mapping to the previous
        // ones.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public Filter getFilter() {
        // Shown on each request, before any filtering runs; publishResults hides it again.
        loader.setVisibility(View.VISIBLE);
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<JSONObject> filteredList = new ArrayList<>();

                if (constraint != null && constraint.length() != 0) {

                    String filterPattern = constraint.toString().toLowerCase().trim();


                    for (JSONObject item : search_list) {
                        try {
                            String valeur = item.getString("nom");

                            if (valeur.toLowerCase().contains(filterPattern)) {
                                filteredList.add(item);
                            }

                        } catch (Exception e) {
                        }
                    }

                } else {
                    filteredList.addAll(search_list);
                }

                FilterResults results = new FilterResults();
                results.values = filteredList;
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread, so list is only swapped where the RecyclerView reads
                // it.
                list.clear();
                list.addAll((List<JSONObject>) results.values);
                notifyDataSetChanged();
                loader.setVisibility(View.GONE);
            }
        };
    }

    /**
     * Holds one row view and the DatabaseManager taken from the application object, which must be
     * an All or the cast throws.
     */
    public class viewHolder extends RecyclerView.ViewHolder {
        View vue;
        public DatabaseManager db;
        JSONObject jsn;
        ContactOption cnt;

        public viewHolder(@NonNull View itemView) {
            super(itemView);
            vue = itemView;
            db = ((All) vue.getContext().getApplicationContext()).getDb();
        }

        public void setData(JSONObject jsn) {
            this.jsn = jsn;
            // A new ContactOption is built on every bind with the current layout position, so its
            // index follows the row after recycling or removal.
            cnt = new ContactOption(vue.getContext(), jsn, getLayoutPosition(), db);
           cnt.setAdpContact(adapter);
            vue.setOnClickListener(e -> {
                try {
                    Intent intent = new Intent(vue.getContext(), page.class);
                    intent.putExtra("ipost", jsn.getString("ipost"));
                    vue.getContext().startActivity(intent);
                } catch (JSONException ex) {
                    Log.d("exc", ex.toString());
                }
            });
            ImageView contact_profil = vue.findViewById(R.id.contact_profil);
            TextView contact_title = vue.findViewById(R.id.contact_title);
            TextView contact_type = vue.findViewById(R.id.contact_type);
            ImageView contact_badge = vue.findViewById(R.id.contact_badge);
            ImageButton contact_option = vue.findViewById(R.id.contact_option);
            contact_option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    congigoption();
                }
            });
            // Clears recycled content first so a row whose JSON fails part way does not keep the
            // previous contact's picture or text.
            contact_profil.setImageDrawable(null);
            contact_title.setText("");
            contact_type.setText("");
            try {
                String img = jsn.getString("profil");
                // Relative paths get the fixed site prefix; a value already starting with "https"
                // is used as is.
                if (!img.startsWith("https")) {
                    img = "https://space.telrator.com/" + img;
                }

                new ImageGen(vue.getContext(), contact_profil, img, db);
                contact_title.setText(jsn.getString("nom"));
                // For contacts with "isapp" 0, a non-empty "categorie" replaces "type" (type
                // "shop" with categorie "" shows "shop"); other contacts show "ctype".
                if (jsn.getInt("isapp") == 0) {
                    contact_type.setText(jsn.getString("type"));
                    if (!jsn.getString("categorie").equals("")) {
                        contact_type.setText(jsn.getString("categorie"));
                    }
                } else {
                    contact_type.setText(jsn.getString("ctype"));
                }

                // Any nonzero "certifier" shows the badge.
                if (jsn.getInt("certifier") == 0) {
                    contact_badge.setVisibility(View.GONE);
                } else {
                    contact_badge.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                Log.d("exc", e.toString());
            }
        }

        private void congigoption(){
            cnt.show();
        }
    }
}
