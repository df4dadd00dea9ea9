package com.telrator.idspace.moteur;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The constructor does the styling, so creating an instance updates the view.
 */
public class TextLinkifier {
    /**
     * Same email, URL and phone styling as the constructor, without bold markers, hashtags or
     * mentions.
     */
    public void ecTextLinkifier(TextView textView, String text,int color){
        SpannableString spannableString = new SpannableString(text);

        // Appliquer Linkify
        Linkify.addLinks(spannableString, Linkify.ALL);

        // Regex pour détecter emails, liens, et numéros de téléphone
        String pattern = "[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}"  // Emails
                + "|\\b(?:https?://|www\\.)\\S+"                        // URLs
                + "|\\b(?:\\+\\d{1,3}[-. ]?)?(?:\\(\\d{1,4}\\)|\\d{1,4})[-. ]?\\d{1,4}[-. ]?\\d{1,4}[-. ]?\\d{1,9}"; // Numéros de téléphone

        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(text);

        while (m.find()) {
            // Gras et couleur
            spannableString.setSpan(new ForegroundColorSpan(color), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }

        textView.setText(spannableString);
        textView.setMovementMethod(LinkMovementMethod.getInstance()); // Rendre Linkify cliquable


    }

    public TextLinkifier(TextView textView, String text,int color) {

        SpannableString spannableString = new SpannableString(text);

        // Appliquer Linkify
        Linkify.addLinks(spannableString, Linkify.ALL);

        Pattern patternbold = Pattern.compile("\\*\\*(.*?)\\*\\*");
        Matcher matcher = patternbold.matcher(text);
        while (matcher.find()) {

            // For "**hi**" at 0, bold covers 2..4. "****" gives start == end and is skipped.
            int start = matcher.start() + 2; // Start after the opening **
            int end = matcher.end() - 2;     // End before the closing **
            if (start < end) {
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // Regex to capture hashtags (#)
        String pattern2 = "#\\w+\\b";  // Vert pour les mots commençant par #


        // Compile the regex pattern
        Pattern p = Pattern.compile(pattern2);
        Matcher m = p.matcher(text);

        // Loop through all matches and apply the styles
        while (m.find()) {
            spannableString.setSpan(new ForegroundColorSpan(Color.GREEN), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // Vert pour les mots commençant par #
        }

        // Regex to capture mentions (@)
        String pattern1 = "@\\w+\\b";  // Bleu pour les mots commençant par @

        // Compile the regex pattern
        Pattern p1 = Pattern.compile(pattern1);
        Matcher m1 = p1.matcher(text);

        while (m1.find()) {
if(!text.substring(m1.start(), m1.end()).contains(".")){
            spannableString.setSpan(new ForegroundColorSpan(Color.BLUE), m1.start(), m1.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);}// Bleu pour les mots commençant par @


        }

        // Regex pour détecter emails, liens, et numéros de téléphone
        String pattern = "[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}"  // Emails
                + "|\\b(?:https?://|www\\.)\\S+"                        // URLs
                + "|\\b(?:\\+\\d{1,3}[-. ]?)?(?:\\(\\d{1,4}\\)|\\d{1,4})[-. ]?\\d{1,4}[-. ]?\\d{1,4}[-. ]?\\d{1,9}"; // Numéros de téléphone

        // Compile the regex pattern
        Pattern p2 = Pattern.compile(pattern);
        // The phone branch needs only 4 digits, so runs like "1234" or "2 500 000" are styled as
        // well.
        Matcher m2 = p2.matcher(text);

        // Loop through all matches and apply the styles
        while (m2.find()) {
            // Style for emails, links, and phone numbers
            spannableString.setSpan(new ForegroundColorSpan(color), m2.start(), m2.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), m2.start(), m2.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        textView.setText(spannableString);
        // Makes the spans added by Linkify respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance()); // Rendre Linkify cliquable

    }

}
