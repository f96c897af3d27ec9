// Stand-in for Google Play services' Status, under the shrunk member names the app calls
// (a: the status code, c: the resolution). Play services is no part of this machine.
package com.google.android.gms.common.api;

import android.app.PendingIntent;

public final class Status {
    public final int a;
    public final PendingIntent c;

    public Status(int a, PendingIntent c) {
        this.a = a;
        this.c = c;
    }
}
