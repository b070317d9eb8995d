package com.vivo.ad;

import android.app.Activity;

/**
 * An activity of the vivo ad SDK, which the whitelist asset keeps out of the SDK's forwarding.
 */
public class AdActivity extends Activity {
}
