/*
 * Part of the fused location stand-in (Google Play services, a host): names an API a
 * GoogleApiClient connects to.
 */
package com.google.android.gms.common.api;

public class Api<O> {
    public Api(String name) {
    }
}
