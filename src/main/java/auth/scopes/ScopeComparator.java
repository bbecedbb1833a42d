/*
 * Orders Scope objects by the natural String order of their scope URIs, through one shared
 * instance of a stateless comparator.
 */
package auth.scopes;

import com.google.android.gms.common.api.Scope;

import java.util.Comparator;

/**
 * A comparator for Scopes which compares the scope URIs.
 */
public final class ScopeComparator implements Comparator {

    public static final ScopeComparator INSTANCE = new ScopeComparator();

    private ScopeComparator() {
    }

    @Override
    public final int compare(Object oLeft, Object oRight) {
        // Any argument that is not a Scope fails here with a ClassCastException.
        Scope scopeLeft = (Scope) oLeft;
        Scope scopeRight = (Scope) oRight;
        return scopeLeft.getScopeUri().compareTo(scopeRight.getScopeUri());
    }
}
