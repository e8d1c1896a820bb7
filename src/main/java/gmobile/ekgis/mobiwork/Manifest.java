/*
 * Holds the custom C2D_MESSAGE permission name as a compile-time constant.
 */
package gmobile.ekgis.mobiwork;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="gmobile.permission.C2D_MESSAGE";
    }
}
