/*
 * Activity that adds no behavior of its own to Activity.
 */
package com.belrora.leonardocezary.smsimporter.receiver;

import android.app.Activity;

public class ComposeSmsActivity extends Activity {
}
