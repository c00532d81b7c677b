package com.welsavia.vpn.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The server list, kept in the preferences so that it outlives the process.
 */
public class ServerRepository {
    private final SharedPreferences preferences;

    public ServerRepository(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void clear() {
        preferences.edit().remove("servers").apply();
    }

    /**
     * type tells where the server came from: 0 is the list API.
     */
    public void addServer(JSONObject server, int type) throws JSONException {
        JSONArray servers = new JSONArray(preferences.getString("servers", "[]"));
        servers.put(server.put("type", type));
        preferences.edit().putString("servers", servers.toString()).apply();
    }

    /**
     * The servers in the order they were added.
     */
    public List<Server> getServers() {
        return new Gson().fromJson(preferences.getString("servers", "[]"),
                new TypeToken<List<Server>>() {
                }.getType());
    }
}
