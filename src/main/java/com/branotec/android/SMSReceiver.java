package com.branotec.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.branotec.android.layout.MainActivity;
import com.branotec.android.layout.MessageConversationsFragment;
import com.branotec.android.layout.MessagesFragment;
import com.branotec.android.messaging.DbMessage;
import com.branotec.android.messaging.MessageType;
import com.branotec.android.network.ServerHub;
import com.branotec.android.support.Convert;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives SMS broadcasts, joins the parts of a multipart message into one body, and stores it
 * locally only when the account supports SMS.
 */
public class SMSReceiver extends BroadcastReceiver {
	protected final static String HorizonSender = "HORIZON";
	protected final static String numberRegex = "[0-9]+[0-9]+";
	protected final static String logTag = SMSReceiver.class.getName();
	protected final static String FromString = "From ";
	
	protected class SMS {
		// Held here rather than in the receiver, so that they are read when an SMS arrives, after
		// Session.onCreate has set AppStrings, not when the receiver is first created.
		protected static final String removeString = Session.AppStrings.AppProtocolLink + "provision?webtoken=";
		/**
		 * The '?' is escaped because it is a regex metacharacter, while removeString keeps it literal;
		 * the token must be 8 to 16 digits.
		 */
		protected static final String protocolRegex = Session.AppStrings.AppProtocolLink + "provision\\?webtoken=" + "\\d{8,16}";
		protected String sender;
		protected String text;
		
		public SMS(String from, String txt) {
			String newFrom = Session.ReplaceInvalidDigits(from);
			this.sender = ServerHub.callDetails.CompleteInboundPhoneNumber(newFrom);
			
			this.text = txt;
			
			// Only the trusted sender's SMS may start provisioning with its link. This runs for
			// every SMS built, before onReceive checks whether the sender is empty.
			if(HorizonSender.equals(from)) {
				HandleActivationSMS();
			}
		}
		
		protected void HandleActivationSMS() {
			Pattern pattern = Pattern.compile(protocolRegex);
			
			Matcher matcher = pattern.matcher(text);
			if(matcher.find()) {
				String foundGroup = matcher.group(0);
				
				// Removing the literal prefix leaves only the digits, e.g. prefix + "12345678"
				// gives "12345678".
				String webToken = foundGroup.replace(removeString, "");
				
				MainActivity.ShowRegistrationIntentWithToken(webToken);
			}
		}
		
		public String GetSender()
		{
			return sender;
		}
		
		public String GetText()
		{
			return text;
		}
	}
	
	/**
	 * Numbers of 2 to 10 digits get country code 1 prepended, e.g. "2125550123" becomes
	 * "12125550123". Longer ones, an empty address and a named sender such as HorizonSender are
	 * returned unchanged. A null number throws here, and onReceive's catch logs it.
	 */
	protected String HandleLocalUSNumber(String number) {
		if(number.matches(numberRegex) && number.length() <= 10) {
			return "1" + number;
		}
		
		return number;
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
        //---get the SMS message passed in---
        try {
	        	Bundle bundle = intent.getExtras();        
	        	SmsMessage[] msgs = null;
	        	if (bundle != null){
	        		String msgBody = "";
	        		
	        		//---retrieve the SMS message received---
	        		Object[] pdus = (Object[]) bundle.get("pdus");
	        		msgs = new SmsMessage[pdus.length];
	        		for (int i=0; i<msgs.length; i++){
	        			msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
	        			msgBody += msgs[i].getMessageBody().toString();
	        			// The body is complete only after the last PDU, so the sender is read from
	        			// that part and the message is handled once.
	        			if(i == pdus.length - 1) {
	        				String number = msgs[i].getOriginatingAddress();
	        				
	        				if(Preferences.getInt(Preference.CountryCode) == 1) {
	        					number = HandleLocalUSNumber(number);
	        				}
	        				
	        				SMS sms = new SMS(number, msgBody);
	        				if(number == null || number.equalsIgnoreCase("")) {
	        					return;
	        				}
	        				
	        				// Without loaded user info, or without SMS support, the message is not
	        				// stored.
	        				if(ServerHub.userInfo != null && ServerHub.userInfo.SupportsSMS()) {
	        					String gmtTimeString = Convert.GetGMTString(Calendar.getInstance());
	        					
	        					// Write the message to the database.
	    		        		DbMessage dbMessage = new DbMessage(
	    				     			sms.GetSender(),
	    				     			2,
	    				     			sms.GetText(),
	    				     			MessageType.SMS,
	    				     			gmtTimeString,
	    				     			255,
	    				     			true,
	    				     			"",
	    				     			""
	    				    		);
	    		        		
	    		        		Session.WriteMessageToDb(dbMessage);
	    		        		
	    		        		// The completed sender is used, so the conversation matches the
	    		        		// number stored in the message.
	    		        		long chatId = Session.GetConversationId(sms.GetSender());
	    		        		Session.UpdateChatLatestMessageDate(chatId, gmtTimeString);
	    		        		
	    						MessagesFragment.UpdateScreen();
	    						MessageConversationsFragment.UpdateScreen();
	        				}
	            		}
	        		}
	        	}
        }
        catch(Exception e) {
        	// Any failure, such as a missing "pdus" extra, drops the SMS after logging it.
        	Session.logMessage("SMSReceiver", "Invalid SMS", e);
        }
    }
}
