/*
 * Static helpers that fetch Firebase components from a ComponentContainer. Methods taking a Class
 * wrap it in an unqualified Qualified key and pass the container's result straight back.
 */
package app.firebase;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Qualified;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

import java.util.Set;

public abstract class ComponentHelper {
    /**
     * Returns null when the container gives no provider for the key; otherwise returns whatever
     * that provider's get yields.
     */
    public static Object getComponent(ComponentContainer componentContainer, Qualified qualified) {
        Provider provider = componentContainer.getProvider(qualified);
        if (provider == null) {
            return null;
        }
        return provider.get();
    }

    public static Object getService(ComponentContainer componentContainer, Class cls) {
        return componentContainer.get(Qualified.unqualified(cls));
    }

    public static Deferred getDeferred(ComponentContainer componentContainer, Class cls) {
        return componentContainer.getDeferred(Qualified.unqualified(cls));
    }

    public static Provider getProvider(ComponentContainer componentContainer, Class cls) {
        return componentContainer.getProvider(Qualified.unqualified(cls));
    }

    public static Set getSetOfQualified(ComponentContainer componentContainer, Qualified qualified) {
        // Asks for the provider of the set and calls get on it right away, so the caller gets the
        // set rather than the provider.
        return (Set) componentContainer.setOfProvider(qualified).get();
    }

    public static Set getSetOf(ComponentContainer componentContainer, Class cls) {
        return componentContainer.setOf(Qualified.unqualified(cls));
    }
}
