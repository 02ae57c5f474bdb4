/*
 * Holds a w72 video controller and a set of lifecycle callbacks, both guarded by one lock object.
 * Callbacks may be set before the controller exists. They are kept and then registered when the
 * controller is supplied, so the order of the two setters does not matter.
 */
package com.google.android.gms.ads;

import android.os.RemoteException;

import com.google.android.gms.internal.ads.w72;
import com.google.android.gms.internal.ads.wl;
import com.google.android.gms.internal.ads.y82;

public final class l {
    private w72 b;
    private a_2 c;
    private final Object a = new Object();

    /**
     * Every callback is a no-op, so subclasses override only the events they need.
     */
    public static class a_2 {
        public void a() {
        }

        public void a(boolean muted) {
        }

        public void b() {
        }

        public void c() {
        }

        public void d() {
        }
    }

    public final w72 a() {
        synchronized (this.a) {
            return this.b;
        }
    }

    /**
     * The callbacks are stored even when no controller is set yet, and are wrapped in a y82 before
     * they reach the controller. A RemoteException is logged and swallowed, so the caller is not
     * told that registration failed.
     */
    public final void a(a_2 videoLifecycleCallbacks) {
        com.google.android.gms.common.internal.s.a(videoLifecycleCallbacks, "VideoLifecycleCallbacks may not be null.");
        synchronized (this.a) {
            this.c = videoLifecycleCallbacks;
            if (this.b == null) {
                return;
            }
            try {
                this.b.a(new y82(videoLifecycleCallbacks));
            } catch (RemoteException e) {
                wl.b("Unable to call setVideoLifecycleCallbacks on video controller.", e);
            }
        }
    }

    /**
     * This calls a(a_2) while already holding the lock, which works because Java monitors are
     * reentrant. Passing a null controller stores null, and the re-registration then returns
     * early.
     */
    public final void a(w72 controller) {
        synchronized (this.a) {
            this.b = controller;
            // Re-register callbacks that were set before the controller arrived
            if (this.c != null) {
                a(this.c);
            }
        }
    }
}
