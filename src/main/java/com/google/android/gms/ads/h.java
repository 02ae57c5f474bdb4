/*
 * Wraps a single j82 created from the supplied Context and forwards every call to it, so the held
 * j82 does all the work. The listener setter is the only method with its own logic: it may also
 * forward the same object through a second j82 overload.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.ads.j82;
import com.google.android.gms.internal.ads.z42;

public final class h {
    private final j82 a;

    public h(Context context) {
        // The j82 is built before the Context is passed to s.a.
        this.a = new j82(context);
        com.google.android.gms.common.internal.s.a(context, "Context cannot be null");
    }

    public final Bundle a() {
        return this.a.a();
    }

    /**
     * The listener always goes to the b_2 overload. It is also given to the z42 overload when it
     * is a z42, and null clears that overload. A non-null listener that is not a z42 leaves the
     * z42 slot as it was.
     */
    public final void a(b_2 adListener) {
        this.a.a(adListener);
        if (adListener != null && (adListener instanceof z42)) {
            this.a.a((z42) adListener);
        } else if (adListener == null) {
            this.a.a((z42) null);
        }
    }

    public final void a(d_2 adRequest) {
        // Only the value from adRequest.a() is forwarded, so a null adRequest fails here with a
        // NullPointerException.
        this.a.a(adRequest.a());
    }

    public final void a(com.google.android.gms.ads.q.a_2 onPaidEventListener) {
        this.a.a(onPaidEventListener);
    }

    public final void a(com.google.android.gms.ads.q.c_2 appEventListener) {
        this.a.a(appEventListener);
    }

    public final void a(String str) {
        this.a.a(str);
    }

    public final void a(boolean enabled) {
        this.a.a(enabled);
    }

    public final void b() {
        this.a.b();
    }

    public final void b(boolean enabled) {
        this.a.b(enabled);
    }
}
