/*
 * Stores local account settings and a link cache in the SQLite database Config.db. onCreate makes
 * local_config, local_contact and local_file and inserts one blank local_config row. The update
 * methods have no WHERE clause and change every row, while getConfig reads only the first, so the
 * code relies on that table holding a single row. After clearConfig, init_conf must put the blank
 * row back; otherwise later updates change nothing and getConfig returns an empty object.
 */
package com.telrator.idspace.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.json.JSONObject;

public class DatabaseManager extends SQLiteOpenHelper {

    private static final String DB_NAME = "Config.db";
    private static final int DB_VERSION = 1;

    public Context context;
    SQLiteDatabase db;
    public DatabaseManager(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;

        Log.d("DATABASE","base initié");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(table_creatConfig());
        db.execSQL(table_creatcontact());
        // Keeps the handle passed during creation; the other methods open their own through
        // getReadableDatabase or getWritableDatabase instead.
        this.db = db;
        db.execSQL(table_creatfile());
        db.execSQL(insertconf());
        Log.d("DATABASE","creer");
    }
    public void init_conf(){
        getWritableDatabase().execSQL(insertconf());
    }
    /**
     * Drops all three tables and rebuilds them, so every stored setting and cached link is lost
     * when DB_VERSION is raised.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        db.execSQL("drop table local_config");
        db.execSQL("drop table if exists local_contact");
        db.execSQL("drop table if exists local_file");
        this.onCreate(db);
        Log.d("DATABASE","a jours");
    }

    public String table_creatConfig(){
        return "CREATE TABLE local_config (id INTEGER PRIMARY KEY AUTOINCREMENT, "+
                "session_serie TEXT, "+
                "session_timbre TEXT, "+
                "cle TEXT, "+
                "serie TEXT, "+
                "nom TEXT, "+
                "profil TEXT, "+
                "ipost TEXT, "+
                "certifier INTEGER, "+
                "tel TEXT, "+
                "infollow TEXT, "+
                "timbre TEXT, "+
                "directive TEXT, "+
                "outfollow TEXT, "+
                "bio TEXT, "+
                "repere TEXT, "+
                "fb TEXT, "+
                "wa TEXT, "+
                "lang TEXT, "+
                "lang_code TEXT, "+
                "zone TEXT, "+
                "zone_long TEXT, "+
                "zone_lat TEXT, "+
                "ville TEXT, "+
                "web TEXT, "+
                "date TEXT, "+
                "metatheme TEXT, "+
                "pays TEXT, "+
                "pays_location TEXT, "+
                "cover TEXT, "+
                "statut TEXT, "+
                "email TEXT );";
    }

    public String table_creatcontact(){
        return "CREATE TABLE local_contact (id INTEGER PRIMARY KEY AUTOINCREMENT, "+

                "nom TEXT, "+
                "profil TEXT, "+
                "ipost TEXT, "+
                "certifier INTEGER, "+
                "tel TEXT, "+
                "bio TEXT, "+
                "repere TEXT, "+
                "outfollow TEXT, "+
                "infollow TEXT, "+
                "pays TEXT, "+
                "isapp TEXT, "+
                "type TEXT, "+
                "ctype TEXT, "+
                "categorie TEXT, "+
                "cover TEXT, "+
                "email TEXT );";
    }

    /**
     * Seeds the single config row with empty session values and name; every other column starts as
     * NULL.
     */
    public String insertconf(){
        return "INSERT INTO local_config(session_timbre,session_serie,nom)"
                +"VALUES('','','')";
    }

    /**
     * Arguments bind in placeholder order, so timbre goes to session_timbre and serie to
     * session_serie. String.valueOf turns a null into the text "null".
     */
    public void updatesession(String serie,String timbre){
        String requete = "UPDATE  local_config SET "
                +"session_timbre=?,"
                +"session_serie=? ";
        getWritableDatabase().execSQL(requete, new Object[]{String.valueOf(timbre), String.valueOf(serie)});

    }

    /**
     * All ten keys must be present. If any getString throws, the exception is swallowed and no
     * column is changed.
     */
    public void updateconfig(JSONObject data) {

        try {
            String requete = "UPDATE  local_config SET "
                    +"ipost=?,"
                    +"profil=?,"
                    +"serie=?,"
                    +"timbre=?,"
                    +"email=?,"
                    +"pays=?,"
                    +"nom=?,"
                    +"directive=?,"
                    +"cover=?,"
                    +"repere=? ";
            Object[] args = {
                    data.getString("ipost"),
                    data.getString("profil"),
                    data.getString("serie"),
                    data.getString("timbre"),
                    data.getString("email"),
                    data.getString("pays"),
                    data.getString("nom"),
                    data.getString("directive"),
                    data.getString("cover"),
                    data.getString("repere")};
            getWritableDatabase().execSQL(requete, args);
        } catch (Exception e) {

        }
    }


    public String table_creatfile(){
        return "CREATE TABLE local_file (id INTEGER PRIMARY KEY AUTOINCREMENT, "+
                "web_link TEXT, "+
                "local_link TEXT);";
    }





    public JSONObject getConfig(){
        JSONObject data=new JSONObject();
        Cursor cursor = null;
        try{
            // LIMIT 0,1 takes only the first row. Each column comes back as a string keyed by its
            // column name, so certifier, an INTEGER, reads as text such as "1". A NULL column
            // leaves its key out, because put with a null value removes the key.
            String requete = "SELECT * FROM local_config LIMIT 0,1";

            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery(requete, null);
            // No row, or any query error caught below, yields an empty object.
            if(cursor.moveToFirst()){
                int cols = cursor.getColumnCount();
                for(int i = 0 ; i< cols ; i++){
                    data.put(cursor.getColumnName(i),cursor.getString(i));
                }
            }
        } catch(Exception e){
            Log.d("DATABASE", "Erreur: "+ e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return  data;
    }

    /**
     * The argument is matched against web_link. Returns it paired with the local_link (column
     * index 2, after id and web_link) of the newest matching row, or the text "null" when there is
     * none.
     */
    public String[] getFile(String local_file){
        String[] rp={local_file,"null"};
        Cursor cursor = null;
        String requete = "SELECT * FROM local_file WHERE web_link=? ORDER BY id DESC LIMIT 0,1";
        cursor= getReadableDatabase().rawQuery(requete,new String[]{String.valueOf(local_file)});
        if(!cursor.moveToFirst()){
            rp[1]="null";
        }else{
            rp[1]=cursor.getString(2);
        }
        cursor.close();
        return rp;

    }
    /**
     * Duplicates are allowed; getFile resolves them by taking the highest id.
     */
    public void setFile(String local_file,String link){
        String requete = "INSERT INTO local_file(web_link,local_link)"
                +"VALUES(?,?)";
        getWritableDatabase().execSQL(requete, new Object[]{String.valueOf(local_file), String.valueOf(link)});
    }

    /**
     * Deletes by local_link, not web_link, removing every row that points to that local path.
     */
    public void setFileNull(String local_file){
        String requete = "DELETE FROM local_file WHERE local_link=?";
        getWritableDatabase().execSQL(requete, new Object[]{String.valueOf(local_file)});
    }
    public void clearFill(){
        getWritableDatabase().execSQL("DELETE FROM local_file ");
    }
    public void clearConfig(){
        getWritableDatabase().execSQL("DELETE FROM local_config;");
    }

    public void setDirective(String directive){
        try{
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("directive", directive);
            db.update("local_config", values,null, null);
        }catch (Exception eCurrent){
            eCurrent.printStackTrace();
        }
    }
    /**
     * The column name comes from the caller. A name not in local_config makes update throw, and
     * the exception is printed and ignored.
     */
    public void updateKey(String key,String value){
        try{
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(key, value);
            db.update("local_config", values,null, null);
        }catch (Exception eCurrent){
            eCurrent.printStackTrace();
        }
    }
}
