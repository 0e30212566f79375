package stubs.lola;

import com.lanretix.android.lola.secure.exception.SecureStorageException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * Stand-in for the login library's native core (libLOLaKSL1, libLOLaKSL2, liblola): LOLaCore's native methods,
 * as a Robolectric shadow. The core's state lives in files in the env directory LOLaCore gives it, as the
 * native store does; ShadowNativeApi serves the per-client calls.
 */
@Implements(className = "com.lanretix.android.lola.secure.LOLaCore", isInAndroidSdk = false)
public class ShadowLOLaCore {
    /** The env directory given at initialize; null before it. */
    static File envDir;
    /** The line number fetched by getMdnByIP, kept until cleared. */
    static String cachedMdn;

    @Implementation
    protected void initializeNative(Object context, int env, String path) {
        File dir = new File(path);
        if (!dir.isDirectory()) {
            throw new SecureStorageException(1);
        }
        envDir = dir;
        cachedMdn = null;
    }

    @Implementation
    protected void clearAllCacheNative() {
        File[] files = envDir == null ? null : envDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        cachedMdn = null;
    }

    @Implementation
    protected String getVersionNative() {
        return "stand-in";
    }

    /** The file in the env directory holding one stored value. */
    static File store(String name) {
        if (envDir == null || !envDir.isDirectory()) {
            throw new SecureStorageException(3);
        }
        return new File(envDir, name);
    }
}
