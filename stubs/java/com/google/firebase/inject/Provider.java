// Stand-in for Firebase (not served by the registry).
package com.google.firebase.inject;

public interface Provider<T> {
    T get();
}
