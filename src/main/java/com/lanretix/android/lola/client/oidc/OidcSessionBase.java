package com.lanretix.android.lola.client.oidc;

/**
 * Empty shared base type for OIDC sessions.
 */
public abstract class OidcSessionBase {
}
