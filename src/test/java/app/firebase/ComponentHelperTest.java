/*
 * Tests the ComponentHelper lookups against MapContainer, a ComponentContainer backed by two hash
 * maps. One map goes from a Qualified key to a Provider, the other from a key to a Set. The first
 * test covers plain and annotation-qualified keys, and unknown keys giving null. The second covers
 * set lookups, qualified set lookups and the empty-set fallback.
 */
package app.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Qualified;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ComponentHelperTest {
    /**
     * Used only as a qualifier, so that one type, String, can be stored under two distinct keys.
     */
    private @interface Backup {
    }

    /** A container holding one provider per key and one set per key, as a component registrar would. */
    private static final class MapContainer implements ComponentContainer {
        final Map<Qualified<?>, Provider<?>> providers = new HashMap<>();
        final Map<Qualified<?>, Set<?>> sets = new HashMap<>();

        @SuppressWarnings("unchecked")
        @Override
        public <T> Provider<T> getProvider(Qualified<T> qualified) {
            return (Provider<T>) providers.get(qualified);
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T> Deferred<T> getDeferred(Qualified<T> qualified) {
            // A Deferred exists only when a provider is registered for the key, so an unknown key
            // gives null, as the Integer lookup in the first test expects.
            Provider<T> provider = getProvider(qualified);
            return provider == null ? null : new Deferred<T>() {
            };
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T> Provider<Set<T>> setOfProvider(Qualified<T> qualified) {
            Set<T> set = (Set<T>) sets.get(qualified);
            // A missing key falls back to EmptySetProvider. A present key returns a new HashSet
            // copy on each get, so callers cannot change the stored set.
            return set == null ? (Provider) new EmptySetProvider() : () -> new HashSet<>(set);
        }
    }

    @Test
    public void looksUpByClassAndByQualifiedKey() {
        MapContainer container = new MapContainer();
        // The same type goes under two keys: the unqualified key gives "main" and the
        // Backup-qualified key gives "backup".
        container.providers.put(Qualified.unqualified(String.class), () -> "main");
        container.providers.put(Qualified.qualified(Backup.class, String.class), () -> "backup");

        assertEquals("main", ComponentHelper.getService(container, String.class));
        assertEquals("main", ComponentHelper.getProvider(container, String.class).get());
        assertEquals("backup", ComponentHelper.getComponent(container, Qualified.qualified(Backup.class, String.class)));
        assertEquals("main", ComponentHelper.getComponent(container, Qualified.unqualified(String.class)));

        // No Integer entries are registered, so each of these lookups sees a null provider.
        assertNull(ComponentHelper.getComponent(container, Qualified.unqualified(Integer.class)));
        assertNull(ComponentHelper.getService(container, Integer.class));
        assertNull(ComponentHelper.getDeferred(container, Integer.class));
    }

    @Test
    public void looksUpSetsAndFallsBackToTheEmptySet() {
        MapContainer container = new MapContainer();
        // The unqualified and Backup-qualified Integer keys hold different sets, so a lookup that
        // ignored the qualifier would fail.
        container.sets.put(Qualified.unqualified(Integer.class), Collections.singleton(1));
        container.sets.put(Qualified.qualified(Backup.class, Integer.class), new HashSet<>(Arrays.asList(2, 3)));

        assertEquals(Collections.singleton(1), ComponentHelper.getSetOf(container, Integer.class));
        assertEquals(new HashSet<>(Arrays.asList(2, 3)),
                ComponentHelper.getSetOfQualified(container, Qualified.qualified(Backup.class, Integer.class)));
        // assertSame, not assertEquals: with no Long set registered, the test requires the very
        // Collections.EMPTY_SET instance, not just an equal empty set.
        assertSame(Collections.EMPTY_SET, ComponentHelper.getSetOf(container, Long.class));
    }
}
