/*
 * Specialises the shared tabbed main screen for this app by overriding base hooks: creation hands
 * this class to Session, registration opens LinkPlusRegisterActivity, and AddTabs fills the
 * inherited tabHost with five icon-only tabs.
 */
package com.valvovex.android.layout;

import android.content.Intent;
import android.os.Bundle;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.Session;
import com.branotec.android.layout.ContactsFragmentActivity;
import com.branotec.android.layout.KeypadActivity;
import com.branotec.android.layout.MainActivity;
import com.branotec.android.layout.MessageContactsFragmentActivity;
import com.branotec.android.layout.RecentActivity;
import com.valvovex.android.R;

public class LinkPlusActivity extends MainActivity {	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after the base setup has finished, so it is this class, not MainActivity, that
        // Session is given.
        Session.SetNotificationClass(LinkPlusActivity.class);
    }	
	
	@Override
	protected void ShowRegistrationIntent(){	
		Intent registeringIntent = new Intent(this, LinkPlusRegisterActivity.class);
	    startActivity(registeringIntent); 
	}
		
	@Override
	public void AddTabs(){
		// Stored before the first addTab call, so the flag is already set while the tabs are being
		// built.
		Preferences.setBoolean(Preference.UseNewMessagingType, true);
		
		// Each tab reuses intent and the inherited spec field. The indicator has an empty label,
		// so only the drawable shows. Tabs appear in the order they are added: recents, contacts,
		// keypad, messages, status.
		Intent intent = new Intent().setClass(this, RecentActivity.class);

		spec = tabHost.newTabSpec("TabRecents")
			.setIndicator("", getResources().getDrawable(R.layout.tab_recent))
			.setContent(intent);
		tabHost.addTab(spec);
		
        // Do the same for the other tabs
		intent = new Intent().setClass(this, ContactsFragmentActivity.class);
        spec = tabHost.newTabSpec("TabContacts")
        	.setIndicator("", getResources().getDrawable(R.layout.tab_contacts))
        	.setContent(intent);
        tabHost.addTab(spec);
        
        intent = new Intent().setClass(this, KeypadActivity.class);
        spec = tabHost.newTabSpec("TabKeypad")
        	.setIndicator("", getResources().getDrawable(R.layout.tab_keypad))
        	.setContent(intent);
        tabHost.addTab(spec);
        
        intent = new Intent().setClass(this, MessageContactsFragmentActivity.class);
        spec = tabHost.newTabSpec("TabMessages")
	        .setIndicator("", getResources().getDrawable(R.layout.tab_voicemail))
	        .setContent(intent);
	    tabHost.addTab(spec);
                
        // The last tab opens the subclass LinkPlusStatusActivity, whose top-up button leads to
        // this app's own top-up screen.
        intent = new Intent().setClass(this, LinkPlusStatusActivity.class);
        spec = tabHost.newTabSpec("TabStatus")
        	.setIndicator("", getResources().getDrawable(R.layout.tab_about))
        	.setContent(intent);
        tabHost.addTab(spec);
	}

}
