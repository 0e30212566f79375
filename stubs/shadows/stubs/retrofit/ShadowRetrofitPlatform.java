package stubs.retrofit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for Retrofit's platform detection under Robolectric: Retrofit picks its Android platform only on the
 * Dalvik VM, and that platform delivers call results on the main thread (the app's ticket callbacks rely on it).
 * On the JVM it would deliver them on OkHttp's threads; this answers the Android platform, as on a device.
 */
@Implements(className = "retrofit2.Platform", isInAndroidSdk = false)
public class ShadowRetrofitPlatform {

    @Implementation
    protected static Object findPlatform() throws ClassNotFoundException {
        // Always Android here, unlike Retrofit, which checks the VM name.
        return ReflectionHelpers.callConstructor(Class.forName("retrofit2.Platform$Android"));
    }
}
