// Stand-in for the Unity engine's UnityPlayer view, which is not rebuilt here: it renders nothing.
package com.unity3d.player;

import android.content.Context;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public UnityPlayer(Context context) {
        super(context);
    }

    public void windowFocusChanged(boolean hasFocus) {
    }
}
