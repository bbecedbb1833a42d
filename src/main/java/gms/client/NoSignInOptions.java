/*
 * An Api.ApiOptions value whose constructor sets every field to false or null, whatever arguments
 * it gets, so every instance holds the same state. equals accepts any other NoSignInOptions
 * because it only compares null with null, and hashCode hashes a fixed array. All instances are
 * therefore equal and share one hash code, which keeps equals and hashCode consistent.
 */
package gms.client;

import com.google.android.gms.common.internal.Objects;

public final class NoSignInOptions implements com.google.android.gms.common.api.Api.ApiOptions {
    /**
     * This shared instance is built with all-default arguments, which matches what the constructor
     * stores in any case.
     */
    public static final NoSignInOptions DEFAULT = new NoSignInOptions(false, false, null, false, null, null, false, null, null, null);
    private final boolean showSignInDialog;
    private final boolean forceRefresh;
    private final String accountName;
    private final boolean enableLogging;
    private final boolean preferSignIn;
    private final String tokenId;
    private final String idToken;
    private final Long timeoutMillis;
    private final Long expiryMillis;

    NoSignInOptions(boolean showDialog, boolean refresh, String account, boolean logging, String tokenIdParam, String idTokenParam, boolean preferSignInParam, Long timeoutParam, Long expiryParam, OptionsMarker marker) {
        showSignInDialog = false;
        forceRefresh = false;
        accountName = null;
        enableLogging = false;
        preferSignIn = false;
        tokenId = null;
        idToken = null;
        timeoutMillis = null;
        expiryMillis = null;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof NoSignInOptions)) {
            return false;
        }

        return Objects.equal(null, null) &&
               Objects.equal(null, null) &&
               Objects.equal(null, null) &&
               Objects.equal(null, null) &&
               Objects.equal(null, null);
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(new Object[]{
                false,
                false,
                null,
                false,
                false,
                null,
                null,
                null,
                null
        });
    }
}
