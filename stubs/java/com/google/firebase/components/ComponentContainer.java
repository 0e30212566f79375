// Stand-in for Firebase (not served by the registry): the container members app.firebase calls.
package com.google.firebase.components;

import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

import java.util.Set;

/**
 * Only the Qualified overloads here; the library also has ones taking a Class.
 */
public interface ComponentContainer {
    <T> Provider<T> getProvider(Qualified<T> qualified);

    <T> Deferred<T> getDeferred(Qualified<T> qualified);

    <T> Provider<Set<T>> setOfProvider(Qualified<T> qualified);

    default <T> T get(Qualified<T> qualified) {
        Provider<T> provider = getProvider(qualified);
        return provider == null ? null : provider.get();
    }

    default <T> Set<T> setOf(Qualified<T> qualified) {
        return setOfProvider(qualified).get();
    }
}
