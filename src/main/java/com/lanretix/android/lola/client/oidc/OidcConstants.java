/*
 * Maps each server environment name ("release", "test_k1", "test_k3") to its authorization
 * endpoint and to its latest-version JSON location; both test keys share one version location. The
 * maps are raw types, so values come back as Object, and any other key gives null.
 */
package com.lanretix.android.lola.client.oidc;

import java.util.HashMap;
import java.util.Map;

abstract class OidcConstants {
    static final Map authUrls = new HashMap();
    static final Map latestVersionUrls;

    static {
        authUrls.put("release", "https://oa.connect.service.example/net/id/hny_oidc_rt_net/cca?ID=OIDCAcpt");
        authUrls.put("test_k1", "https://test.oa.connect.service.example/net/id/hny_oidc_rt_net/cca?ID=OIDCAcpt");
        authUrls.put("test_k3", "https://test.oa.connect.service.example/net/id/k3_hny_oidc_rt_net/cca?ID=OIDCAcpt");

        latestVersionUrls = new HashMap();
        latestVersionUrls.put("release", "https://ast.connect.service.example/res/LOLa/resources/Android/latest_version.json");
        latestVersionUrls.put("test_k1", "https://test.ast.connect.service.example/res/LOLa/resources/Android/latest_version.json");
        latestVersionUrls.put("test_k3", "https://test.ast.connect.service.example/res/LOLa/resources/Android/latest_version.json");
    }
}
