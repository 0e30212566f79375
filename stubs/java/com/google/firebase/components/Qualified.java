// Stand-in for Firebase (not served by the registry): the component key that app.firebase looks up.
package com.google.firebase.components;

/**
 * Unlike Firebase's Qualified, this stub does not override toString, so a key prints as Object's
 * default form.
 */
public final class Qualified<T> {
    private final Class<?> qualifier;
    private final Class<T> type;

    private Qualified(Class<?> qualifier, Class<T> type) {
        this.qualifier = qualifier;
        this.type = type;
    }

    public static <T> Qualified<T> unqualified(Class<T> type) {
        return new Qualified<>(Unqualified.class, type);
    }

    public static <T> Qualified<T> qualified(Class<?> qualifier, Class<T> type) {
        return new Qualified<>(qualifier, type);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Qualified)) {
            return false;
        }
        Qualified<?> other = (Qualified<?>) o;
        return qualifier.equals(other.qualifier) && type.equals(other.type);
    }

    @Override
    public int hashCode() {
        return 31 * qualifier.hashCode() + type.hashCode();
    }

    private @interface Unqualified {
    }
}
