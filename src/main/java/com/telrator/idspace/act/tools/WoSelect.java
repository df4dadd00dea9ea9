/*
 * Builds a set of tappable text chips from a list of strings and tracks which one is selected.
 * Each chip is a TextView on a rounded black background. Tapping a chip, or calling setSelect,
 * records its text and repaints every chip so the chosen one turns purple, and notifies the
 * listener if one is set. The selection is kept as the item text, and its position is looked up in
 * the list only when asked.
 */
package com.telrator.idspace.act.tools;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.flexbox.JustifyContent;

import java.util.ArrayList;

public class WoSelect extends FrameLayout {

    /**
     * Non-null only after the four-argument constructor; init then puts the chips in this single
     * horizontal row, sized to its content, instead of the wrapping flexbox.
     */
    LinearLayout vue;
    private final Context context;
    private final ArrayList<String> items;
    private final ArrayList<TextView> buttons = new ArrayList<>();
    /**
     * Null until a chip is chosen; getSelectPosition then reports -1.
     */
    private String selectedItem = null;
    /**
     * Stays null with the two-argument constructor, so selections there notify nobody.
     */
    Listener listener;

    public interface Listener {
        void onSelect(int index);
    }

    public WoSelect(Context context, ArrayList<String> items, Listener listener) {
        super(context);
        this.listener = listener;
        this.context = context;
        this.items = items;
        init();
    }

    public WoSelect(Context context, ArrayList<String> items, String n, Listener listener) {
        super(context);
        this.listener = listener;
        this.context = context;
        this.items = items;
        vue = new LinearLayout(context);
        vue.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams p = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        vue.setLayoutParams(p);
        init();
    }

    public WoSelect(Context context, ArrayList<String> items) {
        super(context);
        this.context = context;
        this.items = items;
        init();
    }

    /**
     * Must run after items and, where used, vue are set, since it reads both; every chip is also
     * added to buttons so updateSelection can repaint it.
     */
    private void init() {
        FlexboxLayout flexboxLayout = new FlexboxLayout(context);
        flexboxLayout.setFlexDirection(FlexDirection.ROW);
        flexboxLayout.setFlexWrap(FlexWrap.WRAP);
        flexboxLayout.setJustifyContent(JustifyContent.FLEX_START);
        // Raw pixels, not dp-converted like the chip sizes.
        flexboxLayout.setPadding(16, 16, 16, 16);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
        );
        flexboxLayout.setLayoutParams(params);

        for (String item : items) {
            TextView itemButton = createItemButton(item);
            if (vue == null) {
                flexboxLayout.addView(itemButton);
            } else {
                vue.addView(itemButton);
            }
            buttons.add(itemButton);
        }
        if (vue == null) {
            addView(flexboxLayout);
        } else {
            addView(vue);
        }
    }

    private TextView createItemButton(String item) {
        TextView button = new TextView(context);
        button.setText(item);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setAllCaps(false);
        button.setTextColor(ContextCompat.getColor(context, android.R.color.white));
        int padding = dpToPx(10);
        // Vertical padding is half the horizontal: at a density of 2.0, 10dp gives 20px on the
        // sides and 10px top and bottom.
        int vPadding = padding / 2;
        button.setPadding(padding, vPadding, padding, vPadding);

        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dpToPx(7));
        shape.setColor(ContextCompat.getColor(context, android.R.color.black));
        button.setBackground(shape);

        FlexboxLayout.LayoutParams params = new FlexboxLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        );
        params.setMargins(dpToPx(3), dpToPx(3), dpToPx(3), dpToPx(3));
        button.setLayoutParams(params);

        // The lambda captures this chip's own text, so the selection is stored by label, not by
        // position.
        button.setOnClickListener((v) -> {
            selectedItem = item;
            updateSelection();
        });

        return button;
    }

    /**
     * Chips are matched by text, so duplicate labels are highlighted together and the listener
     * fires once per match, each time with the first matching index from indexOf. The cast holds
     * because every chip's background is the GradientDrawable set in createItemButton.
     */
    private void updateSelection() {
        for (TextView button : buttons) {
            GradientDrawable background = (GradientDrawable) button.getBackground();
            if (button.getText().toString().equals(selectedItem)) {
                if (listener != null) {
                    listener.onSelect(getSelectPosition());
                }
                background.setColor(ContextCompat.getColor(context, android.R.color.holo_purple));
            } else {
                background.setColor(ContextCompat.getColor(context, android.R.color.black));
            }
        }
    }

    public String getSelectedItem() {
        return selectedItem;
    }

    /**
     * Out-of-range positions, including -1, are ignored and keep the current selection; a valid
     * one repaints and notifies the listener just as a tap does.
     */
    public void setSelect(int position) {
        if (position >= 0 && position < items.size()) {
            selectedItem = items.get(position);
            updateSelection();
        }
    }

    public int getSelectPosition() {
        if (selectedItem == null) {
            return -1;
        }
        return items.indexOf(selectedItem);
    }

    /**
     * The cast truncates: 3dp at a density of 1.5 gives 4.5, stored as 4px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics()
        );
    }
}
