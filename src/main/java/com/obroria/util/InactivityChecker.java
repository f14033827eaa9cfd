package com.obroria.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

/**
 * Remembers when the app was last opened and tells whether that was too long ago.
 */
public class InactivityChecker {

    static final String PREFERENCES = "inactivity";
    static final String KEY_LAST_OPENED = "last_opened";
    /**
     * Openings further apart than this count as a long inactivity.
     */
    static final long MAX_INACTIVITY = TimeUnit.DAYS.toMillis(7);

    private final SharedPreferences preferences;

    public InactivityChecker(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Records this opening. The first opening ever has nothing before it, so it is not inactive.
     */
    public boolean wasInactiveTooLong() {
        long now = System.currentTimeMillis();
        long lastOpened = preferences.getLong(KEY_LAST_OPENED, now);
        preferences.edit().putLong(KEY_LAST_OPENED, now).apply();
        return now - lastOpened > MAX_INACTIVITY;
    }

}
