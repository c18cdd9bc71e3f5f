/*
 * Handles each push message by copying its data pairs into extras. When the game is in front they
 * go out as a local broadcast; otherwise they ride on a notification whose tap launches the app
 * with action shs_action_handle_fcm.
 */
package com.selnedor.game;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.selnedor.game.shared.GameActivityBaseCore;

import java.util.Map;

public class GameMessagingService extends FirebaseMessagingService
{
    @Override
    public void onMessageReceived( RemoteMessage message )
    {
        Intent intent = new Intent( "fcm_notification_intent_filter" );
        for(Map.Entry<String, String> entry : message.getData().entrySet())
        {
            intent.putExtra( entry.getKey(), entry.getValue() );
        }

        // A stored preference wins; GameActivityBaseCore.appInFront is only the fallback when none
        // is saved.
        if( PreferenceManager.getDefaultSharedPreferences( this ).getBoolean( "gec_app_in_front", GameActivityBaseCore.appInFront ) )
        {
            LocalBroadcastManager.getInstance( this ).sendBroadcast( intent );
            return;
        }

        Intent launch_intent = getPackageManager().getLaunchIntentForPackage( getPackageName() ).setAction( "shs_action_handle_fcm" ).putExtras( intent );
        // FLAG_UPDATE_CURRENT swaps the extras of an earlier pending intent for these ones. The
        // fixed id 0 below makes each notification replace the previous one, so only the latest
        // message stays tappable.
        PendingIntent pending_intent = PendingIntent.getActivity( this, 0, launch_intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );

        Notification notification = new Notification.Builder( this, GameActivity.NOTIFICATION_CHANNEL_ID )
            .setSmallIcon( android.R.drawable.stat_notify_chat )
            .setContentTitle( getApplicationInfo().loadLabel( getPackageManager() ) )
            .setContentIntent( pending_intent )
            .setAutoCancel( true )
            .build();
        getSystemService( NotificationManager.class ).notify( 0, notification );
    }
}
