/*
 * Styleable attribute array for MultiSpinner, holding only the platform's android:entries
 * attribute.
 */
package com.allevia.quran;

public final class R$styleable {
    public static final int[] MultiSpinner = {android.R.attr.entries};
}
