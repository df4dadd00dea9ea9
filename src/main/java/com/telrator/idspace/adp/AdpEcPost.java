/*
 * Lists posts from JSON objects and picks the layout from each object's "type": "ec" rows use
 * item_ec_post and any other type uses item_none_post. Both layouts are bound by the same
 * EcViewHolder, built with the adapter's context and DatabaseManager. Stable ids are enabled, so
 * getItemId must return the same id for a row as long as it stays in the list.
 */
package com.telrator.idspace.adp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telrator.idspace.All;
import com.telrator.idspace.R;
import com.telrator.idspace.adp.viewholder.EcViewHolder;
import com.telrator.idspace.db.DatabaseManager;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdpEcPost extends RecyclerView.Adapter<EcViewHolder>{
    public List<JSONObject> list;
    public DatabaseManager db;
    public Context context;
    public AdpEcPost(List<JSONObject> list, Context context) {
        this.list = list;
        db = ((All) context.getApplicationContext()).getDb();
        this.context = context;
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        JSONObject jsn = list.get(position);
        try{
            // Uses "id" when present, otherwise "fallback_" plus the position, and returns the
            // string's hash; row 3 without "id" gets the hash of "fallback_3".
            String stableId = jsn.optString("id",
                    jsn.optString("id",
                            "fallback_" + position));
            return stableId.hashCode();
        }catch (Exception e){
            return position;
        }
    }

    @NonNull
    @Override
    public EcViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View vue;
        switch (viewType){
            case 0:
                vue = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ec_post, parent, false);
                return new EcViewHolder(vue, context, db);
            default:
                vue = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_none_post, parent, false);
                return new EcViewHolder(vue, context, db);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull EcViewHolder holder, int position) {
        JSONObject jsonObject = list.get(position);
        // The second argument is 0 for both view types.
        holder.setData(jsonObject,0);
    }

    @Override
    public int getItemViewType(int position) {
        try {
            // An object with no "type" makes getString throw, and the wrapping RuntimeException
            // escapes into layout.
            boolean isEc = list.get(position).getString("type").equals("ec");
            if(isEc){
                return 0;
            }else{
                return 8;
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
