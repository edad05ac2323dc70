/*
 * Builds a storage key by appending _tutorial_viewed to the static keyPrefix.
 */
package com.dalretro.util;

public class TutorialPrefs {

    private static String keyPrefix;

    public static String getTutorialKey(){
        return keyPrefix + "_tutorial_viewed";
    }
}
