/*
 * Sort choices for the app list; fromInteger maps stored ordinals back and falls back to
 * ALPHABETICAL for unknown values.
 */
package com.elrovex.simpleuninstaller.models;

public enum SortCategory {
    ALPHABETICAL,
    SIZE,
    DATE;


    public static SortCategory fromInteger(int x) {
        switch(x) {
            case 0:
                return ALPHABETICAL;
            case 1:
                return SIZE;
            case 2:
                return DATE;
        }
        return ALPHABETICAL;
    }
}
