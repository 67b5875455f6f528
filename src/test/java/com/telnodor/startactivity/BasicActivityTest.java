/*
 * Drives BasicActivity under Robolectric to check the privacy-policy gate it puts in front of the
 * game view. Before each test the static dialog is cleared, and a security manager turns
 * System.exit into a SecurityException with message "exit". assertQuits looks for that message,
 * and allowExit removes the manager afterwards. The tests build activities with start,
 * browser-return intents with fromBrowser and fake foreground apps with topTask, then check the
 * dialog, the intents the activity starts, and the player-prefs file where an accepted policy is
 * stored.
 */
package com.telnodor.startactivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.security.Permission;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BasicActivityTest {
    /**
     * The app's package: it resolves the launcher and browser intents, names the prefs file, and
     * marks the app's own foreground task in topTask.
     */
    static final String PACKAGE = "com.game.thro.inthor";
    /**
     * The exact data string the tests expect in the opened view intent, the stored acceptance and
     * the log line.
     */
    static final String POLICY = "https://policy.example.com/policy?language=en";

    // Quit() ends in System.exit: it throws here instead.
    @Before
    public void noDialogYetAndNoExit() {
        // dialog is static, so it outlives an activity; clearing it keeps one test's dialog out of
        // the next test's null checks.
        BasicActivity.dialog = null;
        System.setSecurityManager(new SecurityManager() {
            // Grants every other permission, so only exiting is refused.
            @Override public void checkPermission(Permission perm) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit"); }
        });
    }

    @After
    public void allowExit() {
        // Removes the manager so the test runner itself can exit later.
        System.setSecurityManager(null);
    }

    static void assertQuits(Runnable action) {
        try {
            action.run();
        } catch (RuntimeException e) {
            // Walks the cause chain so an exit raised inside a dispatched click or lifecycle call
            // still counts when it arrives wrapped; any other exception is rethrown, and a normal
            // return fails.
            for (Throwable t = e; t != null; t = t.getCause())
                if ("exit".equals(t.getMessage())) return;
            throw e;
        }
        fail("did not quit");
    }

    static BasicActivity start(Intent intent) {
        // setup drives the activity through create, start and resume; a null intent gives a plain
        // start.
        return Robolectric.buildActivity(BasicActivity.class, intent).setup().get();
    }

    static Intent fromBrowser() {
        // A view intent aimed at this package, carrying the browser's application-id extra the
        // tests use to mark a return from the browser.
        return new Intent(Intent.ACTION_VIEW).setPackage(PACKAGE)
                .putExtra("com.android.browser.application_id", "com.android.chrome");
    }

    static Button button() {
        return BasicActivity.dialog.findViewById(R.id.button);
    }

    static SharedPreferences prefs(BasicActivity activity) {
        // Private prefs file named by the package plus ".v2.playerprefs"; acceptance is read from
        // its "AcceptedPrivacyPolicy" key.
        return activity.getSharedPreferences(PACKAGE + ".v2.playerprefs", Context.MODE_PRIVATE);
    }

    @Test
    public void launcherStartsTheGame() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(PACKAGE);
        assertEquals(BasicActivity.class.getName(), launcher.getComponent().getClassName());
        BasicActivity activity = start(launcher);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        assertTrue(prefs(activity).getAll().isEmpty());
        assertNull(BasicActivity.dialog);
    }

    @Test
    public void showWaitsForTheDialogUntilHidden() throws InterruptedException {
        BasicActivity activity = start(null);
        // Show blocks until Hide, so it runs on its own thread; on the test thread it would hang
        // the test.
        Thread game = new Thread(activity::Show);
        game.start();
        while (game.isAlive() && game.getState() != Thread.State.WAITING) Thread.yield();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BasicActivity.dialog.isShowing());
        assertEquals("Start", button().getText().toString());
        assertTrue(game.isAlive());
        activity.Hide();
        // The 5000 ms bound turns a never-released Show into an assertion failure instead of a
        // hang.
        game.join(5000);
        assertFalse(game.isAlive());
        assertFalse(BasicActivity.dialog.isShowing());
    }

    @Test
    @Config(qualifiers = "ru")
    public void russianDeviceReadsTheRussianStrings() {
        // The "ru" qualifier loads Russian resources, so the button label must come from the
        // localized strings.
        start(null).ShowDialog();
        assertEquals("начать", button().getText().toString());
    }

    @Test
    public void startOpensThePolicyInChromeThenQuits() {
        BasicActivity activity = start(null);
        activity.ShowDialog();
        assertQuits(button()::performClick);
        // The shadow keeps the started intent even though the click ends in an exit.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(POLICY, opened.getDataString());
        assertEquals("com.android.chrome", opened.getPackage());
    }

    @Test
    public void startOpensAnyBrowserWithoutChrome() {
        BasicActivity activity = start(null);
        // With checkActivities on, starting an intent that nothing resolves throws, so only the
        // added https browser can take the policy, and the opened intent must name no package.
        shadowOf(activity.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "Browser");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        packages.addIntentFilterForActivity(browser, filter);
        assertQuits(() -> activity.OnClick(null));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(POLICY, opened.getDataString());
        assertNull(opened.getPackage());
    }

    @Test
    public void backQuitsOtherKeysAreSwallowed() {
        start(null).ShowDialog();
        // A non-back key returns true: it is consumed without quitting.
        assertTrue(BasicActivity.dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertQuits(() -> BasicActivity.dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void leavingTheAppWithTheDialogQuits() {
        ActivityController<BasicActivity> game = Robolectric.buildActivity(BasicActivity.class).setup();
        // A pause with another app on top quits only while the dialog exists, and not while this
        // package is on top.
        topTask("com.example.other");
        game.pause().resume();
        game.get().ShowDialog();
        topTask(PACKAGE);
        game.pause().resume();
        topTask("com.example.other");
        assertQuits(game::pause);
    }

    @Test
    public void coldStartFromTheBrowserRecordsTheAcceptanceThatTheNextStartReads() {
        // An intent without the browser extras records nothing.
        assertTrue(prefs(start(new Intent().putExtra("from", "elsewhere"))).getAll().isEmpty());
        Intent browser = fromBrowser().addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(BasicActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(browser, 0).activityInfo.name);
        // A browser return on a cold start stores the policy and shows no dialog; the following
        // plain start must log "Accept=" plus the policy under the tag PrivacyPolicy.
        assertEquals(POLICY, prefs(start(browser)).getString("AcceptedPrivacyPolicy", null));
        assertNull(BasicActivity.dialog);
        start(null);
        assertTrue(ShadowLog.getLogsForTag("PrivacyPolicy").stream().anyMatch(log -> log.msg.equals("Accept=" + POLICY)));
    }

    @Test
    public void returnWhileTheGameRunsRecordsTheAcceptanceAndHides() {
        ActivityController<BasicActivity> game = Robolectric.buildActivity(BasicActivity.class).setup();
        // A browser return before the dialog is shown stores nothing; after ShowDialog it stores
        // the policy and hides the dialog.
        game.newIntent(fromBrowser());
        assertTrue(prefs(game.get()).getAll().isEmpty());
        game.get().ShowDialog();
        game.newIntent(fromBrowser());
        assertEquals(POLICY, prefs(game.get()).getString("AcceptedPrivacyPolicy", null));
        assertFalse(BasicActivity.dialog.isShowing());
    }

    static void topTask(String packageName) {
        // Makes the activity manager report a single task whose top activity belongs to
        // packageName.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, "Top");
        ActivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
        shadowOf(manager).setTasks(List.of(task));
    }
}
