package com.zenvolio.games.g2048.actions.core;

/**
 * Every value needs a case in ActionRunner.createAction, or starting it does nothing.
 */
public enum ActionType {
    GET_RATING_BY_MSISDN,
    CHECK_PLAYER_POSITION,
    GET_SHORT_TOP,
    GET_FULL_TOP,
    MERGE_TOP,
    MERGE_RESULT_TOP,
    RESTORE_SMS,
    GET_REMAINING_PLAYERS
}
