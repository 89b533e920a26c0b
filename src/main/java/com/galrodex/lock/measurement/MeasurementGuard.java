/*
 * Holds three empty nested types and a constructor that hands its k0 argument to d.a without
 * keeping it.
 */
package com.galrodex.lock.measurement;

import com.google.android.gms.common.internal.d;
import com.google.android.gms.measurement.internal.k0;

public final class MeasurementGuard {

    public static class SessionToken {}
    public static class EventParams {}
    public static class ConsentState {}

    public MeasurementGuard(k0 service) {
        d.a(service);
    }

}
