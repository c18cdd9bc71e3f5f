package com.google.android.gms.common;

import android.content.Context;

/* Stand-in for Google Play services' availability check: answers available unless a test sets another result. */
public class GoogleApiAvailability
{
    private static final GoogleApiAvailability s_instance = new GoogleApiAvailability();
    private static int s_result = ConnectionResult.SUCCESS;

    public static GoogleApiAvailability getInstance()
    {
        return s_instance;
    }

    /* For tests only. */
    public static void setResultForTest( int result )
    {
        s_result = result;
    }

    public int isGooglePlayServicesAvailable( Context context )
    {
        return s_result;
    }
}
