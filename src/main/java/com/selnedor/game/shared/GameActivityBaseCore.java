/*
 * Keeps a static, process-wide flag of whether an activity of this class is resumed;
 * GameMessagingService falls back on it.
 */
package com.selnedor.game.shared;

import android.app.Activity;

public class GameActivityBaseCore extends Activity
{
    // True from onResume to onPause.
    public static boolean appInFront = false;

    @Override
    protected void onResume()
    {
        super.onResume();
        appInFront = true;
    }

    @Override
    protected void onPause()
    {
        appInFront = false;
        super.onPause();
    }
}
