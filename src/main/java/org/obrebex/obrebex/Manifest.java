/*
 * Holds the app's custom permission names as string constants in a nested permission class.
 */
package org.obrebex.obrebex;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="org.obrebex.obrebex.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="org.obrebex.obrebex.permission.MAPS_RECEIVE";
    }
}
