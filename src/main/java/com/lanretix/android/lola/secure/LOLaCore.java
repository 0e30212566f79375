/*
 * Manages the process-wide secure core, created lazily under a lock by getInstance. initialize
 * loads three native libraries in a fixed order, records the environment, and creates the storage
 * directory filesDir/path/<env ordinal>. It then hands the context, ordinal and directory to
 * native code and only then marks itself initialized. buildApi, clearAllCache, getEnv, getHostName
 * and getVersion each throw NotInitializedException until that flag is set.
 */
package com.lanretix.android.lola.secure;

import android.content.Context;

import androidx.annotation.NonNull;

import com.lanretix.android.lola.secure.exception.NotInitializedException;
import com.lanretix.android.lola.secure.exception.SecureStorageException;
import com.lanretix.android.lola.secure.exception.UnexpectedException;

import java.io.File;

public class LOLaCore {

    public enum Env {
        Release,
        K1,
        K3
    }

    private Env env;
    private File storeDir;
    private boolean isInitialized;
    private static LOLaCore sInstance = null;
    private static final String DEFAULT_PATH = "com_lanretix_android_lola_n";
    private static final String HOSTNAME_RELEASE = "connect.auth.example";
    private static final String HOSTNAME_TEST = "test.connect.auth.example";

    private LOLaCore() {}

    public static synchronized LOLaCore getInstance() {
        if (sInstance == null) {
            sInstance = new LOLaCore();
        }
        return sInstance;
    }

    /**
     * Throws SecureStorageException(1) if the path exists but is a plain file, or if it is missing
     * and mkdirs fails.
     */
    private void setupDir(File dir) {
        if (dir.exists()) {
            if (!dir.isDirectory()) {
                throw new SecureStorageException(1);
            }
        } else if (!dir.mkdirs()) {
            throw new SecureStorageException(1);
        }
    }

    @NonNull
    public LOLaApi buildApi(@NonNull String clientID, @NonNull String userAgent) {
        if (!isInitialized) {
            throw new NotInitializedException("LOLa is not initialized");
        }
        return new NativeApi(clientID, userAgent);
    }

    /**
     * Names the directory by enum ordinal, e.g. K3 (ordinal 2) gives <storeDir>/2, so reordering
     * Env would change both directory names and the int passed to native code.
     */
    File buildEnvDir() {
        return new File(storeDir, Integer.toString(env.ordinal()));
    }

    public void clearAllCache() {
        if (!isInitialized) {
            throw new NotInitializedException("LOLa is not initialized");
        }
        // Native state is cleared first; then every entry under storeDir is deleted, including
        // other environments' directories, and the current environment's directory is recreated
        // for the native side.
        clearAllCacheNative();
        File[] files = storeDir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            FileUtil.delete(file);
        }
        setupDir(buildEnvDir());
    }

    public Env getEnv() {
        if (!isInitialized) {
            throw new NotInitializedException("LOLa is not initialized");
        }
        return env;
    }

    @NonNull
    public String getHostName() {
        if (!isInitialized) {
            throw new NotInitializedException("LOLa is not initialized");
        }
        // K1 and K3 both select the test host; Release, and any other value, selects the release
        // host.
        switch (env) {
            case K1:
            case K3:
                return HOSTNAME_TEST;
            default:
                return HOSTNAME_RELEASE;
        }
    }

    public String getVersion() {
        if (!isInitialized) {
            throw new NotInitializedException("LOLa is not initialized");
        }
        return getVersionNative();
    }

    /* Initialize */

    /**
     * Initializes LOLa. It is required to call this function before calling other functions of LOLa
     * @param context The context to which LOLa belongs
     */
    public void initialize(Context context) {
        initialize(context, Env.Release);
    }

    public void initialize(Context context, Env env) {
        initialize(context, env, DEFAULT_PATH);
    }

    public void initialize(Context context, Env env, String path) {
        // Later calls do nothing, even with a different env or path.
        if (isInitialized) {
            return;
        }
        // env is assigned before the libraries load, so a failed load leaves env changed while
        // isInitialized is still false.
        this.env = env;
        try {
            System.loadLibrary("LOLaKSL1");
            System.loadLibrary("LOLaKSL2");
            System.loadLibrary("lola");
        } catch (UnsatisfiedLinkError e) {
            throw new UnexpectedException(1, e);
        }
        storeDir = new File(context.getFilesDir(), path);
        File envDir = buildEnvDir();
        setupDir(envDir);
        initializeNative(context, env.ordinal(), envDir.getPath());
        // Set last, so any exception earlier in initialize leaves the core uninitialized and a
        // later call retries every step.
        isInitialized = true;
    }

    private native void initializeNative(Object context, int env, String path);

    private native void clearAllCacheNative();

    private native String getVersionNative();
}
