/*
 * Holds a step count and a time delta, serialized by Gson as number_of_steps and time_delta and
 * stored unchecked.
 */
package com.dranetec.sdk.models;

import com.google.gson.annotations.SerializedName;

public class StepsData  {
    @SerializedName("number_of_steps")
    public final long numberOfSteps;
    @SerializedName("time_delta")
    public final long timeDelta;

    public StepsData(long numberOfSteps, long timeDelta) {
        this.numberOfSteps = numberOfSteps;
        this.timeDelta = timeDelta;
    }
}
