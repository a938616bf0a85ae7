/*
 * Shows the rows of the Recent_Calls table in a list backed by a CursorAdapter, re-querying
 * whenever the activity resumes, the All/Missed filter changes, rows are cleared or deleted, or
 * UpdateScreen posts a refresh to the main thread. The database helper and connection are opened
 * lazily by ReadCalls or ClearCalls and closed in onDestroy, after the adapter's cursor is
 * released. A static instance field lets other code reach the live activity. Tapping a row goes
 * through CallNumber, and a long press goes through ConfirmDeleteCall.
 */
package com.branotec.android.layout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.branotec.android.R;
import com.branotec.android.Session;
import com.branotec.android.database.AppDb;
import com.branotec.android.network.ServerHub;
import com.branotec.android.support.CallType;

import java.util.Locale;

/**
 * Recents tab (tab 0): the dialled, answered and missed calls from Recent_Calls, newest first,
 * with an All/Missed filter, clear all, delete one (long-press) and call back (tap).
 */
public class RecentActivity extends Activity
{
	/**
	 * Tag passed to every Session.logMessage call in this class.
	 */
	private static final String logTag = RecentActivity.class.getName();
	
	/**
	 * Set in onCreate and cleared in onDestroy; UpdateScreen does nothing while it is null.
	 */
	protected static RecentActivity instance;
	
	protected RadioGroup radioGroupCallType;
	protected Button buttonClear;
	protected ListView recentListView;
	
	/**
	 * Replaced together by ReadCalls or ClearCalls whenever db is null or closed; both are closed
	 * in onDestroy.
	 */
	protected AppDb appDb;
	protected SQLiteDatabase db;
	/**
	 * Created by the first successful ReadCalls and kept; later queries only swap its cursor.
	 */
	protected RecentCallsAdapter recentCallsAdapter;
	/**
	 * Chooses between the two queries in ReadCalls.
	 */
	protected boolean missedOnly = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recents);
		
		radioGroupCallType = (RadioGroup) findViewById(R.id.radioGroupCallType);
		buttonClear = (Button) findViewById(R.id.buttonClear);
		recentListView = (ListView) findViewById(R.id.recentListView);
		
		radioGroupCallType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				// Any other checked id, including -1 when the group is cleared, falls back to all
				// calls.
				missedOnly = (checkedId == R.id.radioMissedCalls);
				ReadCalls();
			}
		});
		
		buttonClear.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ConfirmClearCalls();
			}
		});
		
		// Set after the views and listeners exist, so a ReadCalls posted by UpdateScreen finds
		// recentListView ready.
		instance = this;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs on every resume, including the first, so the list is first filled here rather than
		// in onCreate.
		ReadCalls();
	}
	
	@Override
	protected void onDestroy()
	{
		// Only clears the field if it still points here, so a newer instance already registered is
		// kept.
		if (instance == this)
		{
			instance = null;
		}
		
		if (recentCallsAdapter != null)
		{
			// Passing null closes the current cursor before the database under it is closed.
			recentCallsAdapter.changeCursor(null);
		}
		
		if (db != null && db.isOpen())
		{
			db.close();
		}
		
		if (appDb != null)
		{
			appDb.close();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Safe from any thread: the list is re-read on the main thread. Does nothing before onCreate.
	 */
	public static void UpdateScreen()
	{
		try
		{
			if (instance != null)
			{
				// The runnable checks instance again because onDestroy may run between posting and
				// running.
				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					@Override
					public void run()
					{
						if (instance != null)
						{
							instance.ReadCalls();
						}
					}
				});
			}
		}
		catch (Exception e)
		{
			Session.logMessage(logTag, "UpdateScreen failed", e);
		}
	}
	
	/**
	 * Queries Recent_Calls (all, or only missed calls) newest first and shows the result.
	 */
	protected void ReadCalls()
	{
		try
		{
			if (db == null || !db.isOpen())
			{
				appDb = new AppDb();
				db = appDb.getWritableDatabase();
			}
			
			Cursor cursor;
			if (missedOnly)
			{
				// Ties on Date are broken by the higher _id first.
				cursor = db.rawQuery("SELECT * FROM Recent_Calls WHERE Type=? ORDER BY Date DESC, _id DESC",
						new String[] { CallType.MISSED.name() });
			}
			else
			{
				cursor = db.rawQuery("SELECT * FROM Recent_Calls ORDER BY Date DESC, _id DESC", null);
			}
			
			// The adapter is attached to the list only once; if a query throws, the list keeps its
			// previous cursor.
			if (recentCallsAdapter == null)
			{
				recentCallsAdapter = new RecentCallsAdapter(this, cursor);
				recentListView.setAdapter(recentCallsAdapter);
			}
			else
			{
				// Closes the previous cursor.
				recentCallsAdapter.changeCursor(cursor);
			}
		}
		catch (Exception e)
		{
			Session.logMessage(logTag, "ReadCalls failed", e);
		}
	}
	
	protected void ConfirmClearCalls()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.Text_Erase_Call_History));
		builder.setPositiveButton(getString(R.string.Text_Yes), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				ClearCalls();
			}
		});
		// A null listener just dismisses the dialog.
		builder.setNegativeButton(getString(R.string.Text_No), null);
		builder.show();
	}
	
	protected void ClearCalls()
	{
		try
		{
			if (db == null || !db.isOpen())
			{
				appDb = new AppDb();
				db = appDb.getWritableDatabase();
			}
			// A null where clause deletes every row of the table.
			db.delete(AppDb.TABLE_RECENTS, null, null);
		}
		catch (Exception e)
		{
			Session.logMessage(logTag, "ClearCalls failed", e);
		}
		// Runs even when the delete failed, so the list shows whatever the table now holds.
		ReadCalls();
	}
	
	protected void ConfirmDeleteCall(final String callId)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.Text_Delete_Recent_Call));
		builder.setPositiveButton(getString(R.string.Text_Delete), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Session refuses the delete while logged out.
				if (!Session.DeleteCallFromDb(callId))
				{
					MainActivity.ShowMessageWithOk(MainActivity.Error_Login);
				}
				ReadCalls();
			}
		});
		builder.setNegativeButton(getString(R.string.Text_Cancel), null);
		builder.show();
	}
	
	/**
	 * Calls the number back with the same checks as a call from a contact.
	 */
	protected void CallNumber(String number)
	{
		// While a call is in progress the tap does nothing and shows no message; otherwise the
		// checks run in order login, credit, country code.
		if (!Session.IsCallInProgress())
		{
			if (!Session.IsLoggedIn())
			{
				MainActivity.ShowMessageWithOk(MainActivity.Error_Login);
			}
			else if (ServerHub.userInfo.IsOutOfCallCredit())
			{
				MainActivity.ShowMessageWithOk(getString(R.string.Error_Out_Of_Credit));
			}
			else if (!MainActivity.PromptForCountryCode(number, MainActivity.OperationCreateCall))
			{
				// Only reached when PromptForCountryCode returns false; when it returns true,
				// nothing is started here.
				Intent callIntent = new Intent(this, CallActivity.class);
				callIntent.putExtra("PhoneNumber", number);
				callIntent.putExtra("CreateCall", true);
				startActivity(callIntent);
			}
		}
	}
	
	/**
	 * Flags 0 turn off auto-requery and content observers, so the list only changes through
	 * changeCursor calls in ReadCalls.
	 */
	protected class RecentCallsAdapter extends CursorAdapter
	{
		protected LayoutInflater layoutInflater;
		
		public RecentCallsAdapter(Context context, Cursor cursor)
		{
			super(context, cursor, 0);
			layoutInflater = LayoutInflater.from(context);
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			return layoutInflater.inflate(R.layout.recents_listitem, parent, false);
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			// Columns are looked up by name on each bind; they must exist in Recent_Calls.
			final String id = cursor.getString(cursor.getColumnIndex("_id"));
			final String number = cursor.getString(cursor.getColumnIndex("Number"));
			String type = cursor.getString(cursor.getColumnIndex("Type"));
			String date = cursor.getString(cursor.getColumnIndex("Date"));
			// Duration is shown as minutes:seconds, e.g. 125 becomes 2:05; zero or less leaves the
			// field blank.
			int duration = cursor.getInt(cursor.getColumnIndex("Duration"));
			// Data used is shown in whole kB by integer division, e.g. 1500 becomes 1 kB and 500
			// becomes 0 kB; zero or less leaves it blank.
			long dataUsed = cursor.getLong(cursor.getColumnIndex("Data_Used"));
			
			((TextView) view.findViewById(R.id.textViewId)).setText(id);
			((TextView) view.findViewById(R.id.textViewDisplayName)).setText(Session.GetNameFromPhoneNumber(number));
			((TextView) view.findViewById(R.id.textViewDateTime)).setText(MessagesFragment.FormatDate(date));
			((TextView) view.findViewById(R.id.textViewDuration)).setText(duration > 0 ? String.format(Locale.US, "%d:%02d", duration / 60, duration % 60) : "");
			((TextView) view.findViewById(R.id.textViewDataUsed)).setText(dataUsed > 0 ? (dataUsed / 1024) + " kB" : "");
			
			// Any type other than MISSED or ANSWERED, including null, keeps the outbound icon.
			int icon = R.drawable.outbound;
			if (CallType.MISSED.name().equals(type))
			{
				icon = R.drawable.missed_call;
			}
			else if (CallType.ANSWERED.name().equals(type))
			{
				icon = R.drawable.inbound;
			}
			((ImageView) view.findViewById(R.id.imageViewCallType)).setImageResource(icon);
			
			// Listeners are set again on every bind because row views are recycled; each closure
			// captures this row's number and id.
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					CallNumber(number);
				}
			});
			
			view.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					ConfirmDeleteCall(id);
					// Returning true consumes the long press so the tap listener does not also
					// fire.
					return true;
				}
			});
		}
	}
}
