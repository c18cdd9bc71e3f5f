package com.google.android.gms.auth.api.signin;

/* Stand-in for a Google account: none is ever signed in here. */
public class GoogleSignInAccount
{
}
