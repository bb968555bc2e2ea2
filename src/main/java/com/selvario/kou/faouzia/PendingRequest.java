package com.selvario.kou.faouzia;

/** A request a screen may keep while its cache service is connected; the screens only clear it. */
public class PendingRequest {
}
