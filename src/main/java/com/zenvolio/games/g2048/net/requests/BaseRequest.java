/*
 * Turns HTTP replies into events for listeners of a network task. Subclasses supply the request
 * and the record type through createResponseData. handleResponse and handleError, overridden from
 * NetTask, build a list of records and pass it to complete or cancel. Each of those dispatches a
 * ResponseEvent tagged with the action of the intent given at construction. createJSONArray is a
 * hook a subclass may replace to pull the list out of a differently shaped reply.
 */
package com.zenvolio.games.g2048.net.requests;

import android.content.Context;
import android.content.Intent;

import com.zenvolio.games.g2048.net.core.NetTask;
import com.zenvolio.games.g2048.net.core.ResponseEvent;
import com.zenvolio.games.g2048.net.core.URLRequest;
import com.zenvolio.games.g2048.net.data.core.ErrorData;
import com.zenvolio.games.g2048.net.data.core.ResponseData;
import com.zenvolio.games.g2048.tools.tasks.TaskEvent;

import java.io.IOException;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class BaseRequest extends NetTask {
    /**
     * Root that each request built from getBaseBuilder starts from; subclasses add path segments
     * and query parameters after it.
     */
    private static final String BASE_DOMAIN = "http://scoring.example/node/test/scoring_cache";

    /**
     * Returns a new builder on each call, so paths and parameters added by one request do not
     * carry into another.
     */
    public static URLRequest.URLRequestBuilder getBaseBuilder(Context context) {

        URLRequest.URLRequestBuilder urlRequestBuilder = new URLRequest.URLRequestBuilder();
        urlRequestBuilder.setBaseDomain(BASE_DOMAIN)
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json");
        return urlRequestBuilder;
    }

    private Context context;

    public Context getContext() {
        return context;
    }



    private Intent intent;

    public BaseRequest(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }


    /**
     * An I/O failure has no HTTP code, so it cancels with -1 and an empty list; a listener tells
     * this case apart by that code.
     */
    @Override
    protected void handleError(IOException e) {
        cancel(-1, new ArrayList<ResponseData>());
    }


    /**
     * 200 completes; 400 and 404 cancel with the parsed error, and any other code cancels with an
     * empty list, so a listener waiting on this request hears of every answer.
     */
    @Override
    protected void handleResponse(int responseCode, String response) {
        ArrayList<ResponseData> responseDataList = new ArrayList<ResponseData>();
        try {
            switch (responseCode)
            {
                case HttpsURLConnection.HTTP_OK: {
                    // A single-object reply comes back as a one-element array, so this loop
                    // handles both shapes; an empty array completes with an empty list.
                    JSONArray responseArray = createJSONArray(response);
                    int length = responseArray.length();
                    for (int i = 0; i < length; i++) {
                        // A new record per element, of the subclass's type, because each parse
                        // overwrites that record's fields.
                        ResponseData responseData = createResponseData();
                        responseData.parse(responseArray.getJSONObject(i));
                        responseDataList.add(responseData);
                    }
                    complete(responseCode, responseDataList);
                } break;
                // The error body must be a JSON object; if it is not, the JSONException below
                // cancels with the list still empty.
                case HttpsURLConnection.HTTP_BAD_REQUEST:
                case HttpsURLConnection.HTTP_NOT_FOUND: {
                    ResponseData responseData = new ErrorData();
                    responseData.parse(new JSONObject(response));
                    responseDataList.add(responseData);
                    cancel(responseCode, responseDataList);
                } break;
                default: {
                    cancel(responseCode, responseDataList);
                } break;
            }
        } catch (JSONException e) {
            // A malformed body cancels with whatever records were added before the failure, so a
            // failure partway through the loop still passes on the earlier ones.
            cancel(responseCode, responseDataList);
            e.printStackTrace();
        }
    }

    /**
     * Peeks at the first JSON value to choose the shape. An object is wrapped in a new array and
     * an array is parsed as it is. Any other value, such as a bare number, yields an empty array,
     * which completes with no records.
     */
    protected JSONArray createJSONArray(String response) throws JSONException {
        JSONArray responseArray = new JSONArray();
        Object json = new JSONTokener(response).nextValue();
        if (json instanceof JSONObject){
            responseArray.put(new JSONObject(response));
        } else if (json instanceof JSONArray){
            responseArray = new JSONArray(response);
        }
        return responseArray;
    }

    /**
     * Called once per array element; each call must return a new record.
     */
    protected abstract ResponseData createResponseData();

    /**
     * cancel and complete differ only in the event type. Both carry the intent's action so a
     * listener can match the reply to its request, which needs a non-null intent.
     */
    private void cancel(int responseCode, ArrayList<ResponseData> responseDataList) {
        dispatchEvent(new ResponseEvent(TaskEvent.CANCELED, responseCode, responseDataList, intent.getAction(), ""));
    }

    private void complete(int responseCode, ArrayList<ResponseData> responseDataList) {
        dispatchEvent(new ResponseEvent(TaskEvent.COMPLETED, responseCode, responseDataList, intent.getAction(),""));
    }

    public Intent getIntent() {
        return intent;
    }
}
