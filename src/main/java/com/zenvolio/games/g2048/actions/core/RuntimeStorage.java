package com.zenvolio.games.g2048.actions.core;

import java.util.HashMap;

/**
 * Scratch space shared by the steps of one chain, keyed by the constants below. Values are
 * untyped, so readers must cast to what the writer stored.
 */
public class RuntimeStorage {
    public static final String KEY_USER_DATA = "key_user_data";
    public static final String KEY_POSITION = "key_position";
    public static final String KEY_SHORT_TOP_LIST = "key_short_top_list";
    public static final String KEY_REMAINING_TOP_LIST = "key_remaining_top_list";
    /**
     * ActionRunner delivers the value under this key as the final result of a chain.
     */
    public static final String KEY_RESULT_TOP_LIST = "key_response_data_list";

    private HashMap<String, Object> map;

    public RuntimeStorage() {
        map = new HashMap<>();
    }

    public Object get(String key) {
        return map.get(key);
    }

    public void put(String key, Object data) {
        map.put(key, data);
    }

    public void clear() {
        map.clear();
    }
}
