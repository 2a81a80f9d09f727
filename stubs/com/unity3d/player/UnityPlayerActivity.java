// Stand-in for the Unity engine's UnityPlayerActivity, which the Unity game ships; Unity is not
// rebuilt here. It is a plain Activity and adds nothing.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
