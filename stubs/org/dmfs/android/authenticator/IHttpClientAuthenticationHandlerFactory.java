/*
 * Stand-in for the org.dmfs.android.authenticator library (not served by any registry): only the members the project calls.
 */
package org.dmfs.android.authenticator;

import android.content.Context;

import org.apache.http.impl.client.AbstractHttpClient;
import org.dmfs.android.authenticator.handlers.AuthenticationHandler;

/**
 * An {@link AuthenticationProvider} that can authenticate an HTTP client.
 */
public interface IHttpClientAuthenticationHandlerFactory
{
	public AuthenticationHandler<AbstractHttpClient> getHttpClientAuthenticationHandler(Context context);
}
