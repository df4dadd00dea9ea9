/*
 * Adds even gaps around the items of a RecyclerView laid out by a GridLayoutManager; the cast used
 * to read the span count requires that manager.
 */
package com.telrator.idspace.log;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class GridSimpleItemDecoration extends RecyclerView.ItemDecoration {
    private final int space;

    public GridSimpleItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Each side gets half the gap, so neighbours add up to one full gap: with space 16,
        // adjacent cells sit 8 + 8 = 16 px apart, and only the first row gets a top gap.
        outRect.left = space / 2;
        outRect.right = space / 2;
        outRect.bottom = space;

        // Ajouter un espace au-dessus si l'élément est dans la première ligne
        if (parent.getChildAdapterPosition(view) < ((GridLayoutManager) parent.getLayoutManager()).getSpanCount()) {
            outRect.top = space;
        } else {
            outRect.top = 0;
        }
    }
}
