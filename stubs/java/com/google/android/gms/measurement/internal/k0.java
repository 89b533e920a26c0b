/*
 * Stand-in for Google's measurement service (obfuscated name kept): an analytics service is not
 * rebuilt here, so this is only the type that MeasurementGuard is handed.
 */
package com.google.android.gms.measurement.internal;

public class k0 {
}
