package com.branotec.android.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.branotec.android.R;

import java.lang.ref.WeakReference;

/**
 * Base of the app's custom dialogs: a title, a message and an OK button in GetLayout(). The view
 * and the dialog are built inside the constructor, so subclasses can use both right after super().
 */
public class AlertDialogOk
{
	protected WeakReference<Activity> weakActivity;
	protected AlertDialog alertDialog;
	protected TextView textViewTitle;
	protected View buttonOk;
	protected String title;
	protected String body;
	
	public AlertDialogOk(Activity parentActivity, String title, String body)
	{
		weakActivity = new WeakReference<Activity>(parentActivity);
		// Set before BuildDialog, which subclasses override and which reads them.
		this.title = title;
		this.body = body;
		
		View view = BuildDialog();
		alertDialog = new AlertDialog.Builder(parentActivity).setView(view).create();
	}
	
	/**
	 * Inflates GetLayout(), fills in the title and message and wires the OK button (the layout's
	 * buttonConfirm) to Confirm().
	 */
	protected View BuildDialog()
	{
		View view = LayoutInflater.from(weakActivity.get()).inflate(GetLayout(), null);
		
		textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
		textViewTitle.setText(title);
		((TextView) view.findViewById(R.id.textViewMessage)).setText(body);
		
		buttonOk = view.findViewById(R.id.buttonConfirm);
		buttonOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Confirm();
			}
		});
		
		return view;
	}
	
	protected int GetLayout()
	{
		return R.layout.abbey_dialog_ok;
	}
	
	public void Confirm()
	{
		alertDialog.dismiss();
	}
	
	public void Show()
	{
		alertDialog.show();
	}
}
