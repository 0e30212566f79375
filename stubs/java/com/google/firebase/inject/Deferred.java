// Stand-in for Firebase (not served by the registry): a component handed on later; no member is called.
package com.google.firebase.inject;

/**
 * Declares no members here; the library's Deferred has whenAvailable.
 */
public interface Deferred<T> {
}
