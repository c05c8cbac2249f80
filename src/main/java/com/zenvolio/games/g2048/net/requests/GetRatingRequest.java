/*
 * Fetches rating records for one game from the user/get endpoint. createRequest reads the user,
 * msisdn, limit and offset from the intent's extras. createJSONArray unwraps the reply's "rating"
 * field, so BaseRequest can parse each entry into a RatingData.
 */
package com.zenvolio.games.g2048.net.requests;

import android.content.Context;
import android.content.Intent;

import com.zenvolio.games.g2048.net.core.URLRequest;
import com.zenvolio.games.g2048.net.data.RatingData;
import com.zenvolio.games.g2048.net.data.core.ResponseData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetRatingRequest extends  BaseRequest{
    private static final String TAG = GetRatingRequest.class.getSimpleName();

    public static final String QUERY_GAME_ID = "gameId";
    public static final String QUERY_USER_UID = "userUid";
    public static final String QUERY_MSISDN = "msisdn";
    public static final String QUERY_LIMIT = "limit";
    public static final String QUERY_OFFSET = "offset";

    /**
     * Fixed game id sent with every query, whatever extras the intent carries.
     */
    private static final int GAME_ID = 87;
    private static final String PATH_USER = "user";
    private static final String PATH_GET = "get";


    public GetRatingRequest(Context context, Intent intent) {
        super(context, intent);
    }


    /**
     * Replaces the base shape check, and the reply must be a JSON object or the JSONException
     * cancels the request. A "rating" array is used as it is, and a "rating" value that is not an
     * array is wrapped in a one-element array. Without a "rating" key, the whole object becomes
     * the one record.
     */
    @Override
    protected JSONArray createJSONArray(String response) throws JSONException {
        JSONArray responseArray;
        JSONObject jObject = new JSONObject(response);
        if (jObject.has("rating")){
            try {
                responseArray = jObject.getJSONArray("rating");
            } catch (JSONException ex){
                responseArray = new JSONArray();
                responseArray.put(jObject.get("rating"));
            }
        } else {
            responseArray = new JSONArray();
            responseArray.put(jObject);
        }
        return responseArray;
    }


    @Override
    protected ResponseData createResponseData() {
        return new RatingData();
    }

    /**
     * A missing extra becomes an empty string, so its query parameter is still sent, with an empty
     * value.
     */
    private static String getStringExtra(Intent intent, String name) {
        String str = intent.getStringExtra(name);
        if (str == null){
            str = "";
        }
        return str;
    }

    /**
     * The path becomes base/user/get. The query keys are the same constants as the extra names, so
     * a caller sets the extras under the QUERY_ constants.
     */
    @Override
    public URLRequest createRequest() {
        Intent intent = getIntent();
        String userUid = getStringExtra(intent, QUERY_USER_UID);
        String msisdn = getStringExtra(intent, QUERY_MSISDN);
        String limit = getStringExtra(intent, QUERY_LIMIT);
        String offset = getStringExtra(intent, QUERY_OFFSET);

        return getBaseBuilder(getContext())
                .addPath(PATH_USER)
                .addPath(PATH_GET)
                .addQueryParam(QUERY_GAME_ID, GAME_ID)
                .addQueryParam(QUERY_USER_UID, userUid)
                .addQueryParam(QUERY_MSISDN,msisdn)
                .addQueryParam(QUERY_LIMIT,limit)
                .addQueryParam(QUERY_OFFSET,offset)
                .build();
    }
}
