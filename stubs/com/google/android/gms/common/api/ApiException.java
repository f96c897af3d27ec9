// Stand-in for Google Play services' ApiException: a failure built from a Status.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    public final Status status;

    public ApiException(Status status) {
        super(status.a + ": " + (status.c != null ? "resolvable" : "not resolvable"));
        this.status = status;
    }
}
