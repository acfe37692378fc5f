/*
 * Runs a once-a-second countdown over six timers kept in the "TimeToNotify" preferences, and posts
 * a notification for the game package as each one runs out. The first tick of a run loads all six
 * into fields. Every tick then decrements them, writes them back and checks each against its
 * firing window. The handler keeps rescheduling the runnable until every timer is past its window,
 * or until the static StopService flag, read on the next tick, zeroes the stored timers and ends
 * the service.
 */
package com.melviren.fuelPushManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class MyService extends Service {

	/**
	 * True once the current run has loaded its counters from preferences; onCreate and a stop
	 * request set it back to false so the next tick reloads them.
	 */
	public static boolean isServiceActive = false;
	/**
	 * Checked at the start of each tick; when true, that tick zeroes all six stored timers and
	 * stops the service instead of counting.
	 */
	public static boolean StopService = false ;
	/**
	 * The energy count is stored under "TimeInMilis" and drops by 1000 per tick; the other five
	 * counters drop by 1 per tick.
	 */
	int energyPushTimeLeft ;
	int reminderTimeLeft ;
	int healthTimeLeft ;
	int dailyTimeLeft ;
	int weaklyTimeLeft ;
	int monthlyTimeLeft ;


	public static String EnergyText;

	public static String ReminderText;

    /**
     * Package name of the game
     * this is currently fixed
     */
 	public final String PackageName =  "com.gs.russianseabattle3d" ;

	/*
	 * Handler that drives the one-second countdown ticks
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Any exception during a tick stops the service, and since that tick never rescheduled itself
	 * the countdown ends.
	 */
	Runnable mUpdateTime = new Runnable() {
		public void run() {
			try
			{
				updateTime();
			}
			catch (Exception e) {
				stopSelf();
			}			
		}
	};
	/**
	 * Resetting both flags makes the first tick reload the counters from preferences, so a
	 * recreated service resumes from the last values written.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		isServiceActive = false ;
		StopService = false ;
		stopTimer();

		Log.e("",	" Service Start");
		mHandler.postDelayed(mUpdateTime, 1000);
	}

	/**
	 * START_STICKY asks the system to recreate the service if its process is killed; the intent is
	 * not read.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY ;
	}

	public IBinder onBind(Intent intent) {
		return null;
	}

	void updateTime() {

		Log.e("",	" timer started ");

		// Stop request: the stored timers are set to 0 and the run flag cleared before the service
		// stops, so the old counts are not resumed later.
		if (StopService == true) {
			mHandler.removeCallbacks(mUpdateTime);
			Log.e("",	" pause service called");

			SharedPreferences settings = getApplicationContext().getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor;

			prefEditor = settings.edit();
			prefEditor.putInt("TimeInMilis", 0);           
			prefEditor.commit();

			prefEditor = settings.edit();
			prefEditor.putInt("ReminderCallDuration", 0);           
			prefEditor.commit();

			prefEditor = settings.edit();
			prefEditor.putInt("healthTimer", 0);           
			prefEditor.commit();

			prefEditor = settings.edit();
			prefEditor.putInt("dailyLeaderBoardTimer", 0);           
			prefEditor.commit();

			prefEditor = settings.edit();
			prefEditor.putInt("weaklyLeaderBoardTimer", 0);           
			prefEditor.commit();

			prefEditor = settings.edit();
			prefEditor.putInt("MonthlyLeaderBoardTimer", 0);           
			prefEditor.commit();

			isServiceActive = false;

			stopSelf();
		}
		else
		{
			// Only the first tick of a run reads preferences; later ticks keep counting from the
			// fields.
			if(!isServiceActive)
			{
				isServiceActive = true;

				SharedPreferences settings = getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
				int energyPushTime = settings.getInt("TimeInMilis", 0);
				Log.e("",	" energyPushTime = " + energyPushTime);

				int timeReminder = settings.getInt("ReminderCallDuration", 0);			
				Log.e("",	" timeReminder = " + timeReminder);

				energyPushTimeLeft = energyPushTime ;
				reminderTimeLeft = timeReminder ;

				healthTimeLeft = settings.getInt("healthTimer", 0);
				dailyTimeLeft = settings.getInt("dailyLeaderBoardTimer", 0);
				weaklyTimeLeft = settings.getInt("weaklyLeaderBoardTimer", 0);	
				monthlyTimeLeft = settings.getInt("MonthlyLeaderBoardTimer", 0);

			}


			energyPushTimeLeft = energyPushTimeLeft - 1000 ;
			Log.e("",	"" + energyPushTimeLeft);


			SharedPreferences settings;
			SharedPreferences.Editor prefEditor;

			settings = getApplicationContext().getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);


			// Each new value is committed on every tick, so a restarted service picks up where
			// this one stopped.
			prefEditor = settings.edit();
			prefEditor.putInt("TimeInMilis", energyPushTimeLeft);           
			prefEditor.commit();

			reminderTimeLeft = reminderTimeLeft - 1;

			Log.e("",	"" + reminderTimeLeft);

			prefEditor.putInt("ReminderCallDuration", reminderTimeLeft);           
			prefEditor.commit();


			healthTimeLeft = healthTimeLeft - 1;
			Log.e("",	"" + healthTimeLeft);

			prefEditor.putInt("healthTimer", healthTimeLeft);           
			prefEditor.commit();

			dailyTimeLeft = dailyTimeLeft - 1;
			Log.e("",	"" + dailyTimeLeft);

			prefEditor.putInt("dailyLeaderBoardTimer", dailyTimeLeft);           
			prefEditor.commit();

			weaklyTimeLeft = weaklyTimeLeft - 1;
			Log.e("",	"" + weaklyTimeLeft);

			prefEditor.putInt("weaklyLeaderBoardTimer", weaklyTimeLeft);           
			prefEditor.commit();

			monthlyTimeLeft = monthlyTimeLeft - 1;
			Log.e("",	"" + monthlyTimeLeft);

			prefEditor.putInt("MonthlyLeaderBoardTimer", monthlyTimeLeft);           
			prefEditor.commit();

			// Each window holds exactly one value a counter passes through, so each alarm fires at
			// most once per run. Example: energy 2500 becomes 1500, then 500, then -500 on the
			// third tick, which lies in [-1000, 0) and fires; the next value, -1500, does not. A
			// counter already negative when loaded never fires.
			if( energyPushTimeLeft < 0 && energyPushTimeLeft >=  -1000 )
			{		
				showPush("Energy is Full", "Your Energy is now Full!!\nCome back and Destroy the enemy ships.", 1);
			}
			if( reminderTimeLeft < 0   && reminderTimeLeft >= -1)
			{	
				showPush("Come Back!",        "Comrade! We need you.\nEnemies are taking over.", 2);
			} 
			if( healthTimeLeft < 0 && healthTimeLeft >= -1 )
			{	
				showPush("Your health is full", "Come Back! Enemies are taking over.", 3);
			} 
			if( dailyTimeLeft < 0 && dailyTimeLeft >= -1 )
			{	
				showPush("Daily competition has ended", "Click to Claim Your Reward.",   4);
			} 
			if( weaklyTimeLeft < 0 && weaklyTimeLeft >= -1 )
			{	
				showPush("Weekly competition has ended",  "Click to Claim Your Rewards", 5);
			} 
			if( monthlyTimeLeft < 0 && monthlyTimeLeft >= -1 )
			{	
				showPush("Monthly competition has ended", "Click to Claim Your Rewards",	6);
			}
			// The service stops only when every counter is past its window; while any counter is
			// still at or above it, the next tick is posted one second later.
			if( monthlyTimeLeft < -1 && weaklyTimeLeft < -1 && dailyTimeLeft < -1 && healthTimeLeft < -1 && reminderTimeLeft < -1 && energyPushTimeLeft < -1000)
			{	
				Log.e("",	" Stopping Service ");
				stopSelf();
			} 
			else
			{
				mHandler.postDelayed(mUpdateTime, 1000);
			}
		}
	}

	/**
	 * Builds a notification with the game's icon, default sound and vibration, which clears itself
	 * when tapped.
	 */
	void showPush(CharSequence title, CharSequence disc, int id)
	{
		Log.e("showPush",	title.toString());
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification;
			int icon;
			try {
				// Uses the installed game's icon; if the game is not installed, falls back to a
				// drawable named "app_icon" looked up under the game's package name in this app's
				// resources.
				icon = this.getPackageManager().getApplicationInfo(PackageName, 0).icon;
			} catch (PackageManager.NameNotFoundException e1) {
				icon = getResources().getIdentifier("app_icon", "drawable", PackageName);
				e1.printStackTrace();
			}

			notification = new Notification(icon, title,  System.currentTimeMillis());
			Intent intent = getPackageManager().getLaunchIntentForPackage(PackageName);

			// The id is both the request code and the notification id, so each of the six alarms
			// has its own intent and replaces only its own earlier notification. If the game is not
			// installed there is no launch intent, and the notification opens nothing.
			PendingIntent pendingIntent 
			= intent == null ? null : PendingIntent.getActivity(this, id, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
			notification.setLatestEventInfo(this, title, disc, pendingIntent);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			if(mNotificationManager != null) {
				mNotificationManager.notify(id, notification);
			}
	}

	/**
	 * Removes any pending tick from the handler and ignores any exception, so no tick runs until
	 * one is posted again.
	 */
	public void stopTimer() {
		try 
		{
			mHandler.removeCallbacks(mUpdateTime);
		}
		catch (Exception e) {
		}
	}	
}
