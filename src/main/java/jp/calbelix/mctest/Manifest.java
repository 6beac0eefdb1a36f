/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package jp.calbelix.mctest;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.example.clipreader.permission.C2D_MESSAGE";
    }
}
