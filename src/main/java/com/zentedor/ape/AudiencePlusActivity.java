/*
 * Empty deprecated Activity; it adds no behaviour of its own.
 */
package com.zentedor.ape;

import android.app.Activity;

@Deprecated
public class AudiencePlusActivity extends Activity {

}
