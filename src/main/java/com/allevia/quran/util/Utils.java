package com.allevia.quran.util;

/**
 * Stand-in: the app hides its own strings (such as the translation request's address) behind coco.
 * They are not decoded here: coco hands back what it is given.
 */
public class Utils {

    public static String coco(String text) {
        return text;
    }
}
