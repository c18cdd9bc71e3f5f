package com.selnedor.railmaze2;

import android.content.Intent;
import android.net.Uri;

import com.selnedor.game.IntentUriHandlerBase;

public class IntentUriHandler extends IntentUriHandlerBase
{

	@Override
	protected void processIntentUri(Uri webUri, Intent appIntent)
	{
		if (webUri != null && appIntent != null)
		{
			String scheme = webUri.getScheme();
			String host = webUri.getHost();
			
			// Scheme and host must match exactly, case included, or the intent is left untouched.
			if (scheme != null && host != null &&
				scheme.compareTo("railmaze2") == 0 && 
				host.compareTo("play_level") == 0)
			{
				appIntent.putExtra("level_uuid", webUri.getLastPathSegment());
			}
		}
	}
	
	@Override
	protected String getBundleScheme()
	{
		return "com.selnedor.railmaze2";
	}
}
