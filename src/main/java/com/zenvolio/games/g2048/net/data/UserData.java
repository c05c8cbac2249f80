package com.zenvolio.games.g2048.net.data;

import com.zenvolio.games.g2048.net.data.core.ResponseData;

import org.json.JSONObject;

/**
 * Holds seven string fields read from a JSON object, with no setters. Every field starts as "", so
 * all getters return empty strings until parse runs.
 */
public class UserData extends ResponseData {
    private String gameId = "";
    private String msisdn = "";
    private String name = "";
    private String phoneModel = "";
    private String uid = "";
    private String id = "";
    private String position = "";

    public String getGameId() {
        return gameId;
    }

    @Override
    public void parse(JSONObject jsonObject) {
        // Every field is overwritten. optString yields "" for a missing key and text for numbers,
        // so {"id":7} gives id "7" and leaves the other six fields empty.
        gameId = jsonObject.optString("gameId");
        msisdn = jsonObject.optString("msisdn");
        name = jsonObject.optString("name");
        phoneModel = jsonObject.optString("phoneModel");
        uid = jsonObject.optString("uid");
        id = jsonObject.optString("id");
        position = jsonObject.optString("position");
    }

    public String getMsisdn() {
        return msisdn;
    }

    public String getName() {
        return name;
    }

    public String getPhoneModel() {
        return phoneModel;
    }

    public String getUid() {
        return uid;
    }

    public String getId() {
        return id;
    }

    public String getPosition() {
        return position;
    }
}
