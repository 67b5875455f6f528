/*
 * Gates a Unity game behind a full-screen policy dialog. Show, called by a non-UI thread, posts
 * the dialog to the UI thread and blocks that caller on a shared lock until Hide notifies it. The
 * dialog's Back key quits, and OnClick opens a policy URL built from the UAL string resource and
 * the device language, then ends the process. When an intent carrying a browser application id
 * extra arrives, CheckIntent stores acceptance in shared preferences and hides the dialog. The
 * static dialog field tells onPause and onNewIntent whether the gate exists.
 */
package com.telnodor.startactivity;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerActivity;

import java.util.List;
import java.util.Locale;

public class BasicActivity extends UnityPlayerActivity {
    static String TAG="PrivacyPolicy";
    Boolean exit = false;
    /**
     * Shared by all instances; once created it stays non-null, because Hide only dismisses it.
     */
    static Dialog dialog;
    /**
     * Monitor that Show waits on and Hide notifies.
     */
    private final Object lock = new Object();
    private volatile boolean isEnabled =true;
    @Override
    protected void onCreate (final Bundle savedInstanceState) {
        Log.d(TAG,"onCreate");
        super.onCreate(savedInstanceState);
        // Same preferences file that SetAcceptPrivacyPolicy writes; the stored value is only
        // logged here.
        SharedPreferences prefs = getSharedPreferences(getPackageName()+".v2.playerprefs", MODE_PRIVATE);
        String accepted = prefs.getString("AcceptedPrivacyPolicy", "");
        Log.d(TAG,"Accept="+accepted);
        // Checking the launch intent lets a browser return that starts a fresh activity record
        // acceptance too; Hide then finds no dialog and just logs.
        CheckIntent();
    }

    /**
     * True when the top activity of the most recent task belongs to another package; an empty task
     * list gives false.
     */
    public boolean isApplicationSentToBackground(final Context context) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity=tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onPause() {
        // Quitting on background applies only once the gate dialog has been created.
        if(dialog!=null)
            if(isApplicationSentToBackground(this))
            {
                Log.d(TAG,"onPause app is sent to background=>quit");
                Quit();
            }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG,"onResume");

    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(dialog==null)
            return;
        Log.d(TAG,"onNewIntent");
        // ProcessIntent reads getIntent, so the new intent must replace the stored one first.
        setIntent(intent);
        CheckIntent();
    }

    void CheckIntent(){
        if(ProcessIntent() )
        {
            SetAcceptPrivacyPolicy();
            Hide();
        }
    }

    boolean ProcessIntent()
    {
        Intent intent = getIntent();
        if (intent==null)
            return false;
        Bundle bundle = intent.getExtras();
        // Intents without extras can never count as acceptance.
        if (bundle==null)
            return false;
        String action =  intent.getAction();
        Uri     data = intent.getData();
        Log.d(TAG,"intent.action="+action);
        if(data!=null)
            Log.d(TAG,"intent.data.path="+data.toString());
        // getString yields null for extras that are not strings, so such values log as null.
        for (String key : bundle.keySet()) {
            Log.d(TAG, "intent key=" + key +  " value=" + bundle.getString(key));
        }
        // Only the key's presence matters; its value is never checked.
        boolean isFromBrowser = bundle.containsKey("com.android.browser.application_id");
        Log.d(TAG, "isFromBrowser="+isFromBrowser);
        return isFromBrowser;
    }

    public void OnClick(View v){
        // Quit runs right after the browser is started, so the app never resumes from this click.
        OpenLinkFast(ReadUAL());
        Quit();
    }

    void OpenLink(String url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
        Log.d(TAG,"OpenLink url="+url);
    }

    void OpenLinkFast(String url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // Chrome is tried first; if it is not installed the catch clears the package so any
        // handler may open the URL, and a second failure propagates.
        intent.setPackage("com.android.chrome");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            intent.setPackage(null);
            startActivity(intent);
        }
        Log.d(TAG,"OpenLinkFast url="+url);
    }

    String ReadUAL()
    {
        Resources resources = getResources();
        // Looked up by name at runtime; a missing resource gives id 0 and getString then throws.
        final int resourceId = resources.getIdentifier("UAL", "string",
                getPackageName());
        String url = getString(resourceId);
        String lang = Locale.getDefault().getLanguage().toLowerCase();
        // Example: "abc//" with language "en" gives "abc/policy?language=en".
        return trimEnd(url) + "/policy?language=" + lang;
    }

    public String trimEnd(String s) {
        int i = s.length();
        while (i > 0 && s.charAt(i-1) == '/') i--;
        return s.substring(0, i);
    }

    public void Show()
    {
        // Must not run on the UI thread: there runOnUiThread calls ShowDialog at once, and the
        // wait below would block the thread Hide needs.
        runOnUiThread(new Runnable()
        {
            public void run(){
                ShowDialog();
            }
        });
        Log.d(TAG,"Show");
        synchronized (lock) {
            try {
                Log.d(TAG,"work stopped. Waiting for dialog click.");
                // Waits without a condition, so an interrupt also lets the caller continue.
                lock.wait();
            } catch (InterruptedException e) {
                Log.d(TAG,"work exception "+e.getMessage());
            }
        }
    }
    void ShowDialog(){
        // Built lazily once and reused by later calls.
        if(dialog==null)
        {
            CreateDialog();
        }
        dialog.show();
        mUnityPlayer.windowFocusChanged(true);
        Log.d(TAG,"ShowDialog");

    }

    void CreateDialog()
    {
        //Create our view
        View view = LayoutInflater.from(this).inflate(
                R.layout.activity_basic,
                mUnityPlayer, false);

        view.requestFocus();
        Log.d(TAG, "Creating view with id=" + view.getId());

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        dialog = new Dialog(this, R.style.Theme_AppCompat_Light_NoActionBar);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestFeature must precede setContentView, or the window throws.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view, lp);

        String lang=Locale.getDefault().getLanguage().toLowerCase();
        // Russian and Ukrainian language codes get localized label and button texts.
        if(lang.equals("ru")||lang.equals("uk"))
        {
            TextView textViewSpec = dialog.findViewById(R.id.textView3);
            textViewSpec.setText("Для продолжения нажмите кнопку \"Начать\"");
            Button button = dialog.findViewById(R.id.button);
            button.setText("начать");

        }
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return OnButtonBack();
                }
                // All other keys are consumed so they never reach the dialog.
                return true;
            }
        });

        Log.d(TAG,"CreateDialog");
    }

    public void Quit()
    {
        // Kills the own process; System.exit runs only if the kill has not yet taken effect.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }


    public boolean OnButtonBack(){
        Log.d(TAG,"Dialog.OnButtonBack");
        Quit();
        return true;
    }

    public void Hide()
    {
        if(dialog==null){
            Log.d(TAG,"Hide dialog is null");
            return;
        }
        dialog.dismiss();
        // Wakes the thread blocked in Show.
        synchronized (lock) { lock.notifyAll(); }
        Log.d(TAG,"Hide dialog");
    }

    public void SetAcceptPrivacyPolicy(){
        SharedPreferences prefs = getSharedPreferences(getPackageName()+".v2.playerprefs", MODE_PRIVATE);
        SharedPreferences.Editor editor=prefs.edit();
        // Stores the full policy URL rather than a flag, so the value also records the language;
        // commit writes synchronously.
        editor.putString("AcceptedPrivacyPolicy",ReadUAL());
        editor.commit();
        Log.d(TAG,"SetAcceptPrivacyPolicy");
    }

}
