/*
 * Lists the accepted server environment names and app-link host prefixes checked by
 * initialization.
 */
package com.lanretix.android.lola.client;

import java.util.Arrays;
import java.util.List;

public abstract class Constants {
    public static final List serverEnvs = Arrays.asList("release", "test_k1", "test_k3");
    public static final List appLinksPrefixes = Arrays.asList("", "test.");
}
