/*
 * Constant Android permission strings for reading and writing external storage, kept in one place
 * for callers to use.
 */
package ixdavel.com.publicreporter;

public final class Manifest {
    /**
     * Callers reach these values as Manifest.permission.READ_EXTERNAL_STORAGE and
     * Manifest.permission.WRITE_EXTERNAL_STORAGE.
     */
    public static final class permission {
        /**  External files write */
        public static final String WRITE_EXTERNAL_STORAGE="android.permission.WRITE_EXTERNAL_STORAGE";
        /**  External files read */
        public static final String READ_EXTERNAL_STORAGE="android.permission.READ_EXTERNAL_STORAGE";
    }
}
