package com.zenvolio.games.g2048.net.data;

import com.zenvolio.games.g2048.net.data.core.ResponseData;

import org.json.JSONObject;

/**
 * Holds five string fields parsed from a JSON object. parse overwrites every field; optString
 * gives "" for a missing key and the text form for numbers, so {"score":120} stores "120". matches
 * compares entries by position alone.
 */
public class RatingData extends ResponseData {

    private String gameId = "";
    private String position = "";
    private String score = "";
    private String userName = "";
    private String msisdn = "";

    public String getGameId() {
        return gameId;
    }

    public String getPosition() {
        return position;
    }

    public String getScore() {
        return score;
    }

    public String getUserName() {
        return userName;
    }

    public String getMsisdn() {
        return msisdn;
    }

    @Override
    public void parse(JSONObject jsonObject) {
        gameId = jsonObject.optString("gameId");
        position = jsonObject.optString("position");
        score = jsonObject.optString("score");
        userName = jsonObject.optString("userName");
        msisdn = jsonObject.optString("msisdn");
    }

    public boolean matches(RatingData ratingData) {
        // Only position is compared. Entries with equal positions but different scores or names
        // match, and two entries with empty positions match each other.
        return this.position.equals(ratingData.position);
    }

    /**
     * The only field that can be changed after parse.
     */
    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }
}
