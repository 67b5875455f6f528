package com.telnodor.startactivity;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BasicActivityTest {
    static final String PACKAGE = "com.game.thro.inthor";

    @Before
    public void noDialogYet() {
        BasicActivity.dialog = null;
    }

    static SharedPreferences prefs(BasicActivity activity) {
        return activity.getSharedPreferences(PACKAGE + ".v2.playerprefs", 0);
    }

    @Test
    public void launcherStartsTheGame() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(PACKAGE);
        assertEquals(BasicActivity.class.getName(), launcher.getComponent().getClassName());
        BasicActivity activity = Robolectric.buildActivity(BasicActivity.class, launcher).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        assertTrue(prefs(activity).getAll().isEmpty());
        assertNull(BasicActivity.dialog);
    }
}
