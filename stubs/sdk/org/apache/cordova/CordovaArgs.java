// Stand-in for Apache Cordova's plugin call arguments: the JSON array the page passed.
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CordovaArgs {
    private final JSONArray args;

    public CordovaArgs(JSONArray args) {
        this.args = args;
    }

    public String getString(int index) throws JSONException {
        return args.getString(index);
    }

    public double getDouble(int index) throws JSONException {
        return args.getDouble(index);
    }

    public JSONObject getJSONObject(int index) throws JSONException {
        return args.getJSONObject(index);
    }
}
