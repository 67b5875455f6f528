/*
 * Holds one permission name as a compile-time string constant.
 */
package com.game.thro.inthor;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.game.thro.inthor.permission.C2D_MESSAGE";
    }
}
