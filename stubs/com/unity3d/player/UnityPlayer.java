// Stand-in for the Unity engine's UnityPlayer view, which is not rebuilt here:
// a plain FrameLayout that renders nothing, with only what BasicActivity calls.
package com.unity3d.player;

import android.content.Context;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public UnityPlayer(Context context) {
        super(context);
    }

    // The engine resumes or pauses rendering here; the stand-in has nothing to render.
    public void windowFocusChanged(boolean hasFocus) {
    }
}
