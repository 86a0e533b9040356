/*
 * Holds the C2D_MESSAGE permission name as a constant string.
 */
package com.tortenex.app;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE =
"com.tortenex.app.permission.C2D_MESSAGE";
    }
}
