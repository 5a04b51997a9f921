package com.dranetec.sdk.models;

import f.e.c.x.c;

/**
 * Holds a step count over a time span. Unlike the other models, it does not implement EventData.
 */
public class StepsData  {
    @c("number_of_steps")
    public final long numberOfSteps;
    @c("time_delta")
    public final long timeDelta;

    public StepsData(long numberOfSteps, long timeDelta) {
        this.numberOfSteps = numberOfSteps;
        this.timeDelta = timeDelta;
    }
}
