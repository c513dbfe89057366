/*
 * Runs a call blocker as a started foreground service and reports each blocked call.
 * onStartCommand creates and starts a CallBlocker, saves the enabled flag to preferences, sets the
 * static running flag and posts an ongoing notification. onDestroy undoes these steps.
 * notifyBlocked adds the call to the history preferences, then reuses the same notification
 * builder to post a separate, dismissible notification and vibrates. It relies on
 * notificationManager and notificationBuilder, which only buildForegroundNotification assigns, so
 * it must run after onStartCommand.
 */
package ma.altaiir.ancani;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;

import java.util.ArrayList;
import java.util.HashSet;

import ma.altaiir.ancani.tools.CallBlocker;
import ma.altaiir.ancani.tools.ContactsLoadTask;

public class AncaniService extends Service
{

	/**
	 * Created anew in each onStartCommand and stopped in onDestroy; it is handed this service,
	 * which exposes notifyBlocked.
	 */
	private CallBlocker monitor;

	private NotificationManagerCompat notificationManager;
	/**
	 * One builder serves both notifications, so whatever notifyBlocked sets stays set on this
	 * instance until buildForegroundNotification replaces it.
	 */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * The two ids keep the ongoing notification and the blocked-call notification as separate
	 * entries; each id is also the request code of its PendingIntent.
	 */
	private int foregroundNotificationId = 2510;
	private int blockedNotificationId = 2210;

	/**
	 * Static so other classes can ask through isRunning without binding; unlike the saved
	 * preference, it resets when the process is recreated.
	 */
	private static boolean running = false;


	public static void setServiceState( Context context, boolean enabled )
	{
		SharedPreferences.Editor editor = context.getSharedPreferences( "ma.altaiir.ancani.servicestate", Context.MODE_PRIVATE ).edit();
		editor.putBoolean( "ANCANI_SERVICE_STATE", enabled );
		editor.apply();
	}


	public static boolean isRunning()
	{
		return running;
	}


	/**
	 * Returns false if setServiceState has never been called.
	 */
	public static boolean getServiceState( Context context )
	{
		return context.getSharedPreferences( "ma.altaiir.ancani.servicestate", Context.MODE_PRIVATE ).getBoolean( "ANCANI_SERVICE_STATE", false );
	}


	/**
	 * Reassigns both notification fields on every call, dropping any changes notifyBlocked made to
	 * the old builder.
	 */
	private Notification buildForegroundNotification()
	{
		notificationManager = NotificationManagerCompat.from( this );
		notificationBuilder = new NotificationCompat.Builder( this );

		notificationBuilder.setAutoCancel( false );
		notificationBuilder.setOngoing( true );
		notificationBuilder.setPriority( Notification.PRIORITY_HIGH );
		notificationBuilder.setShowWhen( false );

		notificationBuilder.setContentTitle( getResources().getString( R.string.ancani_service_notif_title ) );
		notificationBuilder.setContentText( getResources().getString( R.string.ancani_service_notif_content ) );
		notificationBuilder.setTicker( getResources().getString( R.string.ancani_service_notif_ticker ) );

		notificationBuilder.setLargeIcon( BitmapFactory.decodeResource( getResources(), R.drawable.ancani_logo ) );
		notificationBuilder.setSmallIcon( R.drawable.ic_notif );

		Intent resultIntent = new Intent( this, SplashActivity.class );
		// FLAG_UPDATE_CURRENT updates an existing PendingIntent with the same request code instead
		// of creating a second one.
		PendingIntent resultPendingIntent = PendingIntent.getActivity( this, foregroundNotificationId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT );
		notificationBuilder.setContentIntent( resultPendingIntent );

		return notificationBuilder.build();
	}


	private void recordBlockedNumber( String number, long timestamp )
	{
		SharedPreferences prefs = getSharedPreferences( "ma.altaiir.ancani.history", MODE_PRIVATE );

		// The total counter only grows, while the new counter is reset to 0 when HistoryActivity
		// opens.
		int totalBlocked = prefs.getInt( "HISTORY_TOTAL_BLOCKED", 0 );
		int newBlocked = prefs.getInt( "HISTORY_NEW_BLOCKED", 0 );

		// Copied into a new list because the set returned by getStringSet must not be modified.
		ArrayList< String > blockedEntries = new ArrayList< String >( prefs.getStringSet( "HISTORY_BLOCKED_NUMBERS", new HashSet< String >() ) );

		SharedPreferences.Editor editor = prefs.edit();

		editor.putInt( "HISTORY_TOTAL_BLOCKED", ++totalBlocked );
		editor.putInt( "HISTORY_NEW_BLOCKED", ++newBlocked );

		// Each history entry is stored as "<number>%<timestamp>"
		blockedEntries.add( ( number != null && !number.isEmpty() ? number : getString( R.string.ancani_service_notif_ticker_blocked_masked ) ) +
			"%" + timestamp );
		// Written back as a set, so an entry with the same number and timestamp as an existing one
		// is stored only once.
		editor.putStringSet( "HISTORY_BLOCKED_NUMBERS", new HashSet< String >( blockedEntries ) );

		editor.apply();
	}


	private void vibrateDevice()
	{
		Vibrator vibrator = ( Vibrator ) getSystemService( VIBRATOR_SERVICE );
		// The pattern is off 0 ms, on 100, off 100, on 100, off 100, which gives two short pulses;
		// -1 means it does not repeat.
		if ( vibrator.hasVibrator() )
			vibrator.vibrate( new long[]{0, 100, 100, 100, 100}, -1 );
	}


	/**
	 * Records the call, then turns the shared builder into a dismissible notification showing the
	 * contact name, an unknown label, or a masked label for an empty or null number.
	 */
	public void notifyBlocked( String number, long timestamp )
	{
		recordBlockedNumber( number, timestamp );

		notificationBuilder.setAutoCancel( true );
		notificationBuilder.setOngoing( false );
		notificationBuilder.setPriority( Notification.PRIORITY_DEFAULT );
		notificationBuilder.setTicker( getString( R.string.ancani_service_notif_ticker_blocked ) );
		notificationBuilder.setContentTitle( getString( R.string.ancani_service_notif_ticker_blocked ) );

		if ( number != null && !number.isEmpty() )
		{
			// The number is looked up exactly as received, so it only matches a contact if it has
			// the same format as the map's keys.
			if ( ContactsLoadTask.getContactsMap().containsKey( number ) )
			{

				String name = ContactsLoadTask.getContactsMap().get( number );
				notificationBuilder.setContentText( name );
				notificationBuilder.setSubText( number );
			}
			else
			{
				notificationBuilder.setContentText( getString( R.string.ancani_service_notif_ticker_blocked_unknown ) );
				notificationBuilder.setSubText( number );
			}
		}
		else
		{
			notificationBuilder.setContentText( getString( R.string.ancani_service_notif_ticker_blocked_masked ) );
			// The subtext is cleared explicitly because the reused builder may still hold the
			// previous caller's number.
			notificationBuilder.setSubText( "" );
		}

		notificationBuilder.setLargeIcon( BitmapFactory.decodeResource( getResources(), R.drawable.ancani_logo ) );
		notificationBuilder.setSmallIcon( R.drawable.ic_block );

		Intent viewIntent = new Intent( this, HistoryActivity.class );
		Intent parentIntent = new Intent( this, MainActivity.class );

		// The back stack puts MainActivity under HistoryActivity, so going back from the history
		// screen lands on the main screen.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create( this );

		stackBuilder.addNextIntent( parentIntent );
		stackBuilder.addNextIntent( viewIntent );

		PendingIntent viewPendingIntent = stackBuilder.getPendingIntent( blockedNotificationId, PendingIntent.FLAG_UPDATE_CURRENT );

		notificationBuilder.setContentIntent( viewPendingIntent );
		notificationManager.notify( blockedNotificationId, notificationBuilder.build() );
		vibrateDevice();
	}


	@Override
	public IBinder onBind( Intent intent )
	{
		// The service is only started, never bound.
		return null;
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
	}


	@Override
	public void onDestroy()
	{
		monitor.stop();
		setServiceState( this, false );
		stopForeground( true );
		running = false;
		super.onDestroy();
	}


	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// The blocker starts before the foreground notification is built, so it already holds a
		// reference to this service.
		monitor = new CallBlocker( this );
		monitor.start();

		buildForegroundNotification();

		setServiceState( this, true );
		running = true;
		startForeground( foregroundNotificationId, buildForegroundNotification() );
		// START_STICKY asks the system to recreate the service after it is killed; the intent may
		// then be null, and this method does not read it.
		return START_STICKY;
	}
}
