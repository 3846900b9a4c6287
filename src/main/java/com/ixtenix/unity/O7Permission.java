/*
 * Pairs a Unity-side permission name with its Android permission string and looks up either one
 * from the other. Each lookup scans values() linearly and returns null when nothing matches. A
 * null argument finds no match because equals(null) is false. Only the Microphone / RECORD_AUDIO
 * pair is defined.
 */
package com.ixtenix.unity;

public enum O7Permission {
    Microphone("Microphone", "android.permission.RECORD_AUDIO");

    private final String unityPermission;
    private final String nativePermission;

    private O7Permission(String u, String n) {
        unityPermission = u;
        nativePermission = n;
    }

    public static String getUnityForNativePermission(String native_) {
        for(O7Permission p : O7Permission.values()) {
            if(p.nativePermission.equals(native_)) {
                return p.unityPermission;
            }
        }
        return null;
    }

    public static String getNativeForUnityPermission(String unity) {
        for(O7Permission p : O7Permission.values()) {
            if(p.unityPermission.equals(unity)) {
                return p.nativePermission;
            }
        }
        return null;
    }

    public final String getUnityPermission() {
        return unityPermission;
    }

    public final String getNativePermission() {
        return nativePermission;
    }
}
