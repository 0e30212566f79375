// Stand-in for Firebase (not served by the registry): the type app.lifecycle implements.
package com.google.firebase;

/**
 * Declares no members here; the library's interface has onDeleted.
 */
public interface FirebaseAppLifecycleListener {
}
