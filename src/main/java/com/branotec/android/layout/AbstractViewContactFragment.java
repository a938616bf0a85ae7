/*
 * Shows one phone contact's name, photo and phone numbers from the Android contacts provider, with
 * buttons to edit the contact and, when permitted, to transfer credit. onCreate loads display
 * strings, onCreateView binds views and handlers, and onResume reads the fragment arguments, fills
 * the static contactNumbers list with "type_number" entries and starts a background registration
 * check. The list appears at once without status labels. When ViewContactCheckIfRegisteredTask
 * finishes, it fills isContactOnline by list index and rebuilds the adapter, whose rows then show
 * online, offline or invite labels.
 */
package com.branotec.android.layout;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.branotec.android.R;
import com.branotec.android.Session;
import com.branotec.android.asynctask.CheckIfRegisteredTask;
import com.branotec.android.dialogs.AlertDialogEntryCreditTransfer;
import com.branotec.android.messaging.MessageType;
import com.branotec.android.network.ServerHub;

import java.io.InputStream;
import java.util.ArrayList;

public class AbstractViewContactFragment extends Fragment
{
	private static final String  logTag            = AbstractViewContactFragment.class.getName();
	
	/**
	 * Request code passed to startActivityForResult when launching the contact editor.
	 */
	private static final int EDIT_CONTACT = 1001;
	
	protected Button buttonBack;
	protected Button buttonEdit;
	protected Button buttonCreditTransfer;
	protected EditText editTextDummy;
	
	protected TextView textViewName;
	protected ListView listViewNumbers;
	protected ImageView imageViewContact;
	
	protected String     Text_Online;
	protected String     Text_Offline;
	protected String     Text_Invite;
	protected String     Text_Send_Credit_To;
	
	protected String contactId = null;
	protected String contactName = null;
	
	/**
	 * Static, so every instance of this fragment shares it. Each entry is the Phone.TYPE value and
	 * the number joined by "_", e.g. "2_0821234567", and callers take index 1 of split("_") as the
	 * number.
	 */
	protected static ArrayList<String> contactNumbers = null;
	/**
	 * Stays null until the registration check returns, and GetStatus shows no status while it is
	 * null. Index i refers to the same phone row as index i of contactNumbers.
	 */
	protected static boolean[] isContactOnline = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		View view = inflater.inflate(R.layout.viewcontact, container, false);
		
		// Do not pass the click event to the next fragment.
		view.setOnClickListener(new View.OnClickListener()
		{
	        @Override
	        public void onClick(View v)
	        {
	         // Do not pass this event to the next fragment.
	        }
		});
		
		buttonBack = (Button)view.findViewById(R.id.buttonBack);
		buttonEdit = (Button)view.findViewById(R.id.buttonEdit);
		buttonCreditTransfer = (Button)view.findViewById(R.id.buttonCreditTransfer);
		editTextDummy = (EditText)view.findViewById(R.id.editTextDummy);
		
		textViewName = (TextView)view.findViewById(R.id.nameTextView);
		listViewNumbers = (ListView)view.findViewById(R.id.listViewNumbers);
		imageViewContact = (ImageView)view.findViewById(R.id.imageViewContact);
		
		buttonEdit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				long id = -1;
				try
				{
					// A null or non-numeric contactId makes parseLong throw, so the click is
					// logged and ignored. For "42" the editor gets the Contacts URI with 42
					// appended.
					id = Long.parseLong(contactId);
				}
				catch (Exception e)
				{
					Session.logMessage(logTag, "Invalid contactId", e);
					return;
				}
				
				Intent i = new Intent(Intent.ACTION_EDIT);
				Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
				i.setData(contactUri);
				
				// The editor is started only when MainActivity.CanHandleIntent returns true for
				// this intent.
				if (MainActivity.CanHandleIntent(i))
					startActivityForResult(i, EDIT_CONTACT);
			}
		});
		
		buttonCreditTransfer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ShowCreditTransfer();
			}
		});
		
        return view;
    }
	
	/**
	 * Does nothing when there are no numbers. Otherwise it strips the type prefix from each entry
	 * ("2_0821234567" becomes "0821234567") and gives the bare numbers to the dialog. It then
	 * toggles the soft keyboard with SHOW_FORCED, using the dummy edit text's window token.
	 */
	protected void ShowCreditTransfer()
	{
		if (contactNumbers != null && contactNumbers.size() > 0)
		{
			ArrayList<String> numbers = new ArrayList<String>();
			
			for (String contact : contactNumbers)
			{
				String[] parts = contact.split("_");
				numbers.add(parts[1]);
			}
			
			@SuppressWarnings("deprecation")
			AlertDialogEntryCreditTransfer creditTransfer = new AlertDialogEntryCreditTransfer(getActivity(), "", Text_Send_Credit_To);
			creditTransfer.PopulateValues(numbers);
			creditTransfer.Show();
			
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInputFromWindow(editTextDummy.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Loaded once here, before onCreateView runs, and read later by list rows and the credit
		// transfer dialog.
		Text_Online            = getResources().getString(R.string.Text_Online);
		Text_Offline            = getResources().getString(R.string.Text_Offline);
		Text_Invite            = getResources().getString(R.string.Text_Invite);
		Text_Send_Credit_To            = getResources().getString(R.string.Text_Send_Credit_To);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Reset on every resume so no stale status shows, and rows show no status until the new
		// check completes.
		isContactOnline = null;
		contactNumbers = new ArrayList<String>();
		
		Bundle bundle = getArguments();
        if (bundle != null)
        {
        	// Without arguments, contactId and contactName keep whatever values this instance
        	// already had.
        	contactId = bundle.getString("EXTRA_CONTACT_ID");
            contactName = bundle.getString("EXTRA_CONTACT_NAME");
		}
        
        textViewName.setText(contactName);
        
        // On a null bitmap (no photo, bad id or load error) the image view keeps its current
        // image.
        Bitmap bitmap = LoadContactPhoto(contactId);
        
        if (bitmap != null)
        	imageViewContact.setImageBitmap(bitmap);
        
        // Only show credit transfer if the user has permission to use it.
        if (ServerHub.userInfo != null)
        {
        	if (ServerHub.userInfo.HasDataSegmentPermission(MessageType.CREDIT_TRANSFER))
        		buttonCreditTransfer.setVisibility(View.VISIBLE);
        	else
        		buttonCreditTransfer.setVisibility(View.GONE);
        }
        else
        	buttonCreditTransfer.setVisibility(View.GONE);
        
        // Selects the Phone data rows of this contact. A null contactId becomes the string "null"
        // through String.valueOf, which matches no numeric id.
        Cursor phones = getActivity().getContentResolver().query(
    	        ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
    	        null,
    	        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", 
    	        new String[] { String.valueOf(contactId) }, 
    	        null
    	);
        
        if(phones != null && phones.getCount() > 0)
    	{
    		// One slot per cursor row, so slot i pairs with entry i of contactNumbers and later
    		// with isContactOnline[i].
    		Long[] checkIfRegNumbers =  new Long[phones.getCount()];
    		int i = 0;
    		
			while (phones.moveToNext())
			{
				String numberType = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
				String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				
				contactNumbers.add(numberType +"_" + phoneNumber);
				
				try
				{
					// If the number cannot become a long after the dialling rules are applied, the
					// slot gets -1. This keeps the array aligned with contactNumbers instead of
					// skipping the row.
					String dialString = ServerHub.callDetails.ApplyDiallingRules(phoneNumber);
					checkIfRegNumbers[i] = Long.parseLong(dialString);
				}
				catch(Exception e)
				{
					checkIfRegNumbers[i] = (long)-1;
					Session.logMessage(logTag, "Number: "+phoneNumber, e);
				}
				
				i++;
			}
			
			if (checkIfRegNumbers.length > 0)
			{
				ViewContactCheckIfRegisteredTask task = new ViewContactCheckIfRegisteredTask(checkIfRegNumbers);
				task.Execute();
			}
			
			// Shows the numbers right away; the task's onPostExecute calls UpdateList again once
			// statuses are known.
			UpdateList();
		}
		
		if (phones != null && !phones.isClosed())
			phones.close();
	}
	
	/**
	 * Builds a fresh adapter over the shared list on each call. It is skipped when the fragment is
	 * detached, which matters when the task finishes after the user has left.
	 */
	protected void UpdateList()
	{
		if (contactNumbers != null && getActivity() != null)
		{
			ViewContactAdapter adapter = new ViewContactAdapter(getActivity(), R.layout.viewcontact, contactNumbers);
			listViewNumbers.setAdapter(adapter);
		}
	}
	
	/**
	 * A null contactId leaves id at 0, so no lookup is made and null is returned. Non-numeric ids
	 * and stream errors are logged and also give null.
	 */
	protected Bitmap LoadContactPhoto(String contactId)
	{
		Bitmap bitmap = null;
		
		try
		{
			long id = 0;
			
			if (contactId != null)
				id = Long.parseLong(contactId);
			
			if (id > 0 && getActivity() != null)
			{
				Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
				InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(getActivity().getContentResolver(), uri);
				if (input != null)
				{
					bitmap = BitmapFactory.decodeStream(input);
					input.close();
				}
			}
		}
		catch (Exception e)
		{
			Session.logMessage(logTag, "Exception loading profile picture.", e);
		}
		
		return bitmap;
	}
	
	/**
	 * Runs the inherited registration check on the dialled numbers built in onResume, then maps
	 * the returned registered numbers back to list positions.
	 */
	public class ViewContactCheckIfRegisteredTask extends CheckIfRegisteredTask
	{
		public ViewContactCheckIfRegisteredTask(Long... numbers)
		{
			super(numbers);
		}

		@Override
		protected void onPostExecute(long[] result)
		{
			super.onPostExecute(result);
			
			if (getActivity() == null)
				return;
			
			// A fresh all-false array sized to the checked numbers replaces the previous one, even
			// when the result is unusable.
			isContactOnline = new boolean[numbersToCheck.length];
			
			// A null result, or one whose first entry is -1, leaves every number offline and does
			// not refresh the list. Example: with numbersToCheck {27821234567, -1} and result
			// {27821234567}, isContactOnline becomes {true, false}, and "27821234567" is added to
			// the session's app users.
			if (result != null && result[0] > -1)
			{
				for(int i = 0; i < numbersToCheck.length; i++)
				{
					for (int j = 0; j < result.length; j++)
					{
						if (numbersToCheck[i].longValue() == result[j])
						{
							Session.AddNumberToAppUsers(""+numbersToCheck[i]);
							isContactOnline[i] = true;
						}
					}
				}
				
				UpdateList();
			}
		}
	}
	
	/**
	 * ViewContactAdapter
	 * Adapts phone numbers to ListView items.
	 */
	public class ViewContactAdapter extends ArrayAdapter<String>
	{
		/**
		 * These are overwritten on every getView call and only point at the row being built, which
		 * GetStatus relies on.
		 */
		protected TextView textViewType;
		protected TextView textViewNumber;
		protected TextView textViewFree;
		protected TextView textViewPleaseWait;
		
		protected int selectedRow = -1;
		protected ArrayList<String> numbers;
		/**
		 * Computed once, when the adapter is built, for the whole contact rather than per number.
		 */
		private   boolean isAppUser = false;

		public ViewContactAdapter(Context context, int textViewResourceId, ArrayList<String> contactCards)
		{
			super(context, textViewResourceId, contactCards);
			this.setNotifyOnChange(true);
			
			numbers = contactCards;
			// Must come after numbers is assigned, because IsContactAppUser iterates it.
			isAppUser = IsContactAppUser();
		}
		
		/**
		 * IsContactAppUser
		 * Determines if any of the contact's numbers belong to an app user. If at least
		 * one contact number does then the contact is considered an app user.
		 * @return True if any contact number belongs to an app user.
		 */
		protected boolean IsContactAppUser()
		{
			for(String contact : numbers)
			{
				String[] parts = contact.split("_");
				String number = parts[1];
				
				if (Session.IsAppUser(number))
					return true;
			}
			
			return false;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call and convertView is never reused, so the view
			// fields always belong to this position.
			final View row = layoutInflater.inflate(R.layout.viewcontact_listitem, parent, false);

			textViewType = (TextView) row.findViewById(R.id.textViewType);
			textViewNumber = (TextView) row.findViewById(R.id.textViewNumber);
			textViewFree = (TextView) row.findViewById(R.id.textViewFree);
			textViewPleaseWait = (TextView) row.findViewById(R.id.textViewPleaseWait);
			
			String contact = numbers.get(position);
			String[] parts = contact.split("_");
			String type = parts[0];
			final String number = parts[1];
			
			// Must run after the four text views above are bound, since it writes to them.
			GetStatus(position, number);
						
			textViewType.setText(GetTypeName(type));
			textViewNumber.setText(number);

			row.setOnClickListener(new View.OnClickListener() 
			{
			    @Override
			    public void onClick(View v)
			    {
			    	OnRowClick(row, position, number);
			    }
			});

			return row;
		}
		
		/**
		 * ContactAction
		 * The action to be performed when the contact is clicked.
		 * @param view The view that was clicked.
		 * @param position The position in the list that was clicked.
		 */
		protected void ContactAction(View view, int position, String number)
		{
			// Does nothing in this class, so row clicks and online/offline label clicks have no
			// effect unless this is overridden.
			return;
		}
		
		protected void GetStatus(final int position, final String number)
		{
			if (isContactOnline != null)
			{
				// The wait label is hidden once statuses exist. The branches below are tested in
				// order, so a number that is an app user but not online is shown as offline.
				textViewPleaseWait.setVisibility(View.GONE);
	    		
	    		// The app user is 'offline' and is on the app.
	    		if (Session.IsAppUser(number) && !isContactOnline[position])
	    		{
					textViewFree.setVisibility(View.VISIBLE);
					textViewFree.setText(Text_Offline);
					
					textViewFree.setOnClickListener(new View.OnClickListener() 
					{
					    @Override
					    public void onClick(View view)
					    {
			    			ContactAction(view, position, number);
					    }
					});
					
	    		}
	    		// The app user is 'online'.
	    		else if (isContactOnline[position])
				{
	    			textViewFree.setVisibility(View.VISIBLE);
	    			textViewFree.setText(Text_Online);
					
					textViewFree.setOnClickListener(new View.OnClickListener() 
					{
					    @Override
					    public void onClick(View view)
					    {
			    			ContactAction(view, position, number);
					    }
					});
				}
	    		// The user is NOT on the app so offer to invite them.
	    		else if (!isAppUser)
	    		{
	    			textViewFree.setVisibility(View.VISIBLE);
	    			textViewFree.setText(Text_Invite);
					
					textViewFree.setOnClickListener(new View.OnClickListener() 
					{
					    @Override
					    public void onClick(View v)
					    {
			    			MainActivity.InviteUser(number);
					    }
					});
				}
			}
		}
		
		/**
		 * Turns the stored Phone.TYPE string into its localized label, e.g. "2" gives the mobile
		 * label. A non-numeric or "null" type is logged and gives an empty name.
		 */
		protected String GetTypeName(String stringType)
		{
			String name = "";
			int type = -1;

			try
			{
				type = Integer.parseInt(stringType);
				name = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(getContext().getResources(), type, "");
			}
			catch (Exception e)
			{
				Session.logMessage("PhoneNumberEntry", "Exception parsing type string.", e);
				name = "";
			}

			return name;
		}

		/**
		 * OnRowClick
		 * The action to be performed when the row is clicked.
		 * @param view The view that was clicked.
		 * @param position The position in the list that was clicked.
		 */
		protected void OnRowClick(View view, int position, String number)
		{
			ContactAction(view, position, number);
		}
		
		/**
		 * Stores the number as the last one dialled, then switches MainActivity to tab index 2.
		 */
		protected void ShowKeypad(String number)
		{
			Session.SetLastNumberDialled(number);
			MainActivity.SwitchTab(2);
		}
	}
}
