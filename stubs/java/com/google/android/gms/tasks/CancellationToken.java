// Stand-in for Google Play services Tasks: tells a running request whether it was cancelled.
package com.google.android.gms.tasks;

public class CancellationToken {
    volatile boolean cancelled;

    public boolean isCancellationRequested() {
        return cancelled;
    }
}
