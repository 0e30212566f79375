package app.bind;

import butterknife.Unbinder;

/**
 * The static block runs once, when this class is first initialized.
 */
public abstract class BindHelper {
    static {
        // Reads Unbinder.EMPTY so that Unbinder is loaded with this class.
        Unbinder unbinder = Unbinder.EMPTY;
    }

    /**
     * Calling this forces the static block above to run.
     */
    public static void init() {
    }
}
