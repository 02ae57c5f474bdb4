package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' OptionalPendingResult (play-services-basement): a
 * PendingResult that may be done already, as a cached sign-in is.
 */
public class OptionalPendingResult<R extends Result> extends PendingResult<R> {
    private final boolean done;

    public OptionalPendingResult(R result, boolean done) {
        super(result);
        this.done = done;
    }

    public boolean isDone() {
        return done;
    }

    public R get() {
        return await();
    }
}
