/*
 * Extends AlertDialogOk's layout with a spinner of numbers, an amount field and a Cancel button.
 * PopulateValues has to be called after construction to fill the spinner. Confirm turns the
 * entered amount into hundredths and checks it. It then stores an outbound CREDIT_TRANSFER message
 * and uploads the amount through DataMessageUploader. The uploader's result code picks the message
 * shown to the user.
 */
package com.branotec.android.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.branotec.android.R;
import com.branotec.android.Session;
import com.branotec.android.layout.MainActivity;
import com.branotec.android.messaging.DbMessage;
import com.branotec.android.messaging.MessageType;
import com.branotec.android.support.Convert;
import com.branotec.android.uploader.DataMessageUploader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Asks for one of the contact's numbers and an amount, then sends that much credit to the number
 * as a CREDIT_TRANSFER data message.
 */
public class AlertDialogEntryCreditTransfer extends AlertDialogOk
{
	private static final String logTag = AlertDialogEntryCreditTransfer.class.getName();
	
	// No initialisers: BuildDialog sets these from inside the super constructor.
	protected Spinner spinnerNumbers;
	protected EditText editTextValue;
	
	public AlertDialogEntryCreditTransfer(Activity parentActivity, String title, String body)
	{
		super(parentActivity, title, body);
	}
	
	@Override
	protected View BuildDialog()
	{
		// The base inflates GetLayout(), which this class overrides, so the view here already is
		// the transfer layout with the title, message and OK wiring done.
		View view = super.BuildDialog();
		
		spinnerNumbers = (Spinner) view.findViewById(R.id.spinnerNumbers);
		editTextValue = (EditText) view.findViewById(R.id.editTextValue);
		
		Button buttonCancel = (Button) view.findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// alertDialog is read only when the button is clicked; the base constructor
				// assigns it after BuildDialog has returned.
				alertDialog.cancel();
			}
		});
		
		return view;
	}
	
	@Override
	protected int GetLayout()
	{
		return R.layout.abbey_dialog_entry_transfer;
	}
	
	public void PopulateValues(ArrayList<String> numbers)
	{
		// An empty list leaves the spinner with no selected item, which Confirm rejects.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(weakActivity.get(), android.R.layout.simple_spinner_item, numbers);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerNumbers.setAdapter(adapter);
	}
	
	/**
	 * Stores the transfer as an outbound message (status 5, sending) and uploads it; the outcome
	 * is shown when the server has answered.
	 */
	@Override
	public void Confirm()
	{
		final Activity activity = weakActivity.get();
		
		int hundredths;
		try
		{
			// The text is parsed as a decimal amount and rounded to hundredths, e.g. "2.5" becomes
			// 250; "0.004" becomes 0 and "-3" becomes -300, and both are rejected below.
			hundredths = (int) Math.round(Double.parseDouble(editTextValue.getText().toString().trim()) * 100);
		}
		catch (NumberFormatException e)
		{
			// Empty or unparseable text counts as zero, so it takes the same error path as a zero
			// amount.
			hundredths = 0;
		}
		
		if (hundredths <= 0 || spinnerNumbers.getSelectedItem() == null)
		{
			MainActivity.ShowMessageWithOk(activity, activity.getString(R.string.Error_No_Credit));
			return;
		}
		
		// The dialog is closed only after validation, so a bad entry leaves it open for
		// correction.
		alertDialog.dismiss();
		
		// Locale.US keeps the decimal point a dot whatever the device locale: 250 is shown as
		// "2.50".
		final String transferText = activity.getString(R.string.Text_Transfer_Credit) + ": " + String.format(Locale.US, "%.2f", hundredths / 100.0);
		final String success = activity.getString(R.string.Text_Success);
		final String outOfCredit = activity.getString(R.string.Error_Out_Of_Credit);
		
		// Direction 1 marks the message outbound and status 5 shows it as sending until the upload
		// settles.
		DbMessage message = new DbMessage(spinnerNumbers.getSelectedItem().toString(), 1, transferText, MessageType.CREDIT_TRANSFER,
				Convert.GetGMTString(Calendar.getInstance()), 5, false, "", "");
		long messageId = Session.WriteMessageToDb(message);
		
		Session.logMessage(logTag, "Credit transfer to " + message.GetNumber() + ": " + hundredths);
		
		// The server gets the amount as a whole number of hundredths in text, e.g. "250" for 2.50,
		// tied to the stored message by messageId.
		new DataMessageUploader(messageId, message.GetNumber(), String.valueOf(hundredths), MessageType.CREDIT_TRANSFER, null, null)
		{
			@Override
			protected void onPostExecute(Integer result)
			{
				super.onPostExecute(result);
				
				// 200 or 201 means success, 23 out of credit, -2 a login failure; any other code,
				// null included, is shown as a failed upload.
				if (result != null && (result == 200 || result == 201))
				{
					MainActivity.ShowMessageWithOk(activity, transferText + "\n" + success);
				}
				else if (result != null && result == 23)
				{
					MainActivity.ShowMessageWithOk(activity, outOfCredit);
				}
				else if (result != null && result == -2)
				{
					MainActivity.ShowMessageWithOk(activity, MainActivity.Error_Login);
				}
				else
				{
					MainActivity.ShowMessageWithOk(activity, Session.AppStrings.Error_Upload_Failed);
				}
			}
		}.Execute();
	}
}
