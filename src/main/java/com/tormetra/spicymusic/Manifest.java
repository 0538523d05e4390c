/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.tormetra.spicymusic;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.tormetra.spicymusic.permission.C2D_MESSAGE";
    }
}
