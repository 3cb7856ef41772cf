/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package com.syrezo.priv_fm;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.syrezo.priv_fm.permission.C2D_MESSAGE";
    }
}
