/*
 * Offers a bottom sheet with three actions on an image: view it in PictureVisio, modify it, or
 * delete it. Each action first cancels the sheet, then either starts the viewer with the current
 * img or calls back through Listener. The click handlers read img and type when tapped, so setImg
 * and setType take effect on the next tap without rebuilding the sheet.
 */
package com.telrator.idspace.menu_top.option;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.telrator.idspace.R;
import com.telrator.idspace.act.PictureVisio;
import com.telrator.idspace.db.DatabaseManager;

public class ImageOption
{
    BottomSheetDialog bottomSheetDialog;
    Context context;
    String img="";
    String type;
    DatabaseManager db;

    public ImageOption(Context c_ctx, String tp, DatabaseManager localdb, Listener listener)
    {
        type=tp;
        context= c_ctx;
        db= localdb;

        bottomSheetDialog = new BottomSheetDialog(context);
        bottomSheetDialog.setContentView(R.layout.option_prf_account);

        bottomSheetDialog.findViewById(R.id.opt_see_img).setOnClickListener((View)->{
            cancel();
            Intent info= new Intent(c_ctx, PictureVisio.class);
            // img is empty until setImg is called, so a tap before that passes an empty string.
            info.putExtra("image", img);
            c_ctx.startActivity(info);
        });

        bottomSheetDialog.findViewById(R.id.opt_modify).setOnClickListener((View v)-> {
            cancel();
            // type is the constructor value or the last value given to setType.
            listener.onModify(type);
        });

        bottomSheetDialog.findViewById(R.id.opt_delete).setOnClickListener((View)->{
            cancel();
            listener.onDelete();
        });

    }

    /**
     * The owner implements these callbacks; both run after the sheet has already been cancelled.
     */
    public interface Listener
    {
        void onModify(String tp);
        void onDelete();
    }

    public void setImg(String img)
    {
        this.img= img;
    }

    public void setType(String tp)
    {
        Log.d("cck",tp);
        this.type= tp;
    }

    public void show()
    {
        bottomSheetDialog.show();
    }

    public void cancel()
    {
        bottomSheetDialog.cancel();
    }
}
