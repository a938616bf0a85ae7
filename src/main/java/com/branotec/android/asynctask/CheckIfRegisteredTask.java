/*
 * Asks the server, off the UI thread, about the numbers given to the constructor, using the user
 * extension, terminal ID and billing ID from Preferences. Progress reports Unknown when the first
 * result slot is -1, Success for any other array and Failed for null. onPostExecute then shows the
 * out-of-credit message when that slot is -4 or 23.
 */
package com.branotec.android.asynctask;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.Session;
import com.branotec.android.layout.MainActivity;
import com.branotec.android.network.ServerHub;

public class CheckIfRegisteredTask extends AbstractAsyncTask<Void, String, long[]> {
	protected Long[] numbersToCheck;
	private final static String Unknown = "Unknown";
	private final static String Success = "Success";
	private final static String Failed = "Failed";
	
	public CheckIfRegisteredTask(Long... numbersToCheck)
	{
		this.numbersToCheck = numbersToCheck;
	}
	
	@Override
	protected long[] doInBackground(Void... params) {
		long[] result;
		
		// Without user info no request is made, so no progress is published and onPostExecute gets
		// null and shows nothing.
		if(ServerHub.userInfo == null) {
			return null;
		}
		
    	long user = Preferences.getLong(Preference.UserExt);
    	String terminal = Preferences.getString(Preference.TerminalID);
    	long billingId = Preferences.getLong(Preference.BillingID);
		
		result = Session.Server.CheckIfRegistered(user, terminal, billingId, numbersToCheck);
		
		if(result != null)
		{
			if(result[0] == -1)
			{
				publishProgress(Unknown);
			}
			else
			{
				publishProgress(Success);
			}
		}
		else
		{
			publishProgress(Failed);
		}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(long[] result) {
		super.onPostExecute(result);
		
		if(result != null && (result[0] == -4 || result[0] == 23))
		{
			MainActivity.ShowMessageWithOk(Session.AppStrings.Error_Out_Of_Credit);
		}
	}
}
