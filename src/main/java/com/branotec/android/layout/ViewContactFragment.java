/*
 * Lists a contact's numbers in the contacts tab and acts on the number chosen. UpdateList fills
 * the inherited list with an adapter that colours each row's free-call text with the contacts tab
 * colour. In call mode a tap runs the call checks before opening CallActivity; otherwise it opens
 * the keypad with the number. The back button and a started call both pop this fragment off the
 * back stack.
 */
package com.branotec.android.layout;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.branotec.android.R;
import com.branotec.android.Session;
import com.branotec.android.network.ServerHub;

import java.util.ArrayList;

public class ViewContactFragment extends AbstractViewContactFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
        buttonBack.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		getFragmentManager().popBackStack();
        	}
        });
        
		return view;
	}
	
	@Override
	protected void UpdateList() {
		// Nothing is shown until contactNumbers is set, and each call replaces the earlier adapter
		// with a new one.
		if (contactNumbers != null) {
			ViewContactFragmentAdapter contactsAdapter = new ViewContactFragmentAdapter(
					getActivity(),
					R.layout.viewcontact,
					contactNumbers);
			
			listViewNumbers.setAdapter(contactsAdapter);
		}
	}
	
	public class ViewContactFragmentAdapter extends ViewContactAdapter {

		/**
		 * Read when the adapter is constructed, so the fragment must be attached to an activity at
		 * that point.
		 */
		protected int colour = ViewContactFragment.this.getActivity().getResources().getColor(R.color.TabContacts);
	    
		public ViewContactFragmentAdapter(Context context, int resource, ArrayList<String> items) {
			super(context, resource, items);
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View parentView = super.getView(position, view, parent);
			// Recoloured on every getView call, after the base adapter has filled the row.
			textViewFree.setTextColor(colour);
			return parentView;
		}
		
		@Override
		protected void ContactAction(View view, int position, String number) {
			if (Session.isCallMode)
				CallContact(view, position, number);
			else
				ShowKeypad(number);
		}
		
		protected void CallContact(View view, int position, String number) {
			// A tap during a call does nothing; login and then credit are checked, and the call
			// starts only when PromptForCountryCode returns false.
			if (!Session.IsCallInProgress()) {
				if (Session.IsLoggedIn() == false) {
					MainActivity.ShowMessageWithOk(MainActivity.Error_Login);
				} else if (ServerHub.userInfo.IsOutOfCallCredit()) {
					MainActivity.ShowMessageWithOk(getString(R.string.Error_Out_Of_Credit));
				} else if (!MainActivity.PromptForCountryCode(number, MainActivity.OperationCreateCall)) {
					Intent callIntent = new Intent(view.getContext(),CallActivity.class);
					callIntent.putExtra("PhoneNumber", number);
					callIntent.putExtra("CreateCall", true);
					// Without the online list, AllowTransmutation is left out; otherwise it is
					// true when the contact at this position is not online.
					if (ViewContactFragment.isContactOnline != null)
						callIntent.putExtra("AllowTransmutation", !ViewContactFragment.isContactOnline[position]);
					getActivity().startActivity(callIntent);
					
					getFragmentManager().popBackStack();
				}
			}
		}
	}
}
