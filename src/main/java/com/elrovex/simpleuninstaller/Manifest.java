/*
 * Holds the app's custom permission name as a compile-time string constant.
 */
package com.elrovex.simpleuninstaller;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.elrovex.simpleuninstaller.permission.C2D_MESSAGE";
    }
}
