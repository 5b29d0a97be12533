/*
 * Holds the app's custom permission names as string constants for code that references them.
 */
package me.surrogate.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="me.surrogate.app.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE="me.surrogate.app.permission.RECEIVE_ADM_MESSAGE";
    }
}
