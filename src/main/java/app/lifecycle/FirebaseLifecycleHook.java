/*
 * Declares a Firebase app lifecycle listener type that declares no members.
 */
package app.lifecycle;

import com.google.firebase.FirebaseAppLifecycleListener;

public final class FirebaseLifecycleHook implements FirebaseAppLifecycleListener {
}
