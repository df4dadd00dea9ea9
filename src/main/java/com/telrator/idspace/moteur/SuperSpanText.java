/*
 * Two TextView helpers. makeLinksClickable turns on automatic linking for all link types and the
 * movement method that lets spans receive taps. highlightText marks every occurrence of a name
 * from a JSON object as bold, colored and clickable, and a tap opens the page screen with that
 * object's ipost. highlightText sets no movement method itself, so its spans respond to taps only
 * if one is set on the view, as makeLinksClickable does.
 */
package com.telrator.idspace.moteur;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.telrator.idspace.page.page;

import org.json.JSONObject;

public class SuperSpanText {

    public static void makeLinksClickable(final TextView textView) {
        textView.setAutoLinkMask(Linkify.ALL);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Reads "nom" from data, and "ipost" when clicked; a missing nom is caught and logged, and the
     * text is left unchanged. The empty check stops an endless match at index 0. Each search
     * resumes after the previous occurrence, so matches never overlap: "aa" in "aaaa" is found at
     * 0 and 2.
     */
    public static void highlightText(final  TextView textView, final JSONObject data, final int color, final Context context) {
        try{
            String capturedText = data.getString("nom");
            String fullText = textView.getText().toString();

            SpannableString spannableString = new SpannableString(fullText);

            int startIndex = fullText.indexOf(capturedText);
            while (startIndex >= 0 && !capturedText.isEmpty()) {
                // Color the captured text
                spannableString.setSpan(new ForegroundColorSpan(color), startIndex, startIndex + capturedText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Make the text bold
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), startIndex, startIndex + capturedText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Make the text clickable
                spannableString.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        try {
                            context.startActivity(new Intent(context, page.class).putExtra("ipost", data.getString("ipost")));
                        } catch (Exception e) {
                            Log.d("cap", e.toString());
                        }
                    }

                    // Left empty so the span keeps the color and bold set above, without the
                    // default link color and underline.
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        // Pas de style de lien par défaut
                    }
                }, startIndex, startIndex + capturedText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


                // Find the next occurrence if it exists
                startIndex = fullText.indexOf(capturedText, startIndex + capturedText.length());
            }

            textView.setText(spannableString);
        }catch(Exception e){Log.d("cap",e.toString());}
    }

}
