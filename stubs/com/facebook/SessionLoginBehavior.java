package com.facebook;

/**
 * Stand-in for the Facebook SDK 3.x login behaviours (sign-in service; not served by any registry).
 * The stand-in {@link Session} shows no login UI, so the behaviour changes nothing.
 */
public enum SessionLoginBehavior {
	SSO_WITH_FALLBACK
}
