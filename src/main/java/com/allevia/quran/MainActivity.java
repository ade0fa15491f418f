/*
 * Launcher activity with no behaviour beyond plain Activity's.
 */
package com.allevia.quran;

import android.app.Activity;

public class MainActivity extends Activity {
}
