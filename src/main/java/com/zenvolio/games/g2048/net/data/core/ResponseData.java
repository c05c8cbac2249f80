/*
 * Base for reply records that each fill themselves from one JSON object.
 */
package com.zenvolio.games.g2048.net.data.core;

import java.io.Serializable;

import org.json.JSONObject;

public abstract class ResponseData implements Serializable{
    public abstract void parse(JSONObject jObject);
}
