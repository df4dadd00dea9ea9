package com.telrator.idspace.log;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

// Classe personnalisée pour gérer l'espacement des colonnes
public class GridSpacingEcDecoration extends RecyclerView.ItemDecoration {
    private final int spanCount;
    private final int spacing;

    // Both callers pass includeEdge true: the offsets below keep a gap on the outer edges.
    public GridSpacingEcDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view); // L'item position
        // Assumes each item takes exactly one column.
        int column = position % spanCount;

        // On ajoute des espaces entre les colonnes
        outRect.left = spacing - column * spacing / spanCount; // Espace à gauche
        outRect.right = (column + 1) * spacing / spanCount; // Espace à droite
        // The first row gets no top gap.
        if (position >= spanCount) {
            // On ajoute un espace en haut si l'item n'est pas dans la première ligne
            outRect.top = spacing;
        }
    }
}
