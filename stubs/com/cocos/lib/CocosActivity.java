/*
 * Stand-in for the Cocos engine's CocosActivity (the engine is not served). It is a plain Activity:
 * the engine's GL surface and script runtime are not rebuilt here; AppActivity extends it as it
 * extends the real one.
 */
package com.cocos.lib;

import android.app.Activity;

public class CocosActivity extends Activity {
}
