/*
 * Sends one server request through GetUserNewsMobileGeneric with the stored terminal and billing
 * IDs and the flag set to true, then logs the outcome. The result is false only when the reply is
 * not 200; an exception is logged and still yields true.
 */
package com.branotec.android.asynctask;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.Session;

public class LocationUpdateTask extends AbstractAsyncTask<Void, String, Boolean> {

	private final static String logTag = LocationUpdateTask.class.getName();
	
	@Override
	protected Boolean doInBackground(Void... params) {
		try
		{
			Session.logMessage(logTag, "Sending location update:");
			
			String terminal = Preferences.getString(Preference.TerminalID);
			Long billingId = Preferences.getLong(Preference.BillingID);
			
			int result = Session.Server.GetUserNewsMobileGeneric(terminal, billingId.longValue(), true);
			if(result != 200) {
				return false;
			}
		}
		catch(Exception e)
		{
			Session.logMessage(logTag, "SyncTask exception", e);
		}
		
		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		Session.logMessage(logTag, "Result: " + result);
	}
}
