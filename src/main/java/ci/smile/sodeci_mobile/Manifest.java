/*
 * Exposes one permission name as a string constant for code to reference.
 */
package ci.smile.sodeci_mobile;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "ci.smile.sodecimobile.permission.C2D_MESSAGE";
    }
}
