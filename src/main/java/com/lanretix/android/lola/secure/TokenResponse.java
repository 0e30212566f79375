/*
 * Holds one token response: accessToken, which is required, plus an optional idToken, auoneToken
 * and auoneUrl and a numeric expiresIn. The constructor is package-private and the fields have no
 * setters. equals compares all five fields, null-safely for the nullable ones, and hashCode hashes
 * the same five.
 */
package com.lanretix.android.lola.secure;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

public class TokenResponse {

    @NonNull
    private String accessToken;

    @Nullable
    private String idToken;

    private long expiresIn;

    @Nullable
    private String auoneToken;

    @Nullable
    private String auoneUrl;

    TokenResponse(@NonNull String accessToken, @Nullable String idToken, long expiresIn, @Nullable String auoneToken, @Nullable String auoneUrl) {
        this.accessToken = accessToken;
        this.idToken = idToken;
        this.expiresIn = expiresIn;
        this.auoneToken = auoneToken;
        this.auoneUrl = auoneUrl;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof TokenResponse)) {
            return false;
        }

        TokenResponse that = (TokenResponse) other;

        // accessToken is compared with equals directly, which relies on it never being null.
        return this.expiresIn == that.expiresIn
                && this.accessToken.equals(that.accessToken)
                && (this.idToken == null ? that.idToken == null : this.idToken.equals(that.idToken))
                && (this.auoneToken == null ? that.auoneToken == null : this.auoneToken.equals(that.auoneToken))
                && (this.auoneUrl == null ? that.auoneUrl == null : this.auoneUrl.equals(that.auoneUrl));
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, keeping hashCode consistent with it.
        return Objects.hash(accessToken, idToken, expiresIn, auoneToken, auoneUrl);
    }

    @NonNull
    public String getAccessToken() {
        return this.accessToken;
    }

    @Nullable
    public String getAuoneToken() {
        return this.auoneToken;
    }

    @Nullable
    public String getAuoneUrl() {
        return this.auoneUrl;
    }

    public long getExpiresIn() {
        return this.expiresIn;
    }

    @Nullable
    public String getIdToken() {
        return this.idToken;
    }

    @Override
    public String toString() {
        // Prints every field in full, with expiresIn labelled "(sec)".
        return "TokenResponse{"
                + "accessToken='" + this.accessToken + '\''
                + ", idToken='" + this.idToken + '\''
                + ", expiresIn='" + this.expiresIn + "(sec)" + '\''
                + ", auoneToken='" + this.auoneToken + '\''
                + ", auoneUrl='" + this.auoneUrl + '\''
                + '}';
    }
}
