/*
 * Bottom sheet with three status options, each wired once in the constructor. The first opens the
 * camera screen, the second starts image selection through the application's index object, and the
 * third opens the status text screen. show and cancel only open and close the sheet.
 */
package com.telrator.idspace.add_post;

import android.content.Context;
import android.content.Intent;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.telrator.idspace.All;
import com.telrator.idspace.R;
import com.telrator.idspace.act.Camera;
import com.telrator.idspace.db.DatabaseManager;

public class new_statut_button {

    String img="";
    Context context;
    BottomSheetDialog bottomSheetDialog;
    DatabaseManager db;

    public new_statut_button(Context context,DatabaseManager db){
        this.context=context;
        this.db=db;
        bottomSheetDialog=new BottomSheetDialog(context);
        bottomSheetDialog.setContentView(R.layout.option_statut);
        bottomSheetDialog.findViewById(R.id.opt_see_img).setOnClickListener(view -> {
            // The sheet is closed before the new activity starts so it is not still open on
            // return.
            this.cancel();
            Intent i=new Intent(context, Camera.class);
            context.startActivity(i);
        });
        bottomSheetDialog.findViewById(R.id.opt_modify).setOnClickListener(view -> {
            // Any failure of the cast or of selectImage is swallowed before cancel runs, so the
            // sheet stays open in that case.
            try{
                ((All)context.getApplicationContext()).index.selectImage();
                this.cancel();

            }catch (Exception e){}
        });
        bottomSheetDialog.findViewById(R.id.opt_delete).setOnClickListener(view -> {
            this.cancel();
            Intent i=new Intent(context, AddStatutText.class);
            context.startActivity(i);

        });

    }
    public void show() {
        this.bottomSheetDialog.show();
    }
    public void cancel(){
        this.bottomSheetDialog.cancel();
    }
}
