package app.provider;

import com.google.firebase.inject.Provider;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class SetFactory implements Provider {

    private volatile Set set = null;
    private volatile Set contributors = Collections.newSetFromMap(new ConcurrentHashMap<>());

    SetFactory(Collection contributors) {
        this.contributors.addAll(contributors);
    }

    static SetFactory of(Collection providers) {
        return new SetFactory((Set) providers);
    }

    /**
     * Runs under the same lock as addContributor, so no provider can be added to contributors
     * after they have been drained. The set is published only once it holds them all.
     */
    private synchronized void flushContributors() {
        Set filled = Collections.newSetFromMap(new ConcurrentHashMap<>());
        for (Provider provider : (Set<Provider>) contributors) {
            filled.add(provider.get());
        }
        set = filled;
        contributors = null;
    }

    synchronized void addContributor(Provider provider) {
        if (set == null)
            contributors.add(provider);
        else
            set.add(provider.get());
    }

    @Override
    public Set get() {
        if (set == null)
            synchronized (this) {
                if (set == null) {
                    flushContributors();
                }
            }
        // Callers get a read-only view; contributors added later still show through it.
        return Collections.unmodifiableSet(set);
    }

}
