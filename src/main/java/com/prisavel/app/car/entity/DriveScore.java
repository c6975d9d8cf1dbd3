/*
 * Jackson fills both fields from the keys "behavior" and "score". score is a primitive int, so a
 * missing key leaves it at 0.
 */
package com.prisavel.app.car.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Score of one driving behaviour in a DriveAction.
 */
public class DriveScore {

    @JsonProperty("behavior")
    private String behavior;

    @JsonProperty("score")
    private int score;

    public String getBehavior() {
        return behavior;
    }

    public int getScore() {
        return score;
    }
}
