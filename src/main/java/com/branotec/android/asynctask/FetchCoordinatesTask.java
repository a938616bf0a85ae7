/*
 * Obtains a device position accurate to under RequiredAccuracy within Timeout_Nanos of
 * onPreExecute. onPreExecute records the start time, checks which providers are enabled, registers
 * a listener on each enabled one and may show a progress dialog whose back key cancels the task.
 * doInBackground then polls the last known network and GPS locations once a second, while the
 * listeners may also write accurate fixes; both store into the public latitude and longitude
 * fields. Cancel, run on completion or cancellation, sets quit, dismisses the dialog and
 * unregisters the listeners.
 */
package com.branotec.android.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.KeyEvent;

import com.branotec.android.Session;
import com.branotec.android.layout.MainActivity;

public class FetchCoordinatesTask extends AbstractWeakReferenceAsyncTask<String, Integer, Integer> {
	protected static final float RequiredAccuracy = 100f;	// 100 meters is the required accuracy.
	/**
	 * 60 s × 1,000,000,000 ns/s = 60,000,000,000, compared against System.nanoTime values.
	 */
	protected static final long Timeout_Nanos = 60000000000L; // 60 seconds in nanoseconds.
	
	private final static String logTag = FetchCoordinatesTask.class.getName();
	
	protected boolean showProgress;
	protected long startTime = 0;
	/**
	 * Set by Cancel and by the back key on the UI thread, and read by the polling loop on the
	 * background thread.
	 */
	protected boolean quit = false;
	protected ProgressDialog progDialog = null;
	
	public double latitude = 0;
	public double longitude = 0;
	protected int zoom = 1;
	protected String label = "My Location";
	
	public SendLocationListener gpsSendLocationListener;
    public SendLocationListener networkSendLocationListener;
    
	public LocationManager locationManager;
	
	protected boolean gpsEnabled = false;
	protected boolean networkEnabled = false;
	
	protected static final int NOT_AVAILABLE = -1;
	protected static final int TIMED_OUT = -2;
	protected static final int ALREADY_RUNNING = -3;
	protected static final int FAILED = 0;
	protected static final int SUCCESS = 1;
	
	public FetchCoordinatesTask(Activity activity, boolean showProgress) {
		super(activity);
		
		this.showProgress = showProgress;
	}

	@Override
	protected void onPreExecute() {
		// If the activity is gone nothing is set up; both enabled flags stay false, so
		// doInBackground returns NOT_AVAILABLE.
		Context context = weakActivity.get();
		
		if(context != null) {
			startTime = System.nanoTime();
			
	        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	        
	        // Each provider is checked in its own try, so a failure on one leaves only that flag
	        // false.
	        try {
	        	gpsEnabled = locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
	        } catch(Exception e) {
	        	Session.logMessage(logTag, "GPS is disabled.", e);
	        }
	        
	        try {
	        	networkEnabled = locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
	        } catch(Exception e) {
	        	Session.logMessage(logTag, "Network is disabled.", e);
	        }
	        
	        if(gpsEnabled) {
		        gpsSendLocationListener = new SendLocationListener();
		        // Minimum time and distance of 0 ask for updates as often as the provider sends
		        // them; the listener keeps only accurate ones.
		        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsSendLocationListener);
	        }
	        
            if(networkEnabled) {
            	networkSendLocationListener = new SendLocationListener();
		        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkSendLocationListener);
            }
            
            if(showProgress)
            {
            	progDialog = new ProgressDialog(context);
            	
                progDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {        
                    @Override        
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    	boolean handled = false;
                        // Back sets quit and cancels with interrupt, so the polling loop stops,
                        // and onCancelled rather than onPostExecute runs Cancel.
                        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
                        	quit = true;
                        	cancel(true);
                        	
                        	handled = true;
                        }
                        
                        return handled;
                    }
                });
                
                progDialog.setMessage(Session.AppStrings.Text_Get_Location);
                progDialog.setIndeterminate(true);
                // With the dialog not cancelable, the key listener above is the way the user can
                // end the wait.
                progDialog.setCancelable(false);
                progDialog.show();
            }
		}
	}
	
	@Override
	protected Integer doInBackground(String... params) {
		// Only GPS being enabled decides this; with just the network provider on, the result is
		// NOT_AVAILABLE although a network listener was registered.
		if(gpsEnabled) {
			while (!quit) {
				try {
					boolean result = GetLastKnownLocation();
					
					if(result) {
						break;
					}
					
					long current = System.nanoTime();
					
					long limit = startTime + Timeout_Nanos;
					
					// Example: with startTime 5,000,000,000 the limit is 65,000,000,000, so after
					// about sixty one-second sleeps without an accepted fix the task returns
					// TIMED_OUT.
					if(current > limit) {
						return TIMED_OUT;
					}
					
					Thread.sleep(1000);
					
				} catch (InterruptedException e) {
					Session.logMessage(logTag, "Error in Thread.sleep", e);
					
					return FAILED;
				}
			}
			
			// Reached on an accepted fix or when quit was set; in the quit case latitude and
			// longitude keep whatever a listener wrote, or 0.
			return SUCCESS;
		}
		else {
			return NOT_AVAILABLE;
		}
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		// Cancel runs first for every result, so the listeners are removed and the dialog closed
		// before any message is shown.
		Cancel();
		
		if(result == ALREADY_RUNNING)
		{
		}
		else if(result == NOT_AVAILABLE) {
			MainActivity.ShowMessageWithOk(GetActivity(), Session.AppStrings.Text_Turn_On_GPS);
		}
		else if(result == SUCCESS) {
		}					
		else if(result == TIMED_OUT)
		{
			MainActivity.ShowMessageWithOk(GetActivity(), "Operation Timed Out!");
		}
		else if(result == FAILED)
		{
			MainActivity.ShowMessageWithOk(GetActivity(), Session.AppStrings.Text_GPS_Unavailable);
		}
	}
	
	/**
	 * Picks the newer of the two last-known fixes by getTime, or whichever one exists, and stores
	 * it only when it reports accuracy under RequiredAccuracy. Returns false when neither exists,
	 * when either coordinate is exactly 0, or when accuracy is missing or too coarse, so the
	 * caller polls again. For example accuracy 45.0 passes while 100.0 fails, since the comparison
	 * is strict.
	 */
	protected boolean GetLastKnownLocation()
	{
		boolean success = false;
		
		Location nloc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        Location gloc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        
        Location loc = null;
        
        if(nloc != null && gloc != null) {
        	if(nloc.getTime() > gloc.getTime()) {
        		loc = nloc;
        		
        		Session.logMessage(logTag, "Network used based on time.");
        	}
        	else {
        		loc = gloc;
        		
        		Session.logMessage(logTag, "GPS used based on time.");
        	}
        }
        else if(nloc == null && gloc == null) {
        	Session.logMessage(logTag, "No info available.");
        	//Should come back around later.
        	
        	return success;
        }
        else if(nloc == null) {
        	Session.logMessage(logTag, "GPS used as no network available.");
        	loc = gloc;
        }
        else if(gloc == null) {
        	Session.logMessage(logTag, "Network used as no GPS available.");
        	loc = nloc;
        }
        
        // A fix with either coordinate exactly 0 is treated as not yet valid, so polling
        // continues.
        if(loc.getLatitude() == 0 || loc.getLongitude() == 0) {
        	// Failed to get latitude or longitude info.
        	//Should come back around later.
        	return success; 
        }
        
        Session.logMessage(logTag, "Accuracy was " + loc.getAccuracy());
        
        if(loc.hasAccuracy() && loc.getAccuracy() < RequiredAccuracy) {
        	latitude = loc.getLatitude();
			longitude = loc.getLongitude();
			success = true;
        }
        
        return success;
	}

	@Override
	protected void onCancelled() {
		Session.logMessage(logTag, "Cancelled by user.");
		Cancel();
	}
	
	protected void Cancel()
	{
		// Set first so the polling loop stops on its next pass.
		quit = true;
		
		if(progDialog != null)
		{
			progDialog.dismiss();
		}
		
		// A listener is null when its provider was disabled at start, so only the registered ones
		// are removed.
		if(gpsSendLocationListener != null) {
			locationManager.removeUpdates(gpsSendLocationListener);
		}
		
		if(networkSendLocationListener != null) {
			locationManager.removeUpdates(networkSendLocationListener);
		}
	}
	
	/**
	 * Writes a fix into latitude and longitude only when it passes the same accuracy check, so a
	 * late update cannot replace an accepted fix with a worse one.
	 */
	public class SendLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location location) {
					
				try {
					// A fix stored here does not end the polling loop, which stops only on its own
					// accepted fix, on quit or on the timeout.
					if(location.hasAccuracy() && location.getAccuracy() < RequiredAccuracy) {
						latitude = location.getLatitude();
						longitude = location.getLongitude();
					}
				}
				catch(Exception e) {
					Session.logMessage(logTag, "onLocationChanged error", e);
				}
		}
		
		@Override
		public void onProviderDisabled(String provider) {
			Session.logMessage("OnProviderDisabled", "OnProviderDisabled");
		}
		
		@Override
		public void onProviderEnabled(String provider) {
			Session.logMessage("onProviderEnabled", "onProviderEnabled");
		}
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Session.logMessage("onStatusChanged", "onStatusChanged");
		}
	}
}
