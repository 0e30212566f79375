/*
 * Keeps the CrashlyticsCore given to its constructor in a public final field and declares no
 * methods of its own.
 */
package app.crashlytics;

import com.google.firebase.crashlytics.internal.breadcrumbs.BreadcrumbHandler;
import com.google.firebase.crashlytics.internal.common.CrashlyticsCore;

public final class CrashlyticsBreadcrumbs implements BreadcrumbHandler {
    public final CrashlyticsCore crashlyticsCore;

    public CrashlyticsBreadcrumbs(CrashlyticsCore core) {
        this.crashlyticsCore = core;
    }
}
