/*
 * Holds one permission name string as a constant in a nested class.
 */
package com.pelriza.FreedomApp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.pelriza.FreedomApp.permission.C2D_MESSAGE";
    }
}
