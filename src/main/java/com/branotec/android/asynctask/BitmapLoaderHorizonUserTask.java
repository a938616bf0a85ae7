package com.branotec.android.asynctask;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;

import com.branotec.android.Session;

/**
 * Loads a contact's photo and checks whether any of its numbers is an app user, off the UI thread,
 * then fills in the contact row's images if the row still shows that contact.
 */
public class BitmapLoaderHorizonUserTask extends AbstractWeakReferenceAsyncTask<Long, Void, Bitmap>
{
	private static final String logTag = BitmapLoaderHorizonUserTask.class.getName();
	
	protected ImageView imageViewContact;
	protected ImageView imageViewUser;
	protected Drawable defaultImage;
	/**
	 * The row's tag when the task started; a recycled row gets a new tag and is left alone.
	 */
	protected Object rowTag;
	protected boolean isAppUser = false;
	
	public BitmapLoaderHorizonUserTask(Activity activity, ImageView imageViewContact, ImageView imageViewUser, Drawable defaultImage)
	{
		super(activity);
		
		this.imageViewContact = imageViewContact;
		this.imageViewUser = imageViewUser;
		this.defaultImage = defaultImage;
		this.rowTag = imageViewContact.getTag();
	}
	
	@Override
	protected Bitmap doInBackground(Long... params)
	{
		Activity activity = GetActivity();
		if (activity == null)
		{
			return null;
		}
		
		long contactId = params[0];
		Cursor phones = null;
		try
		{
			phones = activity.getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
					new String[] { String.valueOf(contactId) },
					null);
			
			while (phones != null && !isAppUser && phones.moveToNext())
			{
				isAppUser = Session.IsAppUser(phones.getString(0));
			}
		}
		catch (Exception e)
		{
			Session.logMessage(logTag, "App user check failed", e);
		}
		finally
		{
			if (phones != null)
			{
				phones.close();
			}
		}
		
		return Session.LoadContactPhoto(activity, contactId);
	}
	
	@Override
	protected void onPostExecute(Bitmap bitmap)
	{
		if (rowTag != imageViewContact.getTag())
		{
			return;
		}
		
		if (bitmap != null)
		{
			imageViewContact.setImageBitmap(bitmap);
		}
		else
		{
			imageViewContact.setImageDrawable(defaultImage);
		}
		
		imageViewUser.setVisibility(isAppUser ? View.VISIBLE : View.INVISIBLE);
	}
}
