package com.telrator.idspace.log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class GetInfoTime {
    /**
     * The month table is 1-based, with index 0 empty, so a month number 1..12 indexes it directly.
     * An unknown code returns an empty array, and any index into it throws.
     */
    private String[] getMonths(String code) {
        code = code.toLowerCase();
        Map<String, String[]> months = new HashMap<>();

        months.put("fr", new String[]{"", "jan", "fev", "mars", "avril", "mai", "juin", "juil", "août", "sept", "octo", "nov", "dec"});

        return months.getOrDefault(code, new String[]{});
    }
    /**
     * date is in seconds since the epoch. The result has the form "<day> <month> <year> _ HHhmm",
     * with the French month abbreviation from getMonths.
     */
    public  String dReturn(long date){
        // Création d'un objet Date à partir de l'horodatage
        Date date1 = new Date(date * 1000L);

        // Création du format de date
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.FRANCE);
        String formattedDate = dateFormat.format(date1);


        // Création des formats d'heure
        SimpleDateFormat hourFormat = new SimpleDateFormat("HH", Locale.FRANCE);
        SimpleDateFormat minuteFormat = new SimpleDateFormat("mm", Locale.FRANCE);

        // Formatage de l'heure et de la minute
        String formattedHour = hourFormat.format(date1);
        String formattedMinute = minuteFormat.format(date1);
        // Date.getMonth is 0-based, hence +1. getYear counts from 1900.
        int date3=date1.getMonth()+1;
        String date2= getMonths("fr")[date3]+ " "+(date1.getYear()+1900);

        // Retour de la date complète sous forme de chaîne
        return date1.getDate()+" "+date2+ " _ " + formattedHour + "h" + formattedMinute;
    }
    /**
     * The argument is multiplied by 1000, so it is taken as seconds. A future time gives a
     * negative duration and falls through to "À l'instant".
     */
    public static String getRelativeTime(long timeInMilliseconds) {
        long currentTime = System.currentTimeMillis(); // Temps actuel en millisecondes depuis l'époque Unix
        long duration = currentTime - (timeInMilliseconds * 1000); // Durée écoulée depuis le temps spécifié

        // Conversion en secondes, minutes, heures, jours
        long seconds = TimeUnit.MILLISECONDS.toSeconds(duration);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(duration);
        long hours = TimeUnit.MILLISECONDS.toHours(duration);
        long days = TimeUnit.MILLISECONDS.toDays(duration);

        // Calcul pour les semaines, mois, et années
        long weeks = days / 7;
        // Larger units are tested first, using 30-day months. 45 days gives "1 mois", and 29 days
        // gives "4 sems".
        long months = duration / (1000L * 60 * 60 * 24 * 30); // Approximation : 30 jours par mois
        long years = duration / (1000L * 60 * 60 * 24 * 365);  // Approximation : 365 jours par an

        if (years >= 1) {
            return years + " an" + (years > 1 ? "s" : "");
        } else if (months >= 1) {
            return months + " mois";
        } else if (weeks >= 1) {
            return weeks + " sem" + (weeks > 1 ? "s" : "");
        } else if (days >= 1) {
            return days + " j";
        } else if (hours >= 1) {
            return hours + " h";
        } else if (minutes >= 1) {
            return minutes + " min";
        } else {
            return "À l'instant";
        }
    }
}
