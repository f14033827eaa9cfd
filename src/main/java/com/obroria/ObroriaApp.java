/*
 * Holds the process-wide Application and a lazily built Fetch download manager, both reached
 * through static getters, and clears cached data on start when InactivityChecker reports the app
 * went unopened too long. onCreate must run before getInstance or getFetch: getInstance throws
 * while instance is unset, and getFetch takes its context from that instance.
 */
package com.obroria;

import android.annotation.SuppressLint;
import android.app.Application;

import com.obroria.util.CacheCleaner;
import com.obroria.util.InactivityChecker;
import com.obroria.util.Logger;
import com.tonyodev.fetch2.Fetch;

public class ObroriaApp extends Application
{

    /**
     * Set in onCreate and read by getInstance and getFetch.
     */
    private static       ObroriaApp instance;
    @SuppressLint("StaticFieldLeak")
    private static       Fetch      fetch;

    public static ObroriaApp getInstance()
    {
        if (instance == null)
        {
            Logger.error( ObroriaApp.class, "App instance can not be null" );
            throw new NullPointerException( "App instance is null." );
        }

        return instance;
    }

    public static Fetch getFetch()
    {
        if ( fetch == null )
        {
            // Built once, on the first call, and then reused; the concurrent limit of 2 lets at
            // most two downloads run at the same time.
            fetch = new Fetch.Builder( instance.getApplicationContext() )
                    .setDownloadConcurrentLimit( 2 )
                    .build();
        }
        return fetch;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Assigned before the inactivity check so that getInstance already works from this point
        // on.
        instance = this;

        InactivityChecker checker = new InactivityChecker( this );
        if ( checker.wasInactiveTooLong() )
        {
            Logger.info( this, "Fetch data deleted, since app was not opened for a while." );

            CacheCleaner.getInstance().clear();
        }
    }

    @Override
    public void onTerminate()
    {
        CacheCleaner.getInstance().clear();
        super.onTerminate();
    }
}
