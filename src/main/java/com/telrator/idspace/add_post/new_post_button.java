/*
 * Bottom-sheet menu for choosing what kind of post to create. show sizes the tile grid to the
 * screen width, opens the sheet, and wires each tile to close the sheet and start its activity.
 * Two tiles open the same event screen: one plain and one tagged as an article. The sheet is built
 * once in the constructor and reused across calls to show.
 */
package com.telrator.idspace.add_post;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.GridLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.telrator.idspace.All;
import com.telrator.idspace.R;
import com.telrator.idspace.add_post.post_plus.AddEvent;

public class new_post_button {
    Context context;
    BottomSheetDialog bottomSheetDialog;

    public new_post_button(Context context){
        this.context=context;
        bottomSheetDialog=new BottomSheetDialog(context);
        bottomSheetDialog.setContentView(R.layout.new_post_frame);
        bottomSheetDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
            }
        });
    }
    public void show() {
        try{
            // Screen width in pixels divided by the pixel width of an 80 dp tile. For example,
            // 1080 px at density 2.75 gives 1080 / 220 = 4 columns.
            int screenWidthDp =  Resources.getSystem().getDisplayMetrics().widthPixels / dpToPx(80, context);

            // Calculer le nombre de colonnes
            int numberOfColumns = screenWidthDp;
            // Screens narrower than one tile would give 0 columns; the grid needs at least one.
            if(numberOfColumns<1)numberOfColumns=1;

            GridLayout gridLayout = bottomSheetDialog.findViewById(R.id.gridl);
            gridLayout.setColumnCount(numberOfColumns);
        }catch (Exception e){}


        bottomSheetDialog.show();
        // Listeners are set again on every show; setOnClickListener replaces the earlier one, so
        // handlers do not pile up.
        bottomSheetDialog.findViewById(R.id.addpost_img).setOnClickListener(view -> {
            // This is the dialog's own cancel, not the class method, so releaseExtIntent is not
            // called on tile clicks.
            bottomSheetDialog.cancel();
            Intent i=new Intent(context, AddImage.class);
            context.startActivity(i);
        });
        bottomSheetDialog.findViewById(R.id.addpost_doc).setOnClickListener(view -> {
            bottomSheetDialog.cancel();
            Intent i=new Intent(context, AddDoc.class);
            context.startActivity(i);
        });
        bottomSheetDialog.findViewById(R.id.addpost_video).setOnClickListener(view -> {
            bottomSheetDialog.cancel();
            Intent i=new Intent(context, AddVideo.class);
            context.startActivity(i);

        });
        bottomSheetDialog.findViewById(R.id.addpost_ec).setOnClickListener(view -> {
            bottomSheetDialog.cancel();
            Intent i=new Intent(context, AddEc.class);
            context.startActivity(i);
        });
        bottomSheetDialog.findViewById(R.id.addpost_link).setOnClickListener(view -> {
            bottomSheetDialog.cancel();
            Intent i=new Intent(context, AddLink.class);
            context.startActivity(i);
        });
        bottomSheetDialog.findViewById(R.id.addpost_emploie).setOnClickListener(view -> {
            bottomSheetDialog.cancel();
            Intent i=new Intent(context, AddEmploie.class);
            context.startActivity(i);
        });
        bottomSheetDialog.findViewById(R.id.addpost_text).setOnClickListener(view -> {
            bottomSheetDialog.cancel();
            Intent i=new Intent(context, AddText.class);
            context.startActivity(i);
        });
        bottomSheetDialog.findViewById(R.id.addpost_caroussel).setOnClickListener(view -> {
            bottomSheetDialog.cancel();
            Intent i=new Intent(context, AddCaroussel.class);
            context.startActivity(i);
        });
        bottomSheetDialog.findViewById(R.id.addpost_vibro_event).setOnClickListener(view -> {
            bottomSheetDialog.cancel();
            Intent i=new Intent(context, AddEvent.class);
            context.startActivity(i);
        });
        bottomSheetDialog.findViewById(R.id.addpost_vibro_article).setOnClickListener(view -> {
            bottomSheetDialog.cancel();
            Intent i=new Intent(context, AddEvent.class);
            // The extra tells AddEvent to work in article mode; the tile above sends no extra.
            i.putExtra("type","article");
            context.startActivity(i);
        });
    }
    /**
     * Rounds to the nearest pixel; for example, 80 dp at density 2.0 gives 160 px.
     */
    public int dpToPx(int dp, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round((float) dp * density);
    }

    /**
     * Unlike tile clicks, also calls releaseExtIntent on the application object, which must be an
     * All instance or the cast throws.
     */
    public void cancel(){
        ((All)context.getApplicationContext()).releaseExtIntent();
        bottomSheetDialog.cancel();
    }

}
