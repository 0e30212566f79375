// Stand-in for Firebase Crashlytics (not served by the registry): the type app.crashlytics implements.
package com.google.firebase.crashlytics.internal.breadcrumbs;

/**
 * Declares no members here; the library's interface has handleBreadcrumb.
 */
public interface BreadcrumbHandler {
}
