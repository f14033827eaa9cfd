/*
 * Base class for the app's activities: it routes view inflation through ViewPump, fixes each
 * screen's orientation and left-to-right layout, and installs a process-wide crash handler that
 * logs the error and exits. Subclasses get helpers for the toolbar, short toasts, simple alerts
 * and analytics events. The toolbar and analytics helpers catch and log their own failures.
 */
package com.obroria.view;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.obroria.R;
import com.obroria.util.Logger;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public abstract class BaseActivity extends android.support.v7.app.AppCompatActivity
{
    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Wrapping the context here, before any view exists, lets ViewPump's interceptors see
        // every inflation that subclasses do.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            // View.setLayoutDirection exists only from API 17 (JELLY_BEAN_MR1), hence the guard.
            // LTR layout then holds even under right-to-left locales.
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }

        // The default handler is static and process-wide, so each activity's onCreate replaces it.
        // The handler from the last activity created is the one in force.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handleUncaughtException(t, e));
    }

    private void handleUncaughtException(Thread t, Throwable e)
    {
        Logger.error(this, "Unhandled exception occurred.\nThread: " + t.getName(), new Exception(e));
        e.printStackTrace();
        // Status 2 ends the whole process once the error has been logged and printed.
        System.exit(2);
    }

    protected void setDefaultToolbar()
    {
        try
        {
            Toolbar tb = findViewById(R.id.toolbar);
            // A missing toolbar view or an exception from setSupportActionBar(tb) is only logged.
            setSupportActionBar(tb);
        }
        catch (Exception e)
        {
            Logger.warn(this, "setDefaultToolbar: BaseActivity setting toolbar", e);
        }
    }

    /**
     * Returns null when the current layout has no R.id.toolbar view.
     */
    protected Toolbar getToolbar()
    {
        return findViewById(R.id.toolbar);
    }

    protected void showToast(String message)
    {
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        toast.show();
    }

    protected void showAlert(String title, String message)
    {
        // A null listener on the positive button means the button only dismisses the dialog.
        android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("OK", null).create();
        alertDialog.show();
    }

    /**
     * Sends one analytics event named log, carrying the screen and message as the screen_name and
     * event parameters.
     */
    protected void logEvent(String screen, String message)
    {
        try
        {
            FirebaseAnalytics fireBase = FirebaseAnalytics.getInstance(this);
            Bundle bundle = new Bundle();
            bundle.putString("screen_name", screen);
            bundle.putString("event", message);
            fireBase.logEvent("log", bundle);
        }
        catch (Exception e)
        {
            Logger.warn(this, "Error logging with fireBase", e);
        }
    }
}
