package com.lanretix.android.lola.client.oidc;

/**
 * Empty shared base type for token handlers.
 */
public abstract class OidcTokenHandlerBase {
}
