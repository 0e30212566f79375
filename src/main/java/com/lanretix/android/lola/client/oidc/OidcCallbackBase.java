/*
 * Empty abstract base class that declares no fields, methods or behaviour.
 */
package com.lanretix.android.lola.client.oidc;

public abstract class OidcCallbackBase {
}
