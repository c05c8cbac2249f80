/*
 * Carries the result of a request as an event: the url goes to TaskEvent, alongside a status code,
 * a list of parsed ResponseData, and action and meta strings. Every value is fixed in the
 * constructor and is only read back through getters.
 */
package com.zenvolio.games.g2048.net.core;

import com.zenvolio.games.g2048.net.data.core.ResponseData;
import com.zenvolio.games.g2048.tools.tasks.TaskEvent;

import java.util.ArrayList;

public class ResponseEvent extends TaskEvent {

    private int status = 0;
    private ArrayList<ResponseData> response;
    private String meta;
    private String action;

    /**
     * The list is stored as given, not copied, so later changes to it show through getResponse.
     */
    public ResponseEvent(String url, int status, ArrayList<ResponseData> response, String action, String meta) {
        super(url);
        this.status = status;
        this.response = response;
        this.action = action;
        this.meta = meta;
    }

    public int getStatus() {
        return status;
    }

    public ArrayList<ResponseData> getResponse() {
        return response;
    }

    public String getAction() {
        return action;
    }

    public String getMeta() {
        return meta;
    }
}
