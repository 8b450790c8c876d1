/*
 * Holds the app's cloud-to-device messaging permission name as a constant.
 */
package com.welvabex.tebak;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.welvabex.tebak.permission.C2D_MESSAGE";
    }
}
