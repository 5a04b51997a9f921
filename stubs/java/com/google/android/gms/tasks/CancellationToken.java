// Stand-in for Google Play services Tasks: the token of a cancellable request; nothing here
// cancels one.
package com.google.android.gms.tasks;

public class CancellationToken {
}
