/*
 * Lists a contact's numbers in the messaging tab and opens a message view for the number chosen.
 * UpdateList fills the inherited list with an adapter that colours each row's free text with the
 * messaging tab colour and routes taps through ContactAction. Both the back button and the move to
 * the messages view go through MessageContactsFragmentActivity rather than this fragment's own
 * manager.
 */
package com.branotec.android.layout;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.branotec.android.R;
import com.branotec.android.Session;

import java.util.ArrayList;

public class ViewMessageContactFragment extends AbstractViewContactFragment {	
	
	private static final String logTag = ViewMessageContactFragment.class.getName();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
        buttonBack.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		MessageContactsFragmentActivity.PopBackStack();
        	}
        });
        
		return view;
	}
	
	@Override
	protected void UpdateList() {
		// Nothing is shown until contactNumbers is set, and each call replaces the earlier
		// adapter.
		if (contactNumbers != null) {
			ViewMessageContactFragmentAdapter contactsAdapter = new ViewMessageContactFragmentAdapter(
					getActivity(),
					R.layout.viewcontact,
					contactNumbers);
			
			listViewNumbers.setAdapter(contactsAdapter);
		}
	}
	
	public class ViewMessageContactFragmentAdapter extends ViewContactAdapter {

		/**
		 * Resolved when the adapter is built, so the fragment must be attached to an activity by
		 * then.
		 */
		protected int textColour = ViewMessageContactFragment.this.getActivity().getResources().getColor(R.color.TabMessaging);
	    
		public ViewMessageContactFragmentAdapter(Context context, int resource, ArrayList<String> items) {
			super(context, resource, items);
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View parentView = super.getView(position, view, parent);
			textViewFree.setTextColor(textColour);
			
			return parentView;
		}
		
		@Override
		protected void ContactAction(View view, int position, String number) {
			// Numbers starting with "##" are not supported for messaging.
			if (!number.startsWith("##"))
				ShowMessageActivity(number);
			else
				MainActivity.ShowMessageWithOk(Session.AppStrings.TEXT_NOT_SUPPORTED);
		}

		protected void ShowMessageActivity(String number) {
			try {
				// Invalid digits are replaced first, so the country-code prompt and the messages
				// view both get the cleaned number.
				number = Session.ReplaceInvalidDigits(number);
				if (!MainActivity.PromptForCountryCode(number, MainActivity.OperationCreateMessage)) {
					// This view is popped before the messages view is shown for the number.
					MessageContactsFragmentActivity.PopBackStack();
					MessageContactsFragmentActivity.ShowMessagesFragment(number);
				}
			} catch (Exception ex) {
				Session.logMessage(logTag, "ShowMessage error", ex);
			}
		}
	}
}
