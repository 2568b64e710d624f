/*
 * Declares this app's C2D_MESSAGE permission name as a compile-time string constant.
 */
package de.meldavo.dgkft2013;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "de.meldavo.dgkft2013.permission.C2D_MESSAGE";
    }
}
