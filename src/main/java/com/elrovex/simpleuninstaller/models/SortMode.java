/*
 * Sort direction; fromInteger maps stored ordinals 0 and 1 back and returns ASCENDING for anything
 * else.
 */
package com.elrovex.simpleuninstaller.models;

public enum SortMode {
    ASCENDING,
    DESCENDING;
    public static SortMode fromInteger(int x) {
        switch(x) {
            case 0:
                return ASCENDING;
            case 1:
                return DESCENDING;
        }
        return ASCENDING;
    }
}
