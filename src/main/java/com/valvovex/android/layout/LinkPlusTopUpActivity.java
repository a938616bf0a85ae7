/*
 * Runs the voucher top-up screen on its own layout while reusing the inherited top-up flow.
 * onCreate binds this layout's views into inherited fields. It wires the voucher button to
 * ProcessVoucher and the instant button to InstantTopUp followed by finish. ProcessVoucher signs
 * the request query and hands it to TopUp, and ClearVoucherCode empties the voucher box through a
 * static handler.
 */
package com.valvovex.android.layout;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.Session;
import com.branotec.android.layout.TopUpActivity;
import com.branotec.android.network.ServerHub;
import com.branotec.android.protocol.LibSec;
import com.branotec.android.support.Convert;
import com.valvovex.android.R;

import java.security.NoSuchAlgorithmException;

public class LinkPlusTopUpActivity extends TopUpActivity {	
	
	private static final String logTag = LinkPlusTopUpActivity.class.getName();

	/**
	 * Static so the static handler below can reach the box; each onCreate replaces it with the
	 * newest screen's view.
	 */
	protected static EditText linkPlusEditTextVoucherCode;
	protected TextView linkPlusTextViewCurrentBalanceAmount;
	protected ProgressDialog progress;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.linkplustopup);

		linkPlusEditTextVoucherCode = (EditText) findViewById(R.id.linkPlusEditTextVoucherCode);
		linkPlusTextViewCurrentBalanceAmount = (TextView) findViewById(R.id.linkPlusTextViewCurrentBalanceAmount);
		// Pointing the inherited field at this layout's view makes base-class balance updates show
		// here.
		textViewCurrentBalanceAmount = linkPlusTextViewCurrentBalanceAmount;
		
		buttonSendVoucher = (Button) findViewById(R.id.buttonSendVoucher);
		buttonInstantTopUp = (Button) findViewById(R.id.buttonInstantTopUp);
		
        buttonSendVoucher.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		ProcessVoucher();
            }
        });
        
        buttonInstantTopUp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		InstantTopUp();
        		// The screen closes straight after InstantTopUp is called.
        		finish();
            }
        });
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// The balance is read again from ServerHub each time the screen comes back.
		linkPlusTextViewCurrentBalanceAmount.setText(ServerHub.userInfo.GetCreditDisplay());
		linkPlusEditTextVoucherCode.clearFocus();

	}

	@Override
	public void ProcessVoucher() {
		try{
			// With no connectivity the attempt ends quietly, while an empty code is reported
			// through UpdateResult.
			if (!Session.CheckConnectivity()) {
				return;
			}
			
			if (linkPlusEditTextVoucherCode.getText().toString().equals("")) {
				UpdateResult(Text_Top_Up_PIN_Invalid);
				return;
			}
		} catch (NumberFormatException ex) {
			ShowMessageWithOk(Text_Top_Up_PIN_Invalid);
			return;
		}

		long cli = Preferences.getLong(Preference.UserExt);
		String tid = Preferences.getString(Preference.TerminalID);
		long key1 = Preferences.getLong(Preference.TerminalPin1);
		long key2 = Preferences.getLong(Preference.TerminalPin2);
		long key3 = Preferences.getLong(Preference.TerminalPin3);

		String pin = linkPlusEditTextVoucherCode.getText().toString();
		
		try
		{
			// Example: cli 123, code 4567 and terminal T1 give cli=123&vc=4567&tid=T1. The
			// signature is computed over that text with a leading question mark, using the three
			// terminal pins, then hex-encoded and appended as &sig=.
			String query = "cli=" + cli + "&vc=" + pin + "&tid=" + tid;
			byte[] urlSecurityHash = LibSec.CreateSignature("?" + query, key1, key2, key3);
			String sig = Convert.ByteArrayToHex(urlSecurityHash);
			
			//Lets create the request URL
			query += "&sig=" + sig;
			
			TopUp(query);
		}
		catch(NoSuchAlgorithmException ex)
		{
			// If the hash algorithm is missing, the failure is only logged and no top-up request
			// is sent.
			Session.logMessage(logTag, "Hash alrorithm not found", ex);
		}
	}

	@Override
	protected void ClearVoucherCode() {
		
		// The clear goes through the handler, so the text change runs in handleMessage on the
		// thread the handler was bound to when the class was initialised.
		Message message = new Message();
		clearLinkPlusVoucherHandler.sendMessage(message);

	}
	
	static protected final Handler clearLinkPlusVoucherHandler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            	LinkPlusTopUpActivity.linkPlusEditTextVoucherCode.setText("");
            }
    };
	
}
