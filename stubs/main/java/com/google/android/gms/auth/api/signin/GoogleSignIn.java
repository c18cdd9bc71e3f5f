package com.google.android.gms.auth.api.signin;

import android.content.Context;

/* Stand-in for Google sign-in: no account is signed in. */
public class GoogleSignIn
{
    public static GoogleSignInAccount getLastSignedInAccount( Context context )
    {
        return null;
    }
}
