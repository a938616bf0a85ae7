/*
 * Lists adverts stored in the local database and lets the user play, view, delete and re-sort
 * them, or skip ahead to a call. Each resume reads the phone number and transmutation flag from
 * the launching intent, registers for proximity events and re-queries the list. PopulateList joins
 * advert-type rows of Messages with their Adverts rows and hands the cursor to
 * AdvertisementAdapter. Each row is inflated by DrawView, whose click handlers call PlayVoicemail,
 * ShowVoicemail or delete-and-reload. While a VoicemailPlayer is playing, onSensorChanged uses the
 * proximity reading to switch between fullscreen with a hidden layout and normal display. Views,
 * the player, the audio manager and the sort order are static, so they are shared by every
 * instance and hold whatever the latest call set.
 */
package com.branotec.android.layout;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branotec.android.R;
import com.branotec.android.Session;
import com.branotec.android.database.AppDb;
import com.branotec.android.dialogs.AlertDialogPlayAdvert;
import com.branotec.android.messaging.MessageType;
import com.branotec.android.network.ServerHub;
import com.branotec.android.support.Convert;
import com.branotec.android.support.FileSystem;
import com.branotec.android.support.PhoneModel;
import com.branotec.android.voicemail.VoicemailPlayer;

import java.io.File;

public class AdvertActivity extends ListActivity implements SensorEventListener
{
	/**
	 * Intent extra key; onResume copies its value into ServerHub.callDetails. StartCall writes the
	 * same literal key when it launches CallActivity.
	 */
	public static final String ExtraPhoneNumber = "PhoneNumber";
	/**
	 * Intent extra key for the transmutation flag. When extras are present but lack this key,
	 * onResume sets CallActivity.allowTransmutation to true.
	 */
	public static final String ExtraAllowTransmutation = "AllowTransmutation";
	
	private static final String logTag = AdvertActivity.class.getName();
	
	/**
	 * These view fields are static, so each onCreate overwrites them with the newest instance's
	 * views. ScreenOn acts on whatever linearLayoutScreen currently refers to.
	 */
	protected static LinearLayout linearLayoutScreen;
	protected static ListView listView;
	protected static Button buttonBack;
	protected static Button buttonSort;
	protected static Button buttonSkip;
	
	protected static AudioManager audioManager;	 
	protected static String regexPhoneNumber = "[\\+\\d#]+[\\d() \\-#]{3,}[\\d]+";
	
	/**
	 * Cycle order for the sort button: Credit, then Expiry, then Received, then Credit again.
	 */
	public enum AdvertSorting
	{
		Credit,
		Expiry,
		Received
		{
			// Received overrides next because the generic version would index values()[3] on a
			// three-value enum and throw ArrayIndexOutOfBoundsException.
			public AdvertSorting next() {	return Credit;}
		};
		public AdvertSorting next() {	return values()[ordinal() + 1];}
	}
	
	/**
	 * Static, so the chosen order survives across instances in the same process. Other code can
	 * preset it through SetSortOrder before this screen opens.
	 */
	public static AdvertSorting sortOrder = AdvertSorting.Credit;
	
	/**
	 * Holds at most one player at a time. PlayVoicemail replaces it only when it is null or not
	 * playing, and StopPlayer and onSensorChanged read its state.
	 */
	protected static VoicemailPlayer player = null;
	private static SensorManager sensorManager;
	private static Sensor proximitySensor;
	
	/**
	 * Open while the list's cursor reads from it; closed in onDestroy.
	 */
	protected AppDb appDb = null;
	/**
	 * Writable handle obtained from appDb. PopulateList reuses it while it is open, so re-sorting
	 * does not open a second connection.
	 */
	protected SQLiteDatabase appWriteDb = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.adverts);
		
		linearLayoutScreen = (LinearLayout) findViewById(R.id.linearLayoutScreen);
		
		listView = (ListView)findViewById(android.R.id.list);
		buttonBack = (Button) findViewById(R.id.buttonBack);
		buttonSkip = (Button) findViewById(R.id.buttonSkip);
		buttonSort = (Button) findViewById(R.id.buttonSort);
		
		buttonBack.setOnClickListener(
			    new View.OnClickListener() 
			    {
			        public void onClick(View v) 
			        {
			        	finish();
			        }
			    }
			);
		
		buttonSkip.setOnClickListener(
			    new View.OnClickListener() 
			    {
			        public void onClick(View v) 
			        {
			        	StartCall();
			        }
			    }
			);
		
		buttonSort.setOnClickListener(
			    new View.OnClickListener() 
			    {
			        public void onClick(View v) 
			        {
			        	// Change value
			        	sortOrder = sortOrder.next();
			        	
			        	PopulateList(sortOrder);
			        }
			    }
			);
	}
	
	/**
	 * Playback is stopped before leaving. The back button calls finish() instead, which still
	 * reaches onPause, and onPause also stops the player.
	 */
	@Override
	public void onBackPressed()
	{
		StopPlayer();
		super.onBackPressed();
	}
	
	/**
	 * The number comes from ServerHub.callDetails, filled by onResume from the intent, and the
	 * flag is CallActivity's current static value. createCall is set before startActivity, and
	 * finish() removes this screen so back from the call does not return here.
	 */
	public void StartCall()
	{
		Intent callIntent = new Intent(this, CallActivity.class);
		callIntent.putExtra("PhoneNumber", ServerHub.callDetails.GetPhoneNumber());
		callIntent.putExtra("AllowTransmutation", CallActivity.allowTransmutation);
		CallActivity.createCall = true;
		startActivity(callIntent);
		finish();
	}

	public static void SetSortOrder(AdvertSorting newSortOrder)
	{
		sortOrder = newSortOrder;
	}
    
    /**
     * Extras are re-read on every resume, not only on creation. If there are no extras at all,
     * both the stored number and the transmutation flag keep their previous values.
     */
    @Override
	protected void onResume()
	{
		super.onResume();
		
		// Check if there is a extra
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			if  (getIntent().hasExtra(ExtraPhoneNumber))
			{
				//Get the phone number
		    	String phoneNumber = extras.getString(ExtraPhoneNumber);
		    	ServerHub.callDetails.SetPhoneNumber(phoneNumber);
			}

	    	if  (getIntent().hasExtra(ExtraAllowTransmutation))
	    	{
	    		//Get the transmutation flag
	    		CallActivity.allowTransmutation = extras.getBoolean(ExtraAllowTransmutation);
	    	} 
	    	else
	    	{
	    		CallActivity.allowTransmutation = true;
	    	}
		}
		
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// While this screen is in front, the hardware volume keys adjust the voice-call stream.
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		
		// Initialize the sensor.
		sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		
		if (sensorManager != null)
		{
			// Proximity updates arrive at UI rate until onPause unregisters this listener.
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_UI);
		}
		
		// The list is re-queried on every resume, so rows changed or deleted elsewhere appear when
		// returning.
		PopulateList(sortOrder);
	}
    
    @Override
	protected void onPause()
	{    	
		// Playback, sensor callbacks and speakerphone are all turned off on pause, so none
		// continue while the screen is hidden.
		StopPlayer();
		
		if (sensorManager != null)
   		{
   			sensorManager.unregisterListener(this);
   		}
		
		if (audioManager != null)
		{
			audioManager.setSpeakerphoneOn(false);
		}

		super.onPause();
	}
    
    @Override
	protected void onDestroy()
	{    	
		if (audioManager != null)
		{
			audioManager.setSpeakerphoneOn(false);
		}
		
		// Close the list's cursor, then the database
		if (getListAdapter() != null)
			((AdvertisementAdapter) getListAdapter()).changeCursor(null);
		// This runs after the adapter's cursor has been released above, so no open cursor is left
		// reading from a closed database.
		if (appWriteDb != null && appWriteDb.isOpen())
			appWriteDb.close();	
		if (appDb  != null)
			appDb.close();
		
		super.onDestroy();
	}
    
    /**
     * The parameter shadows the static sortOrder field, and callers pass that field in. For
     * example, Expiry yields " ORDER BY ExpirationDate DESC". All three orders are descending:
     * highest credit, latest expiry or newest date first.
     */
    public void PopulateList(AdvertSorting sortOrder)
    {
    	String sqlOrderBy = " ORDER BY ";
    	
    	if (sortOrder == AdvertSorting.Credit)
    	{
    		sqlOrderBy += "CurrentBalance DESC"; 
    	}
    	else if (sortOrder == AdvertSorting.Expiry)
    	{
    		sqlOrderBy += "ExpirationDate DESC";
    	} 
    	else
    	{
    		sqlOrderBy += "Date DESC";
    	}
    	
    	String sSql = "";
    	
		Cursor cursor = null;	
		
		try
		{
			// The where clause
			String sqlWhere = "";					// EG: WHERE s like s%
			
			// Get the adverts joined with their messages
			sSql = "SELECT * FROM Messages, Adverts WHERE " + AppDb.GetTableColumn("Messages", "Type") + "=" + MessageType.ADVERT + " AND " + AppDb.GetTableColumn("Messages", "_id") + "=" + AppDb.GetTableColumn("Adverts", "fMessageID") + " AND lower(Message) LIKE lower('%" + sqlWhere + "%')" + sqlOrderBy;
			// The database stays open while the adapter reads from it, and onDestroy closes it.
			if (appWriteDb == null || !appWriteDb.isOpen())
			{
				// A connection is opened only when none is open. It is kept for later calls and
				// closed in onDestroy.
				appDb = new AppDb();
				appWriteDb = appDb.getWritableDatabase();
			}
			cursor = appWriteDb.rawQuery(sSql, null);
			
			MergeCursor mc = new MergeCursor(new Cursor[] { cursor });
			// The adapter is built before the old one is released, so if the query above throws,
			// the existing list stays in place.
			AdvertisementAdapter advertsAdapter = new AdvertisementAdapter(this, mc);

			// The previous list's cursor is closed as the new one replaces it.
			if (getListAdapter() != null)
				((AdvertisementAdapter) getListAdapter()).changeCursor(null);
			setListAdapter(advertsAdapter);
		}
		catch (Exception e)
		{
			// Any failure is logged, and the list keeps its previous adapter.
			Session.logMessage(logTag, "Error getting Adverts from Db", e);
		}
	}
        
    /**
     * getView is overridden, so every row is built through DrawView rather than the CursorAdapter
     * newView and bindView path. Each row is inflated from scratch regardless of convertView.
     */
    public static class AdvertisementAdapter extends CursorAdapter implements Filterable
    {
    	protected AdvertActivity activity;
    	protected LayoutInflater inflater = null;

		/**
		 * These fields hold the views of the most recently drawn row and are overwritten on every
		 * DrawView call. The click handlers capture row values, not these fields.
		 */
		RelativeLayout relativeLayoutHeader;
		TextView textViewSponsor;
		TextView textViewUnitsValue;
		TextView textViewMessage;
		TextView textViewExpirationDate;
		ImageView imageViewBanner;
        
        public AdvertisementAdapter(AdvertActivity activity, Cursor cursor) 
        {
			super(activity, cursor, 0);
			
			this.activity = activity;
        	
        	inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		}
        
        public View newView(Context context, Cursor cursor, ViewGroup parent) 
        {
            return null;// do nothing.
        }
        
        public void bindView(View view, Context context, Cursor cursor) 
        {   
        	// Draw the view
        	DrawView(cursor, view, null);
        }
        
        
		protected View.OnClickListener PlayVoicemailOnClickListener = new View.OnClickListener() 
        {
        	public void onClick(View v) 
        	{
        	}
        };

        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
        	View vi=convertView;
        	Cursor cursor = super.getCursor();
        	
        	// All rows share one cursor, which is repositioned here before each row is drawn.
        	boolean cursurMoved = cursor.moveToPosition(position);
        	
        	if (cursurMoved)
        	{
        		vi = DrawView(cursor, vi, parent); 
        	}
        	else
        	{
        		Session.logMessage(logTag, "The requested index in the message cursor wasn't found. Returning an empty message...");
        		
        		// The cursor couldn't move to the position.
        		// Rather than crash the application with an "Illegal State",
        		// return an empty advert list item view
        		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // If the position is missing, a blank advert row is returned so the ListView still
                // gets a view for that position.
                vi = inflater.inflate(R.layout.advert_listitem, parent, false);
        		// ... Set nothing on the view...
        	}
        	
	        return vi;
        }		
            
        /**
         * Columns are found by name in the joined Messages and Adverts result. Every column except
         * Reference2 is expected to be present.
         */
        protected View DrawView(Cursor cursor, View vi, ViewGroup parent)
        {
        	int colPosition_ID = cursor.getColumnIndex("_id");
        	int colPosition_Direction = cursor.getColumnIndex("Direction");    
        	int colPosition_Message = cursor.getColumnIndex("Message");
        	int colPosition_Type = cursor.getColumnIndex("Type");
        	int colPosition_Date = cursor.getColumnIndex("Date");
        	int colPosition_Status = cursor.getColumnIndex("Status");
        	int colPosition_IsNew = cursor.getColumnIndex("Is_New");
        	int colPosition_Reference = cursor.getColumnIndex("Reference");
        	int colPosition_AdvertID = cursor.getColumnIndex("AdvertID");        	
        	int colPosition_Duration = cursor.getColumnIndex("Duration");
        	int colPosition_StartCredit = cursor.getColumnIndex("TotalBalance");
        	int colPosition_CurrentCredit = cursor.getColumnIndex("CurrentBalance");
        	int colPosition_ImageFilePath = cursor.getColumnIndex("AdvertBanner");
        	int colPosition_ExpireDate = cursor.getColumnIndex("ExpirationDate");
        	
        	int colPosition_Reference2 = -1;
        	
        	try
			{
				// getColumnIndexOrThrow throws IllegalArgumentException when the column is absent.
				// The index then stays at -1, and the sponsor text stays empty.
				colPosition_Reference2 = cursor.getColumnIndexOrThrow("Reference2");
			}
			catch (IllegalArgumentException ex)
			{
			}
        	
    		// The values are copied into finals so each row's listeners keep this row's data after
    		// the shared cursor moves on to other positions.
    		final int rowId = cursor.getInt(colPosition_ID);
    		final int direction = cursor.getInt(colPosition_Direction);
    		final String message = cursor.getString(colPosition_Message);
    		cursor.getInt(colPosition_Type);
    		cursor.getString(colPosition_Date);
    		final int status = cursor.getInt(colPosition_Status);
    		final boolean isNew = Convert.IntToBoolean(cursor.getInt(colPosition_IsNew));
    		final String reference = cursor.getString(colPosition_Reference);

    		final long advertID = cursor.getLong(colPosition_AdvertID);
    		final int duration = cursor.getInt(colPosition_Duration);
    		final int startingCredit = cursor.getInt(colPosition_StartCredit);
    		final int currentCredit = cursor.getInt(colPosition_CurrentCredit);
    		final String bannerImageFilePath = cursor.getString(colPosition_ImageFilePath);
    		final String expirationDate = cursor.getString(colPosition_ExpireDate);
    		String reference2 = "";
    		
    		if (colPosition_Reference2 > -1)
    		{
    			reference2 = cursor.getString(colPosition_Reference2);
    		}
    		
    		final String finalReference2 = reference2;
    		
    		// select the advert list item view
            vi = inflater.inflate(R.layout.advert_listitem, parent, false);
            
            // Find the relative layout header
            relativeLayoutHeader = (RelativeLayout) vi.findViewById(R.id.relativeLayoutHeader);
            // Find the text view sponsor
            textViewSponsor = (TextView) vi.findViewById(R.id.textViewSponsor);
            // Find the text view Units Value
            textViewUnitsValue = (TextView) vi.findViewById(R.id.textViewUnitsValue);
            // Find the message field
            textViewMessage = (TextView) vi.findViewById(R.id.textViewMessage);
            // Find the expiration date field
            textViewExpirationDate = (TextView) vi.findViewById(R.id.textViewExpirationDate);
            // Get the image view - ImageViewBanner
            imageViewBanner = (ImageView) vi.findViewById(R.id.imageViewBanner);            
            
            //set on clk listener
            relativeLayoutHeader.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                 {
                	// The row's Reference value is passed as the file path, which PlayVoicemail
                	// appends to the inbox or outbox directory.
                	PlayVoicemail(activity, rowId, direction, isNew, status, reference);
                 }
            });
            // Set the event listener for the image. //onClick open dialog.
            imageViewBanner.setOnClickListener(new View.OnClickListener()
            {
            	@Override
                public void onClick(View v)
                {
            		// Show the advert dialog
            		ShowVoicemail(activity, rowId, advertID, direction, isNew, status, reference, finalReference2, message, duration, startingCredit, currentCredit, bannerImageFilePath, expirationDate);
                }
            });
            //set on clk listener for deleting an advert
            relativeLayoutHeader.setOnLongClickListener(new View.OnLongClickListener()
            {
            	@Override
            	public boolean onLongClick(View view)
            	{
            		// The list is read again without the advert, and the press is consumed so no
            		// click follows to play it.
            		Session.DeleteAdvertFromDb(rowId);
            		// The reload uses the static sortOrder, so the list keeps its current order
            		// after a delete.
            		activity.PopulateList(sortOrder);
            		return true;
            	}
            });
            
            // Credits are stored in hundredths. For example, currentCredit 250 and startingCredit
            // 1000 give the units text "2.5/10.0".
            float currentBalance = currentCredit / 100f;
            float startingBalance = startingCredit / 100f;
            
            String units = String.valueOf(currentBalance) + "/" + startingBalance;
            
            // Set the sponsor details (name)
            textViewSponsor.setText(finalReference2);
            // Set the units
            textViewUnitsValue.setText(units);
            // Set the expiration date
            textViewExpirationDate.setText(expirationDate);
            
            File imagefile = new File(bannerImageFilePath);
    		// The banner is set only when the file exists. Because the row is freshly inflated, a
    		// missing file shows the layout's default image rather than a stale banner from
    		// another row.
    		if  (imagefile.exists())
    		{
    			Bitmap myBitmap = BitmapFactory.decodeFile(imagefile.getAbsolutePath());
    			imageViewBanner.setImageBitmap(myBitmap);
    		}
            
			return vi;
        	
        }
    }
                
		// Show the advert dialog
		public static void ShowVoicemail(AdvertActivity activity, int rowId, long advertID, int direction, boolean isNew, int status, String reference, String refrerence2, String advertText, int advertDuration, int startingCredit, int currentCredit, String bannerImageFile, String expirationDate)
		{
			// Arguments follow the dialog constructor's order, which differs from this method's:
			// the sponsor reference comes before the advert text, and the file reference comes
			// after the duration.
			AlertDialogPlayAdvert showAdvert = new AlertDialogPlayAdvert(activity, rowId, advertID, direction, isNew, status, refrerence2, advertText, advertDuration, reference, startingCredit, currentCredit, bannerImageFile, expirationDate);
			showAdvert.Show();
		}
		
		public static void PlayVoicemail(AdvertActivity activity, int rowId, int direction, boolean isNew, int status, String filepath)
		{			
            try
            {
                // A tap while audio is playing is ignored. A new player is created only once the
                // previous one has finished or been stopped.
                if ((player == null || !player.isPlaying()) && activity != null)
                {
                	audioManager.isSpeakerphoneOn();	
                	
                	String dir = "";
                	
                	// Direction 0 selects the inbox directory and 1 the outbox. Any other value
                	// leaves dir empty, so filepath is used exactly as stored.
                	if (direction == 0)
            		{
                		dir = FileSystem.GetUserVoicemailInboxDir();
            		}
            		else if (direction == 1)
            		{
            			dir = FileSystem.GetUserVoicemailOutboxDir();
            		}
                	
                	player = new VoicemailPlayer(rowId, direction, isNew, status, dir + filepath);
                	player.Execute();
                }
            }
            catch (Exception ex)
            {
                Session.logMessage(logTag, "PlayVoicemail Exception", ex);
                // On any failure during setup or start, the error is logged and the user sees the
                // playback error message.
                MainActivity.ShowMessageWithOk(activity, Session.AppStrings.Error_Playback);
            }
		}
		
		protected static void StopPlayer()
		{
			// Only a player that is currently playing is stopped; a finished or absent player is
			// left alone.
			if (player!=null && player.isPlaying())
			{
				player.Stop();
			}
		}
		
		protected static String DisplayDuration(int duration)
		{
			// For example, 30 gives "30 secs", while zero or a negative duration gives an empty
			// string.
			return (duration > 0) ? duration +" secs" : "";
		}
		
		/**
		 * Passing false switches to fullscreen and hides the screen layout while the phone is held
		 * close. Passing true restores the status bar and shows the layout again.
		 */
		public void ScreenOn(boolean value)
   		{
   			if (value == true)
   			{
   				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	        	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        	linearLayoutScreen.setVisibility(View.VISIBLE);
	        	
	        	if (player != null)
	        	{
	        		if (player.isPlaying())
	        			value = value;
	        	}
   			}
   			else
   			{
   				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
   	        	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
   	        	linearLayoutScreen.setVisibility(View.INVISIBLE);
   	        	
	        	if (player != null)
	        	{
	        		if (player.isPlaying())
	        			value = value;
	        	}
   			}	
   		}
		
		@Override
   		public void onSensorChanged(SensorEvent event)
   		{			
   			try
   			{
   				// Screen off Settings
   				// While Playing the screen can be turned off.
   				boolean screenShouldBeOff = (player!=null && player.isPlaying()); 
   				
   				// If the screen does not need to be turned off.
   				if (!screenShouldBeOff)
   				{
   					// There is not point to proceed as the screen should be turned on.
   					// And, since onSensorChanged only fires when the system has a change 
   					// in sensor values, there is no harm in setting the screen on.
   					ScreenOn(true);
   				}
   				else // If the screen needs to be turned off.
   				{  					
   					// Get the current sensor value.
   					float distance = event.values[0];
   					// Get the maximum possible sensor value.
   					float maximumSensor = proximitySensor.getMaximumRange();
   					
   					float resolution = proximitySensor.getResolution();
   					
   					// The two PhoneModel checks use their own thresholds, and the first check wins
   					// when both would match. On the first, with max range 5 and resolution 1, the
   					// threshold is 3, so a reading of 1 hides the screen.
   					if (PhoneModel.IsZTE())
   					{
   						if (distance < (maximumSensor - (2 * resolution))) 
   		   				{
   		   					ScreenOn(false);
   		   				}
   		   				else
   		   				{
   		   					ScreenOn(true);
   		   				}
   					}
   					else if (PhoneModel.IsZTEU880())
   					{
   						// Here the reading is scaled by 100 before comparing. With max range 100
   						// and resolution 1, the threshold is 99: a reading of 0.5 becomes 50 and
   						// hides the screen, while 1.0 becomes 100 and shows it.
   						if ((distance*100.0) < (maximumSensor - resolution)) 
   		   				{
   		   					ScreenOn(false);
   		   				}
   		   				else
   		   				{
   		   					ScreenOn(true);
   		   				}
   					}
   					else
   					{
   						// On other devices only a reading exactly equal to the maximum range
   						// counts as far. With max range 5, a reading of 5.0 shows the screen and
   						// 0.0 hides it.
   						if (distance == maximumSensor) 
   		   				{
   		   					ScreenOn(true);
   		   				}
   		   				else
   		   				{
   		   					ScreenOn(false);
   		   				}
   					}   					
   				}
   			}
   			catch (Exception ex)
   			{
   				// Any error is logged, and the screen keeps whatever state it had before this
   				// event.
   				Session.logMessage(logTag, "Proximity Sensor Error.", ex);   				
   			}
   		}
   		
   		/**
   		 * Required by SensorEventListener; accuracy changes do not affect the screen state.
   		 */
   		@Override
   		public void onAccuracyChanged(Sensor sensor, int accuracy)
   		{
   		}
}
