// Stand-in for Firebase Crashlytics (not served by the registry): the type app.crashlytics holds.
package com.google.firebase.crashlytics.internal.common;

/**
 * Empty in this stub, unlike the library's class.
 */
public class CrashlyticsCore {
}
