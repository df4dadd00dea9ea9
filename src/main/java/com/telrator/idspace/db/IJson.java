/*
 * JSONObject whose getString and getInt return "" and 0 for a missing key instead of throwing; a
 * present value of the wrong type still throws.
 */
package com.telrator.idspace.db;

import org.json.JSONException;
import org.json.JSONObject;

public class IJson extends JSONObject{

    public IJson(){
        super();
    }

    public IJson(String data) throws JSONException {
        super(data);
    }

    @Override
    public String getString(String key) throws JSONException {
        if(!has(key))return "";
        return super.getString(key);
    }

    @Override
    public int getInt(String key) throws JSONException {
        if(!has(key))return 0;
        return super.getInt(key);
    }
}
