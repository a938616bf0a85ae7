/*
 * Lets a logged-in user top up call credit, either by sending a voucher code to a top-up server or
 * by opening a payment page in the browser. ProcessVoucher signs the voucher query with the stored
 * terminal keys and passes it to TopUp, which shows a progress dialog and has an off-screen
 * WebView load the server reply. When the page finishes, injected JavaScript hands its markup to
 * LoadListener, which strips the plain-text wrapper, parses the code;message reply, shows it and
 * refreshes the balance. Static handlers, views and the instance field are shared with these
 * callbacks, so onCreate must run before any of them, and dialogs from ShowMessageWithOk appear
 * one at a time.
 */
package com.branotec.android.layout;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.R;
import com.branotec.android.Session;
import com.branotec.android.network.ServerHub;
import com.branotec.android.protocol.LibSec;
import com.branotec.android.support.Convert;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TopUpActivity extends Activity
{
    /**
     * Reply codes are matched case-insensitively against the first field of a server reply; only
     * WAIT and OK have their own branch in ParseResponse, and every other code just yields its
     * message.
     */
    protected static final String RESPONSE_ERROR = "ERROR";
    protected static final String RESPONSE_SUCCESS = "OK";
    protected static final String RESPONSE_WAIT = "WAIT";
    protected static final String RESPONSE_WRONGREQUEST = "WRONGREQUEST";
    protected static final String RESPONSE_WRONGPARAMETERS = "WRONGPARAMETERS";
    protected static final String RESPONSE_WRONGVOUCHER = "WRONGVOUCHER";
    
	private static final String logTag = TopUpActivity.class.getName();
	/**
	 * Filled from string resources in onCreate, so they stay null until an instance has been
	 * created.
	 */
	public static String Error_Server_Error;
	public static String Error_Network_Error;
	public static String Error_Wrong_PIN;
	public static String Error_Unknown_Error;
	public static String Error_Invalid_Token;
	public static String Error_Token_Expired;
	public static String Error_No_Token;
	public static String Error_HTTP;
	public static String Error_URI;
	protected static String Error_Invalid_Voucher_Format;
	
	/**
	 * Server address parts are read once in onCreate and kept in statics, so later requests and
	 * the instant top-up URL use the values loaded by the latest created instance.
	 */
	private static String TopUpHost;
	private static String TopUpPage;
	private static int ActivationPort;
	protected static String GPC_Page;
	protected static String Host;
	
	protected ProgressDialog progress;

	/**
	 * Latest created activity, used as the context for the static dialog helpers;
	 * ShowMessageWithOk does nothing while it is null.
	 */
	protected static TopUpActivity instance;
	
	protected static String Text_Please_Wait;
	protected static String Text_Top_Up_PIN_Invalid;
	
	private LinearLayout linearLayoutDummyFocus;
	protected static LinearLayout linearLayoutDivider;
	protected static TextView textViewVoucherResult;
	protected EditText editTextEmail;
	protected static EditText editTextVoucherCode;
	protected static TextView textViewCurrentBalanceAmount;
	protected TextView textViewEmailLabel;
	
	protected static Button buttonSendVoucher;
	protected static Button buttonInstantTopUp;
	
	protected Spinner spinnerTopUpAmount;
	/**
	 * Dialog last shown by ShowMessageWithOk; while it is still showing, further messages from
	 * that method are dropped.
	 */
	protected static AlertDialog alertDialog;
	
	protected static final String WRONGPARAMETERS = "WRONGPARAMETERS";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.topup);
        
        // Set early so the static helpers and handlers can reach this instance from the callbacks
        // registered below.
        instance = this;
        
        textViewCurrentBalanceAmount = (TextView) findViewById(R.id.textViewCurrentBalanceAmount);
        
        // Created here but configured and loaded only in SendWebRequest; it is never added to the
        // layout, so the reply page is read through JavaScript rather than displayed.
        webView = new WebView(instance);
        
        Error_Server_Error = getString(R.string.Error_Server_Error);
        Error_Network_Error = getString(R.string.Error_Network_Error);
        Error_Wrong_PIN = getString(R.string.Error_Wrong_PIN);
        Error_Invalid_Token = getString(R.string.Error_Invalid_Token);
        Error_Token_Expired = getString(R.string.Error_Token_Expired);
        Error_No_Token = getString(R.string.Error_No_Token);
        Error_Unknown_Error = getString(R.string.Error_Unknown_Error);
        Error_HTTP = "HTTP Error";
        Error_URI = "URI Error";
        
        TopUpHost = getResources().getString(R.string.topup_host);
        TopUpPage = getResources().getString(R.string.topup_page);
        
        // A missing or non-numeric port resource makes parseInt throw, and the code falls back to
        // 443, the standard HTTPS port, so the https URLs built later still get a valid port.
        try {
        	String activationPortString = getResources().getString(R.string.activation_port);
        	ActivationPort = Integer.parseInt(activationPortString);
        } catch (Exception ex) {
        	Session.logMessage(logTag, "Invalid actiavtion port number. Using default 443.", ex);
        	ActivationPort = 443;
        }
        
        Host = getString(R.string.activation_host);
        GPC_Page = getString(R.string.gpc_page);
        
        Error_Invalid_Voucher_Format = getString(R.string.Error_Invalid_Voucher_Format);
        Text_Please_Wait = getString(R.string.Text_Please_Wait);
        Text_Top_Up_PIN_Invalid = getResources().getString(R.string.Text_Top_Up_PIN_Invalid);
        
        editTextVoucherCode = (EditText) findViewById(R.id.editTextVoucherCode);
        
        linearLayoutDummyFocus = (LinearLayout) findViewById(R.id.linearLayoutDummyFocusTopUp);
        linearLayoutDivider = (LinearLayout) findViewById(R.id.linearLayoutDivider);
        
        buttonSendVoucher = (Button) findViewById(R.id.buttonSendVoucher);
        buttonInstantTopUp = (Button) findViewById(R.id.buttonInstantTopUp);
        
        buttonSendVoucher.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				TopUpActivity.this.ProcessVoucher();
				
			}});
        
    	buttonInstantTopUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The browser is started first and the activity then finishes, so this screen is
				// not on the stack when the user leaves the browser.
				TopUpActivity.this.InstantTopUp();
				TopUpActivity.this.finish();
				
			}});
        
        editTextVoucherCode.setOnFocusChangeListener(new View.OnFocusChangeListener(){

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Gaining focus wipes any earlier entry, so each voucher code starts from an empty
				// field; onResume moves focus away so that the next tap on the field triggers this
				// again.
				if (hasFocus)
					editTextVoucherCode.setText("");
			}});
	}
	
	/**
	 * GPC_Page is appended directly after Host and port, so it must bring its own leading path separator.
	 * Extension 1234 ends the URL with "?userextension=1234".
	 */
	protected void InstantTopUp() {
		long phoneNumber = Preferences.getLong(Preference.UserExt);
		String gpcPage = "https://" + Host + ":" + ActivationPort + GPC_Page + "?userextension=" + phoneNumber;
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(gpcPage));
		startActivity(browserIntent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Without a session, only the result text changes, and only if that view exists; the
		// balance and the instant top-up button are left as they were.
		if (Session.IsLoggedIn() == false) {
			if (textViewVoucherResult != null)
				textViewVoucherResult.setText(MainActivity.Text_Login);
		} else {
			textViewCurrentBalanceAmount.setText(ServerHub.userInfo.GetCreditDisplay());
			// Focus is parked on the dummy layout so the voucher field is not focused on resume
			// and its focus listener does not clear it until the user taps it.
			editTextVoucherCode.clearFocus();
			linearLayoutDummyFocus.requestFocus();
			
			// The instant top-up button and its divider are shown only for accounts that use
			// global phone credit.
			if (Preferences.getBoolean(Preference.UsesGlobalPhoneCredit)) {
				linearLayoutDivider.setVisibility(View.VISIBLE);
				buttonInstantTopUp.setVisibility(View.VISIBLE);
			} else {
				linearLayoutDivider.setVisibility(View.GONE);
				buttonInstantTopUp.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Queues the text on resultHandler, so ShowMessageWithOk runs later on that handler's thread
	 * instead of inside the caller.
	 */
	protected void UpdateResult(String result) {
		Message message = new Message();
		message.obj = result;
		resultHandler.sendMessage(message);
	}
	
	/**
	 * Handlers built with no Looper argument bind to the Looper of the thread that initialises the
	 * class, and each one reaches its views through static fields, so it acts on the latest
	 * instance's views.
	 */
	protected static final Handler resultHandler = new Handler() {
		public void handleMessage(Message message) {
			String msg = (String) message.obj;
			ShowMessageWithOk(msg);
		}
	};
	
	protected static final Handler clearVoucherHandler = new Handler() {
		public void handleMessage(Message message) {
			editTextVoucherCode.setText("");
		}
	};
	
	protected static final Handler balanceHandler = new Handler() {
		public void handleMessage(Message message) {
			String msg = (String) message.obj;
			textViewCurrentBalanceAmount.setText(msg);
		}
	};
	
	/**
	 * Returns true only when it shows a dialog; while another is open, or before any instance
	 * exists, the message is dropped and false is returned, so two replies arriving back to back
	 * show only the first.
	 */
	public static boolean ShowMessageWithOk(String message) {
		boolean result = false;
		
		if ((alertDialog == null || alertDialog.isShowing() == false) && instance != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(instance);
			builder.setTitle(message);
			
			builder.setPositiveButton(MainActivity.Text_OK, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) { }});
			
			alertDialog = builder.create();
			
			alertDialog.show();
			result = true;
		}
		
		return result;
	}
	
	public void ProcessVoucher() {   	
    	try {
    		// Check network connectivity.
    		if (Session.CheckConnectivity() == false) {
    			return;
    		}
    		
			// An empty code is rejected before any stored keys are read or any request is sent.
			if (editTextVoucherCode.getText().toString().equals("")) {
				UpdateResult(Text_Top_Up_PIN_Invalid);
	    		return;
			}
		} catch (NumberFormatException e) {
			ShowMessageWithOk(Text_Top_Up_PIN_Invalid);
    		return;
		}
    	
    	// Extension, terminal id and the three terminal keys come from stored preferences; the
    	// keys only feed the signature and are not placed in the query.
    	long number = Preferences.getLong(Preference.UserExt);
    	String terminalId = Preferences.getString(Preference.TerminalID);
    	long terminalKey1 = Preferences.getLong(Preference.TerminalPin1);
    	long terminalKey2 = Preferences.getLong(Preference.TerminalPin2);
    	long terminalKey3 = Preferences.getLong(Preference.TerminalPin3);
		String voucherCode = editTextVoucherCode.getText().toString();
		
		try {
			// Example: extension 1234, voucher 9876 and terminal T1 give cli=1234&vc=9876&tid=T1;
			// the signature is computed over that text with a leading '?' and then appended as
			// &sig= followed by its hex, so the sig field is not part of the signed text.
			String query = "cli=" + number + "&vc=" + voucherCode + "&tid=" + terminalId;
			byte[] sigArray = LibSec.CreateSignature("?" + query, terminalKey1, terminalKey2, terminalKey3);
			String signature = Convert.ByteArrayToHex(sigArray);
			query += "&sig=" + signature;
			
			TopUp(query);
		} catch (NoSuchAlgorithmException e) {
			Session.logMessage(logTag, "Hash alrorithm not found", e);
		}
	}
	
	/**
	 * A reply has the form code;message[;amount]. Only OK replies with an amount adjust the
	 * balance.
	 */
	protected String ParseResponse(String response) {
		// An empty reply splits into a single empty field, which the first branch turns into the
		// server error text.
		String responses[] = response.split(";");
		
		String returnCode = responses[0];
		String result;
		
		if (returnCode.equalsIgnoreCase("")) {
			result = Error_Server_Error;
		} else if (returnCode.equalsIgnoreCase(RESPONSE_WAIT)) {
			ClearVoucherCode();
			result = responses[1];
		} else if (returnCode.equalsIgnoreCase(RESPONSE_SUCCESS)) {
			// An OK reply without a third field returns its message but neither clears the voucher
			// nor changes the balance.
			if (responses.length > 2) {
				try {
					ClearVoucherCode();
					String topupString = responses[2];
					int topupAmount = Integer.parseInt(topupString);
					// The stored balance is multiplied by 100 before the amount is added: a
					// balance of 5 and an amount of 250 give 750, which is passed to
					// SetCreditBalance as is.
					float newCreditBalance = (ServerHub.userInfo.GetCreditBalance() * 100) + topupAmount;
					
					ServerHub.userInfo.SetCreditBalance(newCreditBalance);
					
				} catch (NumberFormatException ex) {
					Session.logMessage(logTag, "TopUp Value was not a number", ex);
				}
			}
			result = responses[1];
		} else {
			// Any other code, such as ERROR or WRONGVOUCHER, only returns its message text.
			result = responses[1];
		}
		
		return result;
	}
	
	protected WebView webView = null;

	protected void SendWebRequest(String query) throws URISyntaxException {
		String userLocale = Locale.getDefault().toString();
		// The multi-argument URI constructor quotes characters that are illegal in each part, and
		// toASCIIString later encodes any non-ASCII ones.
		URI url = new URI("https", "", TopUpHost, ActivationPort, TopUpPage, query, "");
		
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "text/plain; charset=utf-8");
		// The device locale goes out in Locale.toString form, such as en_US, as the
		// Accept-Language header.
		headers.put("Accept-Language", userLocale);
		
		// WebView methods must be called on the UI thread, so configuration and loading are posted
		// there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Configure WebView.
				webView.getSettings().setJavaScriptEnabled(true);
				// Exposes a LoadListener to page scripts as window.HTMLOUT, the name that the
				// script injected in onPageFinished calls.
				webView.addJavascriptInterface(new LoadListener(), "HTMLOUT");
				webView.setWebViewClient(new WebViewClient() {
	
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// Returning true keeps every navigation inside this WebView; http, https
						// and file links are loaded here, and any other scheme is ignored.
						if (url.toLowerCase(Locale.getDefault()).startsWith("http")
							|| url.toLowerCase(Locale.getDefault()).startsWith("https")
							|| url.toLowerCase(Locale.getDefault()).startsWith("file")) {
							view.loadUrl(url);
						}
						return true;
					}
	
					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						// A load error shows its description and ends the top-up the same way a
						// reply does, closing the progress dialog and refreshing the balance.
						ShowMessageWithOk(description);
						AfterTopUp();
					}
	
					@Override
					public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
						ShowMessageWithOk("Invalid Certificate");
						AfterTopUp();
					}
					
					@Override
					public void onPageFinished(WebView view, String url) {
					    // Once a page finishes, its whole markup is passed through the HTMLOUT
					    // bridge to processHTML, which treats it as the server reply.
					    view.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
					}
					
					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
					    super.onPageStarted(view, url, favicon);
					}
				});
				
				webView.loadUrl(url.toASCIIString(), headers);
			}
		});
	}
	
	protected void TopUp(String query) {
		// Each request gets a new dialog; the field keeps only the latest one, which AfterTopUp
		// cancels.
		progress = new ProgressDialog(this);
		progress.setIndeterminate(true);
		progress.setMessage(getResources().getString(R.string.Text_Please_Wait));
		// Dismissing the dialog, either by the user or through AfterTopUp, stops any load still
		// running in the WebView.
		progress.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
	        	if (webView != null)
	        		webView.stopLoading();
			}
		});
	    
	    progress.show();
	    
	    try {
			SendWebRequest(query);
		} catch (URISyntaxException e) {
			Session.logMessage(logTag, "Bad URL", e);
		}
	}
	
	/**
	 * Head and Tail are removed as exact strings, so a reply wrapped in exactly this markup
	 * reaches ParseResponse as bare text, while any other markup is left in place.
	 */
	protected class LoadListener {
		protected static final String Head =  "<html><head></head><body><pre style=\"word-wrap: break-word; white-space: pre-wrap;\">";
		protected static final String Tail =  "</pre></body></html>";
		
	    /**
	     * Without this annotation the method cannot be called from JavaScript on API 17 and later.
	     * Calls arrive on a bridge thread, not the UI thread, so the reply is handled on the UI
	     * thread, which shows the dialog.
	     */
	    @JavascriptInterface
	    public void processHTML(String html) {
	    	if (Looper.myLooper() != Looper.getMainLooper()) {
	    		final String page = html;
	    		runOnUiThread(new Runnable() {
	    			@Override
	    			public void run() {
	    				processHTML(page);
	    			}
	    		});
	    		return;
	    	}
	    	html = html.replace(Head, "");
	    	html = html.replace(Tail, "");
	    	String message = ParseResponse(html);
	    	ShowMessageWithOk(message);
	    	AfterTopUp();
	    }
	}
	
	protected void AfterTopUp() {
		// cancel also dismisses the dialog, which fires the dismiss listener set in TopUp and
		// stops the WebView.
		if (progress != null)
		{
			progress.cancel();
		}
		// The balance is refreshed after every reply or load error, whether or not the top-up
		// succeeded.
		UpdateBalance();
	}
	
	public static void ShowMessage(String message) {
		// Unlike ShowMessageWithOk, it always builds a dialog, the back key cannot dismiss it, and
		// it is not stored in alertDialog, so it never blocks that method's messages.
		AlertDialog.Builder builder = new AlertDialog.Builder(instance);
		builder.setMessage(message).setCancelable(false)
			.setPositiveButton(MainActivity.Text_OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) { }
			});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
    public void BackButtonClick(View view) {
    	finish();
    }
    
	/**
	 * Posted through balanceHandler, which shows the balance on the UI thread.
	 */
	protected void UpdateBalance() {
		Message message = new Message();
		message.obj = ServerHub.userInfo.GetCreditDisplay();
    	balanceHandler.sendMessage(message);
	}
	
	/**
	 * Posted through clearVoucherHandler, which clears the field on the UI thread.
	 */
	protected void ClearVoucherCode() {
		Message message = new Message();
		clearVoucherHandler.sendMessage(message);
	}
}
