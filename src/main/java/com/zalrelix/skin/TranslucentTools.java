package com.zalrelix.skin;

import com.zalrelix.utility.Toolbox;

import java.awt.GraphicsConfiguration;
import java.awt.Window;

/**
 * Functional interface for SunToolkit AWTUtilities functionality.  This class
 * is used instead of compile-time references to the functions to enable graceful
 * fallback behavior on platforms which do not support these features.
 */
public class TranslucentTools {

    // Constants
    private static final String AWT_UTILITIES_CLASS_NAME = "com.sun.awt.AWTUtilities";
    private static final String TRANSLUCENCY_CLASS_NAME = AWT_UTILITIES_CLASS_NAME + "$Translucency";

    // Set to the singleton instance
    private static TranslucentTools INSTANCE = new TranslucentTools();

    // Reflection types for the required capability and method use
    private Class utilitiesClass;

    // Set to true if the capability check ever passes
    private boolean translucentSupported = false;

    /**
     * All probing happens once, here. Any failure, including the utilities class being absent, is
     * swallowed and leaves translucentSupported false, so every method below becomes a no-op or
     * returns false.
     */
    public TranslucentTools() {

        try {

            // Load a reference to the class
            utilitiesClass = ClassLoader.getSystemClassLoader().loadClass(AWT_UTILITIES_CLASS_NAME);

            if (utilitiesClass != null) {

                Class translucencyClass = ClassLoader.getSystemClassLoader().loadClass(TRANSLUCENCY_CLASS_NAME);
                Object[] translucencyEnums = translucencyClass.getEnumConstants();

                // Find the per-pixel translucency mode and check whether it is supported
                for (int i = 0; i < translucencyEnums.length; i++) {

                    // The enum constant's name is read through reflection instead of a
                    // compile-time reference, so this class still loads where that enum does not
                    // exist.
                    String phase = (String) Toolbox.objectReflection(translucencyEnums[i], translucencyClass, "name", new Object[0]);

                    if (phase.equalsIgnoreCase("PERPIXEL_TRANSLUCENT")) {
                        // The Boolean result is unboxed; if anything fails here, the catch below
                        // leaves support off.
                        translucentSupported = (Boolean) Toolbox.objectReflection(null, utilitiesClass, "isTranslucencySupported", new Object[]{translucencyEnums[i]});
                        break;
                    }

                }

            }

        } catch (Throwable ignored) {

        }

    }

    public static TranslucentTools getInstance() {
        return INSTANCE;
    }

    public boolean isTranslucentSupported() {
        return translucentSupported;
    }

    public boolean isTranslucencyCapable(GraphicsConfiguration gc) {

        boolean retVal = false;
        // Skips the reflective call when the capability check never passed; any failure during the
        // call yields false.
        if (this.translucentSupported) {
            try {
                retVal = (Boolean) Toolbox.objectReflection(null, utilitiesClass, "isTranslucencyCapable", new Object[]{gc});
            } catch (Throwable ignored) {

            }
        }

        return retVal;

    }

    public void setWindowOpaque(Window window, boolean opaque) {

        if (this.translucentSupported) {
            try {
                Toolbox.objectReflection(null, utilitiesClass, "setWindowOpaque", new Object[]{window, opaque});
            } catch (Throwable ignored) {

            }
        }

    }

    public void setWindowOpacity(Window window, float amount) {

        if (this.translucentSupported) {
            try {
                // The float is boxed to Float to fit the reflective argument array.
                Toolbox.objectReflection(null, utilitiesClass, "setWindowOpacity", new Object[]{window, amount});
            } catch (Throwable ignored) {

            }
        }

    }

}
