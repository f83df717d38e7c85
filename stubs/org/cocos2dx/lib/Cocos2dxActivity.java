// Stand-in for the Cocos2d-x engine's activity, which is not rebuilt here: a plain Activity,
// so that RalveDexActivity runs without the engine's GL view and native library.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
}
