/*
 * A sticky, bindable Android service that keeps one static listening socket to the server and
 * records the device's location into Preferences. onCreate registers a connectivity receiver and
 * GPS and network location listeners, and onDestroy stops the socket and removes them.
 * Connectivity changes, the static Ping and ReconnectToServer share one pattern: create the socket
 * when it is null, otherwise reconnect and stop and replace it if reconnecting fails. Each
 * location callback takes the newest, more accurate last-known fix, writes its fields to
 * Preferences and starts a LocationUpdateTask. The socket, last-active time, start time and
 * network type are static, so the static helpers and the running instance share them.
 */
package com.branotec.android;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.branotec.android.asynctask.ListeningSocket;
import com.branotec.android.asynctask.LocationUpdateTask;
import com.branotec.android.asynctask.SyncTask;
import com.branotec.android.layout.SettingsActivity;
import com.branotec.android.layout.StatusActivity;
import com.branotec.android.network.ServerHub;
import com.branotec.android.protocol.UserStatus;
import com.branotec.android.support.Convert;

import java.util.Calendar;
import java.util.List;

public class CallManager extends Service {
	public static boolean isAppHidden = false;

	protected static final int NO_NETWORK = -1;
	/**
	 * Holds the ConnectivityManager type of the active network as set by connectionReceiver, or
	 * NO_NETWORK when that receiver found no active network.
	 */
	protected static int currentNetwork = NO_NETWORK;
	/**
	 * Set true at the end of onStartCommand and false at the end of onDestroy.
	 */
	private static boolean isStarted;
	/**
	 * Epoch milliseconds set only by UpdateLastActive; read through GetLastActive, which hides it
	 * while logged out.
	 */
	private static long lastActive;
	private static Calendar startTime;

	private static final String logTag = CallManager.class.getName();

	protected PendingIntent pendingIntent;
	/**
	 * Ten minutes: 10 × 60 × 1000 = 600,000 ms.
	 */
	public static final int PING_INTERVAL = 10 * 60 * 1000;
	/**
	 * Twenty-three hours: 23 × 60 × 60 × 1000 = 82,800,000 ms, added to the last-active time by
	 * IsSessionTimeOut.
	 */
	protected static final long SessionTimeout = 23 * 60* 60 * 1000;
	
	/**
	 * The one socket every static and instance method here works on; when a reconnect fails it is
	 * stopped and replaced rather than kept.
	 */
	private static ListeningSocket listeningSocket;
	/**
	 * Written only through SetLocationChanged and read by HasLocationChanged; nothing else in this
	 * class changes it.
	 */
	protected static boolean LocationChanged = false;
	
	/**
	 * 100-metre minimum distance change for requestLocationUpdates events
	 */
	public static final int DEFAULT_MINIMUM_DISTANCE_UPDATE_METRES = 100;

	/**
	 * The GPS and network listeners that RegisterReceivers asks for; UnRegisterReceivers removes them.
	 */
	private LocationListener gpsListener;
	private LocationListener networkListener;

	
	/**
	 * Sends a ping to the server if conditions allow
	 * @throws Exception
	 */
	public static void Ping() throws Exception {
		// The pre-activation, online and auto-register checks each return before any socket work,
		// so none of them contacts the server.
		try {
			if(Session.IsPreActivation()) {
				Session.logMessage(logTag, "PreActivation account. Ignore SendPing.");
				return;
			}
			
			boolean isReconnected;
			if (!Session.IsOnline()){
				Session.logMessage(logTag, "No connection found. Will attempt to ping anyway to see if it wakes up!-!");
				return;
			}
			
			if (!Session.IsAutoRegister()) {
				Session.logMessage(logTag, "Auto-Register disabled. Ping skipped.");
				return;
			}
			
			// A failed ping is followed by a forced reconnect; if that also fails the old socket
			// is stopped and a new one built with (false, true).
			isReconnected = true;
			if (listeningSocket != null) {
				isReconnected = listeningSocket.SendPing();
				if(!isReconnected) {
					Session.logMessage(logTag, "Ping failed. Reconnecting...");
					isReconnected = listeningSocket.Reconnect(true);
					
					if(!isReconnected) {
						Session.logMessage(logTag, "1. ListeningSocket reconnect failed. Stopping & Starting a new one.");
						listeningSocket.Stop();
						
						Session.logMessage(logTag, "Recreating listeningSocket...");
						listeningSocket = new ListeningSocket(false,true);
					}
				} else {
					// A background sync runs only after a ping that succeeded, not after a
					// reconnect or a new socket.
					SyncTask syncTask = new SyncTask();
					syncTask.Execute(SyncTask.DO_IN_BACKGROUND);
					Session.logMessage(logTag, "Ping successful.");
				}
			} else {
				Session.logMessage(logTag, "listeningSocket was null. Creating...");
				listeningSocket = new ListeningSocket(false,true);
			}
			


		} catch (Exception ex) {
			// Exceptions are logged and rethrown so the caller sees them; the Throwable branch
			// below catches Errors, logs them and returns normally.
			Session.logMessage(logTag, "Exception in pingTask", ex);
			throw ex;
		} catch (Throwable tr) {
			Session.logMessage(logTag, "Fatal Throwable in pingTask!!", tr);
		}

	}


	public static void SetLocationChanged(boolean value) {
		LocationChanged = value;
		Session.logMessage(logTag, "Location changed set to " + value);
	}


	public static boolean HasLocationChanged() {
		return LocationChanged;
	}



	/**
	 * Checks for an active network
	 * @return boolean
	 */
	public boolean IsOnline() {
		// True only when an active network exists and is both available and connected; no active
		// network gives false.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null && ni.isAvailable() && ni.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * Auto-updates the last activity time for session
	 */
	public static void UpdateLastActive() {
		lastActive = System.currentTimeMillis();
	}

	/**
	 * Gets the time of last activity
	 * @return
	 */
	public static long GetLastActive() {
		// Returning 0 while logged out makes IsSessionTimeOut compare against 0 + 82,800,000 ms
		// after the epoch, which the current time always exceeds, so a logged-out session always
		// counts as timed out.
		if(!Session.IsLoggedIn()) {
			return 0;
		}
		return lastActive;
	}

	/**
	 * Checks the in-memory timer if we've exceeded the session out time.
	 * @return
	 */
	public static boolean IsSessionTimeOut() {
		// Example: last activity at T gives st = T + 82,800,000; the result is true from that
		// exact millisecond on, since the check is >=.
		long st = GetLastActive() + SessionTimeout;
		
		long current = System.currentTimeMillis();

		Session.logMessage(logTag, "Session Timeout is: " + Convert.GetTimeFromMillis(st));
		Session.logMessage(logTag, "Current Time is: " + Convert.GetTimeFromMillis(current));
		return (current >= st);
	}

	/**
	 * Writes the EnableTracking preference: false when TrackingAllowed is off, otherwise true when
	 * at least one of the network and GPS providers is enabled.
	 */
	protected void EnableTracking() {
		/**
		 * If tracking is NOT allowed, then disable tracking regardless...
		 * Else, if tracking IS allowed,
		 * 1. If we have location services, enable tracking. If none, don't.
		 */
		if(!Preferences.getBoolean(Preference.TrackingAllowed)) {
			Preferences.setBoolean(Preference.EnableTracking, false);
		} else {
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if(lm == null) {
				Preferences.setBoolean(Preference.EnableTracking, false);
			}
			boolean net_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			
			if(!net_enabled && !gps_enabled) {
				Preferences.setBoolean(Preference.EnableTracking, false);
			} else {
				Preferences.setBoolean(Preference.EnableTracking, true);
			}
		}
	}

	
	/**
	 * Matched case-insensitively against the fix's provider name in UpdateLocation to give the
	 * codes 0 to 4 stored under GPSProvider.
	 */
	protected static final String ProviderGPS = "gps";
	protected static final String ProviderNetwork = "network";
	protected static final String ProviderPassive = "passive";
	protected static final String ProviderFused = "fused";
	protected static final String ProviderHybrid = "hybrid";
	protected static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = -1;
	
	/**
	 * A null fix is logged and ignored, so Preferences keep the previous values.
	 */
	protected void UpdateLocation(Location location) {
		if(location == null) {
			Session.logMessage(logTag, "Location was null!");
			return;
		}
		
		/**
		 * This is going to update all current variables dealing with location
		 * so we always have them when we need to.
		 */
		
		String provider = location.getProvider();
		float accuracy = location.getAccuracy();
		// Latitude, longitude and altitude are narrowed from double to float, which keeps about
		// seven significant digits.
		float latitude = (float) location.getLatitude();
		float longitude = (float) location.getLongitude();
		float bearing = location.getBearing();
		float speed = location.getSpeed();
		float altitude = (float) location.getAltitude();
		long time = location.getTime();
		// The fix time is turned into a Calendar only to build the UTC string for the debug log
		// line.
		Calendar gpsTime = Calendar.getInstance();
		gpsTime.setTimeInMillis(time);
		String utcTime = Convert.GetGMTString(gpsTime);
		
		// Stays -1 for any provider name outside the five constants; for example "Fused" matches
		// ProviderFused and gives 3.
		int providerValue = -1;
		if(provider.equalsIgnoreCase(ProviderGPS)) {
			providerValue = 0;
		} else	if(provider.equalsIgnoreCase(ProviderNetwork)) {
			providerValue = 1;
		} else if(provider.equalsIgnoreCase(ProviderPassive)) {
			providerValue = 2;
		} else if(provider.equalsIgnoreCase(ProviderFused)){
			providerValue = 3;
		} else if(provider.equalsIgnoreCase(ProviderHybrid)) {
			providerValue = 4;
		}
		
		// Only the latest fix is kept: every accepted update overwrites all seven values.
		Preferences.setInt(Preference.GPSProvider, providerValue);
		Preferences.setFloat(Preference.GPSLatitude, latitude);
		Preferences.setFloat(Preference.GPSLongitude, longitude);
		Preferences.setFloat(Preference.GPSAccuracy, accuracy);
		Preferences.setFloat(Preference.GPSBearing, bearing);
		Preferences.setFloat(Preference.GPSSpeed, speed);
		Preferences.setFloat(Preference.GPSAltitude, altitude);
		
		// If we're on the page, update...
		SettingsActivity.UpdateScreenFromThread();
		
		String debug = provider + ": " + latitude + ", " + longitude + " (" + accuracy + ") " + bearing + " @ " + speed + " [" + utcTime + "]";
		Session.logMessage(logTag, debug);
		
		// Started after the preferences are written, once for every non-null update.
		LocationUpdateTask locUpdate = new LocationUpdateTask();
		locUpdate.Execute();
	}
	
	/**
	 * True when the network or GPS provider is enabled; false when there is no LocationManager or
	 * both are off.
	 */
	protected boolean IsTrackingEnabled() {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if(lm == null) {
			return false;
		}
		boolean net_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		
		if(net_enabled || gps_enabled) {
			return true;
		}
		return false;
	}
	
	/**
	 * Replaces the incoming fix only with a last-known fix that is both strictly newer and
	 * strictly more accurate (smaller radius) than the best so far. Example: update at time 1000
	 * with accuracy 50; provider A at 1200 with 30 wins; provider B at 1500 with 40 loses, since
	 * 40 is not below 30. The update must be non-null, as its time is read at once.
	 */
	protected Location GetBestLocation(LocationManager lm, Location update) {
		Location bestLocation = update;
		long currentTime = update.getTime();
		float currentBest = update.getAccuracy();
		long tempTime;
		float accuracy;
		
		// getAllProviders lists disabled providers too, so their cached fixes can still win;
		// providers with no last-known fix are skipped below.
		List<String> providerList = lm.getAllProviders();
		
		for(String provider : providerList) {
			Location current = lm.getLastKnownLocation(provider);
			if(current == null) {
				continue;
			}
			accuracy = current.getAccuracy();
			tempTime = current.getTime();
			
			if(tempTime > currentTime && accuracy < currentBest) {
				bestLocation = current;
				currentBest = accuracy;
				currentTime = tempTime;
			}
			
		}
		return bestLocation;
	}
	
	/**
	 * Any exception is only logged, and the steps after it are skipped, so the connectivity
	 * receiver can be registered while the location listeners are not.
	 */
	protected void RegisterReceivers() {
		try {
			Session.getContext().registerReceiver(this.connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			// The preference value is used as a minimum distance in metres; zero or negative falls
			// back to 100.
			int minUpdateMetres = Preferences.getInt(Preference.TrackingUpdateInterval);
			if(minUpdateMetres <= 0) {
				minUpdateMetres = DEFAULT_MINIMUM_DISTANCE_UPDATE_METRES;
			}
			float minDistanceMetres = (float)minUpdateMetres;
			// Final so the anonymous listeners below can capture it for GetBestLocation.
			final LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

			gpsListener = new LocationListener() {
				public void onLocationChanged(Location location) {
					// called when a new location is found by the GPS location provider.
					Session.logMessage(logTag, "GPS Update Received!");
					Location bestLocation = GetBestLocation(lm, location);
					UpdateLocation(bestLocation);
					
				}

				public void onStatusChanged(String provider, int status, Bundle extras) {
					Session.logMessage(logTag, "StatusChanged for " + provider + " - Status: " + status);
				}

				public void onProviderEnabled(String provider) {
					Session.logMessage(logTag, "ProviderEnabled " + provider);
				}
				
				public void onProviderDisabled(String provider) {
					// Tracking is switched off only when both network and GPS are now disabled;
					// onProviderEnabled never switches it back on.
					if(!IsTrackingEnabled()) {
						Preferences.setBoolean(Preference.EnableTracking, false);
					}
				}
			};
			networkListener = new LocationListener() {

				
				public void onLocationChanged(Location location) {
					// called when a new location is found by the network location provider.
					Session.logMessage(logTag, "Network Update Received!");
					Location bestLocation = GetBestLocation(lm, location);
					UpdateLocation(bestLocation);
				}

				
				public void onStatusChanged(String provider, int status, Bundle extras) {
					Session.logMessage(logTag, "StatusChanged for " + provider + " - Status: " + status);
				}

				
				public void onProviderEnabled(String provider) {
					Session.logMessage(logTag, "ProviderEnabled " + provider);
				}

				
				public void onProviderDisabled(String provider) {
					if(!IsTrackingEnabled()) {
						Preferences.setBoolean(Preference.EnableTracking, false);
					}
				}
			};
			
			// A minimum time of 0 leaves the 100-metre default, or the stored distance, as the
			// only throttle on updates.
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, minDistanceMetres, gpsListener);
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, minDistanceMetres, networkListener);
		} catch (Exception ex) {
			Session.logMessage(logTag, "RegisterReceiver", ex);
		}
	}
	
	private void UnRegisterReceivers() {
		try {
			// Unregistering a receiver that is not registered throws. That exception is logged
			// here, not rethrown. The location listeners were asked for after it was registered.
			Session.getContext().unregisterReceiver(connectionReceiver);
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// If RegisterReceivers failed before the listeners were created these fields are null,
			// removeUpdates rejects a null listener, and the catch below logs it.
			lm.removeUpdates(gpsListener);
			lm.removeUpdates(networkListener);
		} catch (Exception ex) {
			Session.logMessage(logTag, "UnregisterReceiver", ex);
		}
	}

	/**
	 * Asks the socket to unregister first, then stops it and clears the field through
	 * KillListeningSocket.
	 */
	public void Unregister() {
		if(listeningSocket != null) {
			listeningSocket.Unregister();
		}
		KillListeningSocket();
	}

	/**
	 * The field is cleared only after Stop returns; if Stop throws, the old socket stays in place.
	 */
	public void KillListeningSocket() {
		try {
			Session.logMessage(logTag, "Kill Listening Socket.");
			if(listeningSocket != null) {
				listeningSocket.Stop();
				listeningSocket = null;
			}
		} catch(Exception ex) {
			Session.logMessage(logTag, "KillListeningSocket failed", ex);
		}
	}

	/**
	 * With no socket a new one is built from the given flags. Otherwise it reconnects with
	 * forceReconnect and is stopped and replaced only if that fails.
	 */
	public void ReconnectToServer(boolean initialLogin, boolean shouldRegister, boolean forceReconnect) {
		try {
			Session.logMessage(logTag, "Attempting reconnect:");
			if(listeningSocket == null) {
				Session.logMessage(logTag, "Socket was null. Starting new socket.");
				listeningSocket = new ListeningSocket(initialLogin, shouldRegister);
			} else{
				Session.logMessage(logTag, "Reconnecting...");
				boolean reconnected = listeningSocket.Reconnect(forceReconnect);
				if(!reconnected) {
					Session.logMessage(logTag, "Reconnect failed. Creating it again...");
					listeningSocket.Stop();
					listeningSocket = new ListeningSocket(initialLogin, shouldRegister);
				}
			}
		} catch (Exception ex) {
			Session.logMessage(logTag, "Start Socket Failed:", ex);
		}
	}



	/**
	 * On each connectivity change, with auto-register on: no active network stops and drops the
	 * socket, while a network records its type and creates the socket or reconnects it. Any
	 * exception marks the user NotConnected and refreshes the status screen.
	 */
	private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				Session.logMessage(logTag, "Connection Update Received...");
				if (!Session.IsAutoRegister()) {
					Session.logMessage(logTag, "Auto-Register disabled. Ignore.");
				} else {
					ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

					if (activeNetwork == null) {
						currentNetwork = NO_NETWORK;
						Session.logMessage(logTag, "No active networks found. Shut down polling socket.");
						if (listeningSocket != null) {
							listeningSocket.Stop();
							listeningSocket = null;
						} else {
							// User info is cleared here only when the socket was already null;
							// stopping a live socket leaves it.
							if (ServerHub.userInfo != null)
								ServerHub.userInfo = null;
						}
					} else {

						currentNetwork = activeNetwork.getType();

						String typeName = activeNetwork.getTypeName();

						Session.logMessage(logTag, "Connected to " + typeName);

						if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
						} else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
						}

						Session.logMessage(logTag, "Connecting...");
						Session.logMessage(logTag, "New Connection->");

						if (listeningSocket == null) {
							Session.logMessage(logTag, "Creating the socket->");
							listeningSocket = new ListeningSocket(false, true);
						} else {
							Session.logMessage(logTag, "Reconnecting->");
							// A non-forced reconnect, unlike the forced one Ping uses after a
							// failed ping.
							boolean reconnected = listeningSocket.Reconnect(false);
							if(!reconnected) {
								Session.logMessage(logTag, "2. ListeningSocket reconnect failed. Stopping & Starting a new one.");
								listeningSocket.Stop();
								listeningSocket = new ListeningSocket(false,true);
							}
						}

						Session.logMessage(logTag, "Done.");

					}
				}
			} catch (Exception ex) {
				Session.logMessage("BroadcastReceiver", "onReceive", ex);
				if(ServerHub.userInfo != null) {
					ServerHub.userInfo.SetUserStatus(UserStatus.NotConnected);
					StatusActivity.UpdateScreen();
				}
			}
		}
	};

	/**
	 * LocalBinder hands back this service object, so bound clients call its instance methods
	 * directly.
	 */
	private final IBinder binder = new LocalBinder();

	public class LocalBinder extends Binder {
		public CallManager getService() {
			return CallManager.this;
		}
	}
	
	public static boolean IsStarted() {
		return isStarted;
	}
	
	public static Calendar GetStartTime() {
		return startTime;
	}
	
	@Override
	public void onCreate() {
		try {
			// Recorded before the receivers are registered, so GetStartTime is set even if
			// registration fails.
			startTime = Calendar.getInstance();

			RegisterReceivers();

		} catch (Exception ex) {
			Session.logMessage(logTag, "Create CallService Failed.", ex);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {

			new StatusActivity();
			String ip = Preferences.getString(Preference.ServerIP);
			// Only a missing or empty server IP is replaced by ServerHub.ServerIP; a stored value
			// is kept.
			if(ip == null || ip.equalsIgnoreCase("")) {
				Preferences.setString(Preference.ServerIP, ServerHub.ServerIP);
			}

			isStarted = true;
			Session.logMessage(logTag, "CallManager started.");
		} catch (Exception ex) {
			Session.logMessage(logTag, "Service onStart Failed.", ex);
			Session.logMessage(logTag, "AlarmManager failed to start.", ex);
		}
		// START_STICKY is returned even when setup failed, so the system restarts the service
		// after killing it.
		return START_STICKY;

	}

	@Override
	public void onDestroy() {
		try {
			// The socket is stopped before the receivers and listeners are removed, and isStarted
			// is cleared last.
			if(listeningSocket != null) {
				listeningSocket.Stop();
			}
			UnRegisterReceivers();
			isStarted = false;

		} catch (Exception ex) {
			Session.logMessage(logTag, "Destroying Service Failed:", ex);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

}
