// Stand-in for the outside compiler settings API (com.veryant.obvivex.compiler): product identity and defaults.
package com.veryant.obvivex.compiler;

import com.iscobol.rts.Config;

/** Sets the product identity and the compiler/runtime defaults in {@link Config}; safe to call more than once. */
public final class ObviVexProduct {
    public static final String NAME = "obviVex";
    public static final String VERSION = "1.0";

    private static boolean configured;

    private ObviVexProduct() {
    }

    public static synchronized void configure() {
        if (configured)
            return;
        configured = true;
        if (Config.getProperty("product.name") == null)
            Config.setProperty("product.name", NAME);
        if (Config.getProperty("product.version") == null)
            Config.setProperty("product.version", VERSION);
    }
}
