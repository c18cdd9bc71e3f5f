/*
 * Relays an opened link. processIntentUri copies what it needs from the URI into the launch intent
 * of the package getBundleScheme names; that intent is then started before this activity finishes.
 */
package com.selnedor.game;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public abstract class IntentUriHandlerBase extends Activity
{
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		Intent app_intent = getPackageManager().getLaunchIntentForPackage( getBundleScheme() );
		processIntentUri( getIntent().getData(), app_intent );
		startActivity( app_intent );
		finish();
	}

	protected abstract void processIntentUri( Uri webUri, Intent appIntent );

	protected abstract String getBundleScheme();
}
