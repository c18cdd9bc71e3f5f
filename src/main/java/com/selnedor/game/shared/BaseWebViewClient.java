/*
 * WebView client that keeps the activity it serves for subclasses to reach.
 */
package com.selnedor.game.shared;

import android.app.Activity;
import android.webkit.WebViewClient;

public class BaseWebViewClient extends WebViewClient
{
    protected final Activity m_activity;

    public BaseWebViewClient( Activity activity )
    {
        m_activity = activity;
    }
}
