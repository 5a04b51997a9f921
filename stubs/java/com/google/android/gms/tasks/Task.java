// Stand-in for Google Play services Tasks (not served by any registry here): the members the SDK
// calls. A task completes once; listeners added before or after completion are told once.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private boolean complete;
    private TResult result;
    private Exception exception;
    private final List<OnSuccessListener<? super TResult>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();

    public synchronized Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (!complete) {
            successListeners.add(listener);
        } else if (exception == null) {
            listener.onSuccess(result);
        }
        return this;
    }

    public synchronized Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (!complete) {
            failureListeners.add(listener);
        } else if (exception != null) {
            listener.onFailure(exception);
        }
        return this;
    }

    /** Completes the task with a result (the source side of the task). */
    public synchronized void setResult(TResult value) {
        if (complete) return;
        complete = true;
        result = value;
        for (OnSuccessListener<? super TResult> listener : successListeners) listener.onSuccess(value);
        successListeners.clear();
        failureListeners.clear();
    }

    /** Completes the task with a failure (the source side of the task). */
    public synchronized void setException(Exception e) {
        if (complete) return;
        complete = true;
        exception = e;
        for (OnFailureListener listener : failureListeners) listener.onFailure(e);
        successListeners.clear();
        failureListeners.clear();
    }
}
