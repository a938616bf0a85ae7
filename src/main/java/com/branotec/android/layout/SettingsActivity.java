/*
 * Presents the app's settings screen and keeps it in step with the Preferences store. Toggles for
 * most boolean options write through to Preferences as soon as they change, while the text fields,
 * GPS coordinates, country and area codes and the tracking flag are read in LoadSettings on every
 * resume and written back by SaveSettings on pause. While Session reports a call in progress, the
 * toggle listener and SaveSettings write nothing. The GPS and several other fields are static so
 * that static helpers can refresh them from outside the activity. Two background tasks either
 * fetch the device coordinates into the GPS fields or send the contacts' phone numbers to the
 * server.
 */
package com.branotec.android.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.R;
import com.branotec.android.Session;
import com.branotec.android.asynctask.FetchCoordinatesTask;
import com.branotec.android.network.ServerHub;
import com.branotec.android.support.Convert;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public class SettingsActivity extends Activity
{
	private static final String logTag = SettingsActivity.class.getName();
	/**
	 * Resource strings copied into static fields in onCreate; they stay null until an instance of
	 * this activity has been created.
	 */
	public static String Error_Server_Error;
	public static String Error_Network_Error;
	public static String Error_Wrong_PIN;
	public static String Error_Invalid_Token;
	public static String Error_Token_Expired;
	
	//settings
	private Boolean initialRegisterForVoicemailValue;
	/**
	 * Plain string constant kept public for other classes to use as a key or flag name.
	 */
	public static final String CheckSettings = "CheckSettings";
	public static final int DefaultEchoTailLength = 800;
	public static final int DefaultEchoDelayBufferSize = 24;
	
	/**
	 * Label texts for the country code caption, loaded in onCreate and swapped by
	 * SetCountryCodeLayout.
	 */
	private static String Text_Country_Code;
	private static String Text_Country_Area_Code;
	
	
	//controls
	protected static EditText	editTextEchoTailLength;
	/**
	 * These views are static so the static UpdateGPSCoords can reach them; they hold the views of
	 * the most recently created instance.
	 */
	protected static EditText	editTextEchoDelayBufferSize;
	
	protected static EditText	editTextWebToken;
	
	protected static TextView	editTextServerIP;
	protected static EditText	editTextGPSLatitude;
	protected static EditText	editTextGPSLongitude;
	protected static EditText	editTextCountryCode;
	protected static EditText	editTextAreaCode;
	protected static TextView	textViewCountryCode;
	protected ToggleButton toggleButtonRegistrationSound;
	protected ToggleButton toggleButtonAutoRegister;
	protected ToggleButton toggleButtonRegisterForVoicemail;
	protected ToggleButton toggleButtonAutoDownloadVoicemails;
	protected ToggleButton toggleButtonAutoUploadVoicemails;
	protected ToggleButton toggleButtonAutoSync;
	
	protected ToggleButton toggleButtonEnableTracking;
	
	protected ToggleButton toggleButtonEchoCancel;
	protected ToggleButton toggleButtonForceUnmuteMic;
	protected ToggleButton toggleButtonHideKeyboardOnSendMessage;
	protected ToggleButton toggleButtonUseNewMessagingType;
	protected LinearLayout linearLayoutDummyFocus;
	protected RelativeLayout relativeLayoutEnableTracking;
	protected Button buttonFindUsers;
	
	/**
	 * Request code passed to startActivityForResult and matched in onActivityResult to spot the
	 * return from the location settings screen.
	 */
	protected static final int LOCATION_SETTINGS_REQUEST = 12301;
	
	private Button buttonSettings;
	private Button buttonReset;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);

			setContentView(R.layout.settings);
			
			
			buttonSettings = (Button)findViewById(R.id.buttonSettings);
			// Closing the screen goes through onPause, which is where the edited fields get saved.
			buttonSettings.setOnClickListener(new View.OnClickListener() {
		      public void onClick(View v) {    	  
		    	  SettingsActivity.this.finish();
		      }
		    });
			
			buttonReset = (Button)findViewById(R.id.buttonReset);
			// Reset only refills the two echo fields with their defaults; nothing is stored until
			// SaveSettings runs on pause.
			buttonReset.setOnClickListener(new View.OnClickListener() {
		      public void onClick(View v) {
		    	  editTextEchoTailLength.setText(String.valueOf(DefaultEchoTailLength));
		    	  editTextEchoDelayBufferSize.setText(String.valueOf(DefaultEchoDelayBufferSize));  	  
		      }
		    });
			
			Error_Server_Error = getString(R.string.Error_Server_Error);
			Error_Network_Error = getString(R.string.Error_Network_Error);
			Error_Wrong_PIN = getString(R.string.Error_Wrong_PIN);
			Error_Invalid_Token = getString(R.string.Error_Invalid_Token);
			Error_Token_Expired = getString(R.string.Error_Token_Expired);
			
			Text_Country_Code = getString(R.string.Text_Country_Code);
			Text_Country_Area_Code = getString(R.string.Text_Country_Area_Code);
			
			toggleButtonAutoRegister = (ToggleButton)findViewById(R.id.toggleButtonAutoRegister);
			toggleButtonRegistrationSound = (ToggleButton)findViewById(R.id.toggleButtonRegistrationSound);
			toggleButtonRegisterForVoicemail = (ToggleButton)findViewById(R.id.toggleButtonRegisterForVoicemail);			
			toggleButtonAutoDownloadVoicemails = (ToggleButton)findViewById(R.id.toggleButtonAutoDownloadVoicemails);
			toggleButtonAutoUploadVoicemails = (ToggleButton)findViewById(R.id.toggleButtonAutoUploadVoicemails);
			toggleButtonAutoSync = (ToggleButton)findViewById(R.id.toggleButtonAutoSync);
			toggleButtonEchoCancel = (ToggleButton)findViewById(R.id.toggleButtonEchoCancel);
			toggleButtonForceUnmuteMic = (ToggleButton)findViewById(R.id.toggleButtonForceUnmuteMic);
			
			toggleButtonHideKeyboardOnSendMessage = (ToggleButton)findViewById(R.id.toggleButtonHideKeyboardOnSendMessage);
			toggleButtonUseNewMessagingType = (ToggleButton)findViewById(R.id.toggleButtonUseNewMessagingType);
			
			toggleButtonEnableTracking = (ToggleButton)findViewById(R.id.toggleButtonEnableTracking);

			buttonFindUsers = (Button)findViewById(R.id.buttonFindUsers);
			
			textViewCountryCode = (TextView)findViewById(R.id.textViewCountryCode);			
			
			editTextServerIP = (TextView)findViewById(R.id.editTextServerIp);
			editTextEchoTailLength = (EditText)findViewById(R.id.editTextEchoTailLength);
			editTextEchoDelayBufferSize = (EditText)findViewById(R.id.editTextEchoDelayBufferSize);
			editTextGPSLatitude = (EditText)findViewById(R.id.editTextGPSLatitude);
			editTextGPSLongitude = (EditText)findViewById(R.id.editTextGPSLongitude);
			editTextCountryCode = (EditText)findViewById(R.id.editTextCountryCode);
			editTextAreaCode = (EditText)findViewById(R.id.editTextAreaCode);
			editTextWebToken = (EditText)findViewById(R.id.editTextWebToken);
			
			toggleButtonEnableTracking.setOnClickListener(
	    			new View.OnClickListener() {
	    				@Override
	    				public void onClick(View v) 
	    				{
	    					// Only turning tracking on is checked here; turning it off is simply
	    					// stored by SaveSettings.
	    					boolean isChecked = toggleButtonEnableTracking.isChecked();
	    					
	    					if (isChecked) 
	    					{
	    						// IsTrackingEnabled is also false when the TrackingAllowed
	    						// preference is off, so the dialog shows in that case even if
	    						// location providers are on.
	    						if (!IsTrackingEnabled())
	    							ShowEnableLocationSettings();
	    					}
	    				}
	    			});

			//set checked change listener
			CompoundButton.OnCheckedChangeListener checkListener =
					new CompoundButton.OnCheckedChangeListener() 
					{			
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
						{
							// During a call, toggles still flip visibly but nothing is stored.
							// Because setChecked in LoadSettings and onActivityResult also fires
							// this listener, loading writes the same values back when no call is
							// active.
							if (!Session.IsCallInProgress())
							{
								int id = buttonView.getId();
								
								if (id == R.id.toggleButtonAutoRegister)
								{
									Preferences.setBoolean(Preference.AutoRegister, isChecked);
								}
								else if (id == R.id.toggleButtonRegistrationSound)
								{
									Preferences.setBoolean(Preference.RegistrationSound, isChecked);
								}
								else if (id == R.id.toggleButtonRegisterForVoicemail)
								{
									Preferences.setBoolean(Preference.RealTimeVoicemail, isChecked);
								}
								else if (id == R.id.toggleButtonAutoDownloadVoicemails)
								{
									Preferences.setBoolean(Preference.AutoDownloadVoicemails, isChecked);
								}
								else if (id == R.id.toggleButtonAutoUploadVoicemails)
								{
									Preferences.setBoolean(Preference.AutoUploadVoicemails, isChecked);
								}
								else if (id == R.id.toggleButtonAutoSync)
								{
									Preferences.setBoolean(Preference.AutoSync, isChecked);
								}
								else if (id == R.id.toggleButtonEchoCancel)
								{
									Preferences.setBoolean(Preference.EchoCancel, isChecked);
								}
								else if (id == R.id.toggleButtonForceUnmuteMic)
								{
									Preferences.setBoolean(Preference.ForceUnmutedMic, isChecked);
								}	
								else if (id == R.id.toggleButtonHideKeyboardOnSendMessage)
								{
									Preferences.setBoolean(Preference.HideKeyboardOnSendMessage, isChecked);
								}
								else if (id == R.id.toggleButtonUseNewMessagingType)
								{
									Preferences.setBoolean(Preference.UseNewMessagingType, isChecked);
								}
								else if (id == R.id.toggleButtonEnableTracking)
								{
									//tracking is stored in SaveSettings
								}
							}
						}
					};
				
			buttonFindUsers.setOnClickListener(new View.OnClickListener() {
			      public void onClick(View v) {
			    	  // A new task object is made per click since an AsyncTask instance can run
			    	  // only once.
			    	  FindUsersTask findUsersTask = new FindUsersTask();
			    	  findUsersTask.Execute();
			      }
			    });
			
			editTextCountryCode.addTextChangedListener(new TextWatcher() 
			{
				public void afterTextChanged(Editable s) 
				{
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) 
				{
				}
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					// Refreshes the label and area code field on every keystroke, so typing "1"
					// shows the area code field at once.
					SetCountryCodeLayout();
				}
			});
			
			// The server address field is display only; LoadSettings fills it with a fixed masked
			// text.
			editTextServerIP.setEnabled(false);
			
			// The same listener serves every toggle and tells them apart by view id.
			toggleButtonAutoRegister.setOnCheckedChangeListener(checkListener);
			toggleButtonRegistrationSound.setOnCheckedChangeListener(checkListener);
			toggleButtonRegisterForVoicemail.setOnCheckedChangeListener(checkListener);
			
			toggleButtonAutoDownloadVoicemails.setOnCheckedChangeListener(checkListener);
			toggleButtonAutoUploadVoicemails.setOnCheckedChangeListener(checkListener);
			toggleButtonAutoSync.setOnCheckedChangeListener(checkListener);
			toggleButtonEchoCancel.setOnCheckedChangeListener(checkListener);
			toggleButtonForceUnmuteMic.setOnCheckedChangeListener(checkListener);
			toggleButtonHideKeyboardOnSendMessage.setOnCheckedChangeListener(checkListener);
			toggleButtonUseNewMessagingType.setOnCheckedChangeListener(checkListener);
			toggleButtonEnableTracking.setOnCheckedChangeListener(checkListener);
			
			
			linearLayoutDummyFocus = (LinearLayout)findViewById(R.id.linearLayoutDummyFocusAdvancedSettings);
			relativeLayoutEnableTracking = (RelativeLayout)findViewById(R.id.relativeLayoutEnableTracking);
		}
		catch (Exception ex)
		{
			// Any failure while wiring the views ends the activity, since later callbacks rely on
			// these fields being set.
			Session.logMessage(logTag, "Error creating SettingsActivity.", ex);
			
			finish();
		}
	}

	
	 @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	    {
	        super.onActivityResult(requestCode, resultCode, intent);
	        
	    	// Runs after the user leaves the system location settings opened by
	    	// ShowEnableLocationSettings; the toggle and stored flag are set to whatever
	    	// IsTrackingEnabled reports now, whatever result code came back.
	    	if ((requestCode == LOCATION_SETTINGS_REQUEST) )
	    	{			
				if (!IsTrackingEnabled()) 
				{
					toggleButtonEnableTracking.setChecked(false);
					Preferences.setBoolean(Preference.EnableTracking, false);
				}
				else
				{
					toggleButtonEnableTracking.setChecked(true);
					Preferences.setBoolean(Preference.EnableTracking, true);
				}
	    	}
	    }
	 
	    /**
	     * Shows a non-cancelable dialog: Enable opens the system location source settings for a
	     * result, Cancel closes the dialog and turns the tracking toggle back off.
	     */
	    protected void ShowEnableLocationSettings()
	    {
	    	final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	final String action = Settings.ACTION_LOCATION_SOURCE_SETTINGS;
	    	final String message = Session.AppStrings.Text_Enable_Tracking_Message;
	    	builder.setMessage(message)
	    		.setCancelable(false)
	    		 .setPositiveButton(Session.AppStrings.Text_Enable,
	    		    new DialogInterface.OnClickListener(){
	    		    public void onClick(DialogInterface d, int id) {
	    		    	Intent callGPSSettingIntent = new Intent(action);
	    		    	
	    		    	startActivityForResult(callGPSSettingIntent,LOCATION_SETTINGS_REQUEST);
	    		    }
	    		}
	    	);
	    	builder.setNegativeButton(Session.AppStrings.Text_Cancel, new DialogInterface.OnClickListener() {
	    	    public void onClick(DialogInterface d, final int id) {
	    	        d.cancel();
	    	        toggleButtonEnableTracking.setChecked(false);
	    	    }
	    	});
	    	AlertDialog alert = builder.create();
	    	alert.show();
	    }
		
		protected boolean IsTrackingEnabled()
		{
			// Result is true only when the app preference allows tracking and at least one of the
			// network or GPS providers is enabled; a missing LocationManager yields false.
			boolean trackingEnabled = false;
            
            boolean trackingAllowed = Preferences.getBoolean(Preference.TrackingAllowed);
            
            if (trackingAllowed)
            {
	            LocationManager locationManager =
	                    (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	            if (locationManager != null)
	            {
	                boolean networkEnabled =
	                        locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	                boolean gpsEnabled =
	                        locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	                if (networkEnabled || gpsEnabled)
	                    trackingEnabled = true;
	            }
            }
            
            return trackingEnabled;
		}
		
	    @Override
	    protected void onResume()
	    {
	        super.onResume();
	        
	        // Moves focus to the dummy layout so none of the edit fields holds focus when the
	        // screen comes back.
	        linearLayoutDummyFocus.requestFocus();
	        
	        // Reloading on every resume means values changed elsewhere while the screen was hidden
	        // show up here.
	        LoadSettings();
	    }

	    @Override
	    protected void onPause()
	    {
	        try
	        {
	            // Saving runs first so the fields are stored before any re-login triggered below.
	            SaveSettings();

	            if (!Session.IsCallInProgress())
	            {
		            // Compares the voicemail toggle against the value read in LoadSettings; a
		            // change is stored and a new login is started through StatusActivity, and this
		            // only happens when no call is active.
		            Boolean currentValue = toggleButtonRegisterForVoicemail.isChecked();

		            if (initialRegisterForVoicemailValue != currentValue)
		            {
		            	//store new real time voicemail value
		            	Preferences.setBoolean(Preference.RealTimeVoicemail, currentValue);
		            	
		                StatusActivity.TryLogin();
		            }
	            }

	            super.onPause();
	        }
	        catch (Exception ex)
	        {
	        	Session.logMessage(logTag, "", ex);
	        }
	    }
	    
	    /**
	     * True when either the stored user extension or the PIN is zero; for example extension
	     * 1234 with PIN 0 gives true.
	     */
	    public static boolean HasNoSettings()
	    {
	    	long userExt = Preferences.getLong(Preference.UserExt);
	    	
	    	long userPin = Preferences.getLong(Preference.UserPIN);
	    	
	    	return (userExt == 0 || userPin == 0);
	    }
	    
	    protected void LoadSettings()
	    {
	    	try
	    	{
	    		// Remembered so onPause can tell whether the voicemail option changed during this
	    		// visit.
	    		initialRegisterForVoicemailValue = Preferences.getBoolean(Preference.RealTimeVoicemail);
	    		
	    		toggleButtonAutoRegister.setChecked(Preferences.getBoolean(Preference.AutoRegister));
	    		toggleButtonRegistrationSound.setChecked(Preferences.getBoolean(Preference.RegistrationSound));
	    		toggleButtonRegisterForVoicemail.setChecked(Preferences.getBoolean(Preference.RealTimeVoicemail));
	    		
	    		toggleButtonAutoDownloadVoicemails.setChecked(Preferences.getBoolean(Preference.AutoDownloadVoicemails));
	    		toggleButtonAutoUploadVoicemails.setChecked(Preferences.getBoolean(Preference.AutoUploadVoicemails));
	    		
	    		toggleButtonHideKeyboardOnSendMessage.setChecked(Preferences.getBoolean(Preference.HideKeyboardOnSendMessage));
	    		toggleButtonUseNewMessagingType.setChecked(Preferences.getBoolean(Preference.UseNewMessagingType));
	    		
	    		toggleButtonEnableTracking.setChecked(Preferences.getBoolean(Preference.EnableTracking));
	    		
	    		//the server address is always masked
	    		editTextServerIP.setText("xxx.xxx.xxx.xxx");
	    		
	    		editTextGPSLatitude.setText(String.valueOf(Preferences.getFloat(Preference.GPSLatitude)));
	    		editTextGPSLongitude.setText(String.valueOf(Preferences.getFloat(Preference.GPSLongitude)));
	    		
	    		editTextEchoTailLength.setText(String.valueOf(Preferences.getInt(Preference.EchoTailLength)));
	    		editTextEchoDelayBufferSize.setText(String.valueOf(Preferences.getInt(Preference.EchoDelayBufferSize)));
	    		
	    		int countryCode = Preferences.getInt(Preference.CountryCode);
	    		
	    		// A stored zero is shown as an empty field; SaveSettings never stores zero for the
	    		// country code and stores zero for an empty area code, so the round trip keeps the
	    		// field empty.
	    		if (countryCode != 0) editTextCountryCode.setText(countryCode + "");
	    		else editTextCountryCode.setText("");
	    		
	    		int areaCode = Preferences.getInt(Preference.AreaCode);
	    		
	    		if (areaCode != 0) editTextAreaCode.setText(areaCode + "");
	    		else editTextAreaCode.setText("");
	    		
	    		
	    		// The tracking row is hidden entirely when tracking is not allowed for this user.
	    		if (Preferences.getBoolean(Preference.TrackingAllowed))
	    		{
					relativeLayoutEnableTracking.setVisibility(View.VISIBLE);
	    		}
	    		else
	    		{
					relativeLayoutEnableTracking.setVisibility(View.GONE);
	    		}
	    		
	    		toggleButtonEchoCancel.setChecked(Preferences.getBoolean(Preference.EchoCancel));
	    		toggleButtonForceUnmuteMic.setChecked(Preferences.getBoolean(Preference.ForceUnmutedMic));
	    		
	    		//update the layout to current selection immediately
	    		SetCountryCodeLayout();
	    		
	    	}
	    	catch (Exception ex)
	    	{
	    		Session.logMessage(logTag, "Exception loading advanced settings", ex);
	    	}
	    }

	    /**
	     * Copies the stored coordinates into the fields; does nothing if no instance has created
	     * the views yet.
	     */
	    public static void UpdateGPSCoords()
	    {
	    	if (editTextGPSLatitude != null)
	    	{
	    		editTextGPSLatitude.setText(String.valueOf(Preferences.getFloat(Preference.GPSLatitude)));
	    		editTextGPSLongitude.setText(String.valueOf(Preferences.getFloat(Preference.GPSLongitude)));
	    	}
	    }
	    
	    /**
	     * Country code 1 shows the area code field and the combined caption; any other number
	     * hides it, for example "44" hides it and "01" parses to 1 and shows it. An empty field
	     * changes nothing, and text that does not parse, such as "+4", falls back to the hidden
	     * state and is logged.
	     */
	    public void SetCountryCodeLayout()
	    {
	    	try 
	    	{
		    	if (editTextCountryCode.getText().length() > 0)
		    	{
		    		if (Integer.parseInt(editTextCountryCode.getText().toString()) == 1)
					{
		    			textViewCountryCode.setText(Text_Country_Area_Code);
		    			editTextAreaCode.setVisibility(View.VISIBLE);
					}
		    		else
		    		{
		    			textViewCountryCode.setText(Text_Country_Code);
		    			editTextAreaCode.setVisibility(View.GONE);
		    		}
		    	}
	    	} 
	    	catch (Exception ex) 
	    	{
	    		textViewCountryCode.setText(Text_Country_Code);
	    		editTextAreaCode.setVisibility(View.GONE);
	    		
	    		Session.logMessage(logTag, "Country Code was not a number.", ex);
	    	}
	    }
	    
	    /**
	     * View-signature overload so the layout can bind a click handler to it; it just starts the
	     * coordinate fetch.
	     */
	    public void GetGPS(View v)
	    {
	    	GetGPS();
	    }
	    
		private void GetGPS()
		{
			SettingsFetchCoordinatesTask fetchCoordinates = new SettingsFetchCoordinatesTask(this);
			
			fetchCoordinates.Execute();
		}
		
		public class SettingsFetchCoordinatesTask extends FetchCoordinatesTask
		{
			public SettingsFetchCoordinatesTask(Activity activity) 
			{
				// Passes this activity and a true flag to the base task, whose handling of them
				// lives in FetchCoordinatesTask.
				super(activity, true);
			}
			protected void onPostExecute(Integer result)
			{
				super.onPostExecute(result);
				
				// Only a result of 1 copies the inherited latitude and longitude into the fields;
				// other results leave the fields as they were.
				if (result == 1)
				{
					double tempLat = latitude;
					double tempLong = longitude;
					// Keeps at most two decimals and drops trailing zeros, so 51.50735 shows as
					// 51.51 and 12.0 as 12.
					NumberFormat formatter = new DecimalFormat("#.##");
					
					editTextGPSLatitude.setText(formatter.format(tempLat));
					editTextGPSLongitude.setText(formatter.format(tempLong));
				}
			}
		}
		
	    private void SaveSettings()
	    {
	    	// Nothing is stored while a call is in progress, so edits made during a call are lost
	    	// when the screen pauses.
	    	if (!Session.IsCallInProgress())
	    	{	    
	    		float tempGPSLatitude;
	    		
	    		try
	    		{
		    		// The text is passed through Convert.SetFLoatPrecision with precision 2 before
		    		// parsing; text that does not parse as a float stores 0.0.
		    		String gpsLatStr = Convert.SetFLoatPrecision(editTextGPSLatitude.getText().toString(), 2);
		    		
		    		tempGPSLatitude = Float.parseFloat(gpsLatStr);
		    				    				    		
		    		Preferences.setFloat(Preference.GPSLatitude, tempGPSLatitude);
	    		}
	    		catch (NumberFormatException nfe)
				{
					Preferences.setFloat(Preference.GPSLatitude, 0.0f);
				}
	    		
	    		float tempGPSLongitude;	    		
	    		try
	    		{
	    			String gpsLongStr = Convert.SetFLoatPrecision(editTextGPSLongitude.getText().toString(), 2);	    			
	    			tempGPSLongitude = Float.parseFloat(gpsLongStr);
	    			
	    			Preferences.setFloat(Preference.GPSLongitude, tempGPSLongitude);
	    		}
	    		catch (NumberFormatException nfe)
				{
					Preferences.setFloat(Preference.GPSLongitude, 0.0f);
				}
	    		
	    		int tempEchoTailLength;
				try
				{
					String echoTail = editTextEchoTailLength.getText().toString();
					
					tempEchoTailLength = Integer.parseInt(echoTail);
					
					// Zero or negative input leaves the stored length unchanged, while non-numeric
					// input, including an empty field, resets it to DefaultEchoTailLength.
					if (tempEchoTailLength > 0)
						Preferences.setInt(Preference.EchoTailLength, tempEchoTailLength);
				}
				catch (NumberFormatException nfe)
				{
					Preferences.setInt(Preference.EchoTailLength, DefaultEchoTailLength);
				}
				
				int tempEchoDelayBufferSize;
				try
				{
					String echoBuffer = editTextEchoDelayBufferSize.getText().toString();
					
					tempEchoDelayBufferSize = Integer.parseInt(echoBuffer);
					
					// Same rule as the tail length: non-positive keeps the old value, unparseable
					// restores DefaultEchoDelayBufferSize.
					if (tempEchoDelayBufferSize > 0)
						Preferences.setInt(Preference.EchoDelayBufferSize, tempEchoDelayBufferSize);
				}
				catch (NumberFormatException nfe)
				{
					Preferences.setInt(Preference.EchoDelayBufferSize, DefaultEchoDelayBufferSize);
				}
				
				int tempCountryCode;
				try
				{
					tempCountryCode = Integer.parseInt(editTextCountryCode.getText().toString());
					
					// A zero or unparseable country code leaves the stored value as it was, so
					// clearing the field does not erase it.
					if (tempCountryCode != 0)
						Preferences.setInt(Preference.CountryCode, tempCountryCode);
				}
				catch (NumberFormatException nfe)
				{
				}
				
				
				int tempAreaCode;
				try
				{
					// The area code field is hidden unless the country code is 1, and an empty
					// hidden field fails to parse and stores 0.
					tempAreaCode = Integer.parseInt(editTextAreaCode.getText().toString());
					
					Preferences.setInt(Preference.AreaCode, tempAreaCode);
				}
				catch (NumberFormatException nfe)
				{
					Preferences.setInt(Preference.AreaCode, 0);
				}
				
				boolean enableTracking = toggleButtonEnableTracking.isChecked();
			
				// Tracking is stored here rather than in the toggle listener, so it is saved only
				// when the screen is left or the save button is pressed.
				Preferences.setBoolean(Preference.EnableTracking, enableTracking);
	    	}
	    }
	    
	    /**
	     * Layout click handler: saves and marks the result as OK with an empty intent, but leaves
	     * the screen open.
	     */
	    public void SaveSettingsButtonClick(View v){
	    	SaveSettings();
	    	Intent intent=new Intent();
	    	setResult(Activity.RESULT_OK, intent);
	    }
	    
	    public static void UpdateScreenFromThread()
		{
			// The handler is bound to the main looper, so handleMessage runs on the UI thread
			// whatever thread calls this method.
			Handler handler = new Handler(Looper.getMainLooper())
			{
				@Override
				public void handleMessage(Message msg)
				{
					// Coordinates are refreshed only once the server user info has been filled in.
					if(ServerHub.userInfo != null)
						SettingsActivity.UpdateGPSCoords();
				}
			};
			
			// Posted to the UI thread, the only one that may update the views.
			handler.sendMessage(new Message());
		}
	    
	    public class FindUsersTask extends AsyncTask<Void, Void, Void> {
	    	
			int totalContacts = 0;
	    	int contactsChecked = 0;
	    	int newUsersFound = 0;
	    	
	    	@SuppressLint("NewApi")
			public void Execute(Void... params) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
			    } else {
			        super.execute(params);
			    }
	    	}
	    	
			@Override
			protected Void doInBackground(Void... params)
			{
				CheckContacts();
				return null;
			}
			
			@Override
			protected void onProgressUpdate(Void... progress)
			{
				super.onProgressUpdate(progress);
				
				
			}
			
			/**
			 * Walks every visible contact, gathers each one's phone numbers as longs and sends one
			 * CheckUserExts request per contact that has at least one usable number. Any exception
			 * ends the scan and is logged; the finally block closes both cursors on every exit
			 * path.
			 */
			protected void CheckContacts()
			{
					
				Cursor people = null;
				Cursor phones = null;
				
				try
				{
					String[] projection;
					String selection;
					String sortKey = "display_name";
					String[] selectionArgs = null;
					String sortOrder = null;
					
					// On Eclair MR1 the filter uses the display_name column and only the id is
					// read; later versions filter on sort_key and also read it.
					if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.ECLAIR_MR1)
					{
						projection = new String[]{"_id"};
					}
					else
					{
						sortKey = "sort_key";
						projection = new String[]{"_id", sortKey};
					}
					
					// Limits the query to contacts in visible groups, combined with a LIKE test on
					// the sort column.
					selection = "in_visible_group='1'" + " AND " + "lower(" + sortKey + ") LIKE lower('%')";
				
					people = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
					
					// Total count is kept in a field alongside contactsChecked so the two can be
					// reported as progress in the log.
					totalContacts = people.getCount();
					//while loop will iterate through contacts
	
					int contactId = 0;
					
					while (people.moveToNext())
					{
						Session.logMessage(logTag, "Checking ID: " + contactId);
						
						Session.logMessage(logTag, "Checked " + contactsChecked + " of " + totalContacts);
						
						// Column 0 is _id in both projections, so this is the contact id used to
						// look up its phone rows.
						contactId = people.getInt(0);
						
						phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					            null, 
					            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, 
					            null, 
					            null);
						
						// A failed phone query ends the whole scan, not just this contact; the
						// people cursor is still closed in finally.
						if (phones == null)	{ return; }
	
						//get values to send with the user lookup
						String terminalId = Preferences.getString(Preference.TerminalID);
						long billingId = Preferences.getLong(Preference.BillingID);
				
						ArrayList<Long> checkNumbers = new ArrayList<Long>();
						
						//iterate through all numbers for this contact
						while (phones.moveToNext())
						{
							String fullContactPhone = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							
							Session.logMessage(logTag, "Checking Number: " + fullContactPhone);
							
							// Session.ReplaceInvalidDigits runs first so formatted numbers can be
							// parsed; anything still not parseable as a long is logged and skipped
							// without stopping the other numbers.
							fullContactPhone = Session.ReplaceInvalidDigits(fullContactPhone);
							
							//convert to long
							try
							{
								long contactExt = Long.parseLong(fullContactPhone);
								
								checkNumbers.add(contactExt);
							}
							catch (Exception ex)
							{
								Session.logMessage(logTag, "Unable to convert " + fullContactPhone + " to type long.", ex);
							}
						}
						
						if (checkNumbers.size() > 0)
						{
							// Sends the whole batch for this contact in one server call, together
							// with the terminal and billing ids read above.
							Session.Server.CheckUserExts(terminalId, billingId, checkNumbers);
						}
						
						contactsChecked++;
						
						// Each contact's phone cursor is closed before the next query reuses the
						// variable; finally only catches the last one if the loop exits early.
						phones.close();
					}
					
					return;
				}
				catch (Exception ex)
				{
					Session.logMessage(logTag, "Failed to get contact numbers.", ex);
					return;
				}
				finally
				{
					if (phones != null && !phones.isClosed()) { phones.close(); }
					if (people != null && !people.isClosed()) { people.close(); }
				}
	
			}
		}
	}
