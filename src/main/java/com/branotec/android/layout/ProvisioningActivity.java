/*
 * Lets a user activate the app with a token, either typed into a field or passed as the
 * "EXTRA_TOKEN" extra of the starting or a later intent. Activate shows a progress dialog and
 * loads an HTTPS activation URL carrying the token and locale into an off-screen WebView. When a
 * page finishes loading, injected JavaScript hands its HTML to LoadListener.processHTML through
 * the "HTMLOUT" bridge. That method strips the plain-text wrapper and maps known status words to
 * failure dialogs or a retry prompt. Any other reply is parsed as a semicolon-separated line,
 * whose values ParseValues writes to Preferences before ActivateApp marks the app configured and
 * closes the screen. Static fields hold texts read from resources in onCreate, and the live
 * instance that Close finishes.
 */
package com.branotec.android.layout;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.R;
import com.branotec.android.Session;
import com.branotec.android.database.AppDb;
import com.branotec.android.network.ServerHub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ProvisioningActivity extends Activity {

	private static final String logTag = "ProvisioningActivity";
	
	/**
	 * Read from resources in onCreate; RegistrationPage is the base URL that ShowRegistrationPage
	 * extends with a cli query.
	 */
	private static String RegistrationPage;
	private static String LinkPageUrl;
	private static String LinkPageDisplay;
	private TextView textViewLink;
	
	protected static final String ParamError = "Error";
	protected static final String ParamPin = "UserP";
	protected static final String ParamTerminal = "Terminal";
	protected static final String ParamBilling = "Billing";
	protected static final String ParamTKey1 = "TKey1";
	protected static final String ParamTKey2 = "TKey2";
	protected static final String ParamTKey3 = "Tkey3";
	protected static final String ParamIpAddress = "IpAddress";
	protected static final String ParamBasePort = "BasePort";
	protected static final String ParamIpv6 = "IPV6=";
	protected static final String ParamIpv4 = "IPV4=";
	protected static final String UserExt = "UserE";
	
	/**
	 * Status words a server reply may consist of. processHTML matches WRONGPARAMETERS, WRONGTOKEN
	 * and TOKENEXPIRED ignoring case, but matches TRYAGAIN and NEGATIVE only as case-sensitive
	 * prefixes, so "NEGATIVE;text" can carry a message.
	 */
	protected static final String WRONGPARAMETERS = "WRONGPARAMETERS";
	protected static final String WRONGTOKEN = "WRONGTOKEN";
	protected static final String TOKENEXPIRED = "TOKENEXPIRED";
	protected static final String NEGATIVE = "NEGATIVE";
	protected static final String TRYAGAIN = "TRYAGAIN";
	
	/**
	 * Result codes; ParseResponse and ParseValues return STATUS_OK or ERROR_SERVER, and
	 * processHTML only tests for STATUS_OK.
	 */
	protected static final int ERROR_NO_TOKEN = 401;
	protected static final int ERROR_NETWORK = 501;
	protected static final int ERROR_SERVER = 502;
	protected static final int ERROR_HTTP = 508;
	protected static final int ERROR_WRONGPARAMETERS  = 503;
	protected static final int ERROR_WRONG_TOKEN = 505;
	protected static final int ERROR_TOKEN_EXPIRED = 506;
	protected static final int ERROR_URI = 507;
	protected static final int ERROR_NEGATIVE = 510;
	protected static final int ERROR_TRY_AGAIN = 509;
	protected static final int ERROR_UNKNOWN = 801;
	
	protected static final int STATUS_OK = 200;
	
	/**
	 * SendWebRequest declares locals of the same names, so it reads and writes those locals rather
	 * than these fields.
	 */
	protected static int ActivationPort;
	protected static String ActivationHost;
	protected static String ActivationPage;
	
	protected static boolean isAutoActivation;
	
	
	/**
	 * Localised texts copied from resources in onCreate, with Error_HTTP and Error_URI set to
	 * fixed English strings instead. They stay null until an instance has been created.
	 */
	protected static String Text_Retry;
	protected static String Text_Number;
	protected static String Text_PIN;
	protected static String Text_Activation_Successful;
	protected static String Text_Registration_Complete;
	protected static String Text_Auto_Registration_Complete;
    public static String Text_Mobile_Number;
    
    public static String Error_HTTP;
    public static String Error_URI;
    public static String Error_Server_Error;
    public static String Error_Network_Error;
    public static String Error_Try_Again;
    public static String Error_Wrong_PIN;
    public static String Error_Invalid_Token;
    public static String Error_Token_Expired;
    public static String Error_No_Token;
    public static String Error_Unknown_Error;
    
	/**
	 * The most recently created activity. onDestroy clears it only if it is still that activity,
	 * so an older instance being destroyed does not drop a newer one.
	 */
	protected static ProvisioningActivity instance;
	
	/**
	 * Token from the latest intent. It is static and so shared across instances; onNewIntent
	 * resets it before reading the new extras.
	 */
	protected static String webtoken = null;
	
	/**
	 * TryGetPhoneNumber keeps the "+" on numbers longer than this.
	 */
	private static int maxDigits = 14;
	/**
	 * Colours read in onCreate: red marks errors, blue normal messages, and black an enabled token
	 * label.
	 */
	private static int colourRed, colourEnabled, colourBlue;
	
	/**
	 * Finishes the registered instance if there is one; ActivateApp calls it alongside
	 * RegisterActivity.Close.
	 */
	public static void Close() {
		if (instance != null) {
			instance.finish();
		}
	}
	
	
	protected TelephonyManager telephonyManager;
    private Button buttonCancel;
    private Button buttonLetsStart;
    protected Button buttonBack;
    private TextView textViewDisplayMessage;
    
    /**
     * Never added to the layout; it only loads the activation URL so the bridge can read the
     * reply. The progress dialog's dismiss listener stops its loading.
     */
    protected WebView webView = null;
    /**
     * Last token passed to Activate(String), which the retry dialog resends. It is separate from
     * the static webtoken, which holds the intent's extra.
     */
    protected String webToken;
    protected ProgressDialog progress;
    protected boolean simNumberFound = true;
    protected String serverMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the texts and views, including editTextToken, must be set before an
        // intent token triggers ActivateWithToken at the end.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.provisioning);
        instance = this;
        
        // Created with the activity context so it can run the JavaScript and the bridge without
        // being shown.
        webView = new WebView(instance);
        
        Text_Mobile_Number = this.getString(R.string.Text_Mobile_Number);
        Error_Try_Again = this.getString(R.string.Error_Try_Again);
        Error_Server_Error = this.getString(R.string.Error_Server_Error);
        Error_Network_Error = this.getString(R.string.Error_Network_Error);
        Error_HTTP = "HTTP Error";
        Error_URI = "URI Error";
        Error_Wrong_PIN = this.getString(R.string.Error_Wrong_PIN);
        Error_Invalid_Token = this.getString(R.string.Error_Invalid_Token);
        Error_Token_Expired = this.getString(R.string.Error_Token_Expired);
        Error_No_Token = this.getString(R.string.Error_No_Token);
        Error_Unknown_Error = this.getString(R.string.Error_Unknown_Error);
        
        Text_Number = this.getString(R.string.Text_Number);
        Text_PIN = this.getString(R.string.Text_PIN);
        Text_Activation_Successful = this.getString(R.string.Text_Activation_Successful);
        Text_Registration_Complete = this.getString(R.string.Text_Registration_Complete);
        Text_Auto_Registration_Complete = this.getString(R.string.Text_Auto_Registration_Complete);
     	Text_Retry = this.getString(R.string.Text_Retry);
     	
     	RegistrationPage = getResources().getString(R.string.registration_page);
     	LinkPageUrl = getResources().getString(R.string.link_page_url);
     	LinkPageDisplay = getResources().getString(R.string.link_page_display);
		
		editTextToken = (EditText)findViewById(R.id.editTextToken);
	    
		buttonBack = (Button)findViewById(R.id.buttonBack);
		buttonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		}); 
		
	    buttonLetsStart = (Button)findViewById(R.id.buttonLetsStart);
	    
	    
	    textViewDisplayMessage = (TextView)findViewById(R.id.textViewDisplayMessage);
	    
	    textViewRegistrationTokenLabel = (TextView)findViewById(R.id.textViewRegistrationTokenLabel);
	    
	    
	    textViewLink = (TextView)findViewById(R.id.textViewLink);
	    textViewLink.setText(LinkPageDisplay);
	    textViewLink.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                OpenBrowser(LinkPageUrl);
            }
        });
	    
	    colourRed = this.getResources().getColor(R.color.Red);
	    colourBlue = this.getResources().getColor(R.color.Blue);
	    colourEnabled = this.getResources().getColor(R.color.Black);
	    
	    telephonyManager = (TelephonyManager)this.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
	    
	    // A token in the launch intent starts activation at once, as if it had been typed and
	    // submitted. An empty string counts as no token.
	    Bundle extras = getIntent().getExtras();
	    if (extras != null) {
	      webtoken = extras.getString("EXTRA_TOKEN");
	      editTextToken.setText(webtoken);

			if (webtoken != null && !webtoken.equalsIgnoreCase("")) {
				ActivateWithToken(webtoken);
			}
	    }
	}

    /**
     * Concatenating with an empty string turns a null device id into the text "null" rather than
     * null.
     */
    protected String GetIMEI(TelephonyManager telephonyManager) {
	    
        String deviceIMEI = "";
        
        deviceIMEI = "" + telephonyManager.getDeviceId();

        return deviceIMEI;
    }

    /**
     * Opens the URL in this app's WebViewActivity rather than an external browser.
     */
    public void OpenBrowser(String url) {
        Intent webViewIntent = new Intent(this, WebViewActivity.class);
        webViewIntent.putExtra("EXTRA_URL", url);
        startActivity(webViewIntent);
    }
	@Override
	protected void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
	
	/**
	 * The back key is ignored until activation has been stored, so the screen cannot be left
	 * unconfigured this way; the Back button still calls finish.
	 */
	@Override
	public void onBackPressed() {
		if (Preferences.getBoolean(Preference.AlreadyConfigured)) {
			super.onBackPressed();
		}
	}
	
	/**
	 * Hides any earlier message each time the screen returns, and leaves at once if the app is
	 * already configured.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		textViewDisplayMessage.setTextColor(colourBlue);
		textViewDisplayMessage.setVisibility(View.INVISIBLE);
		
		if (Preferences.getBoolean(Preference.AlreadyConfigured)) {
			this.finish();
		}
	}
	
	// Input token
	private EditText editTextToken;
	
	/**
	 * Submits whatever text is in the token field, including an empty string, unlike the intent
	 * paths, which skip empty tokens.
	 */
	public void Activate(View view) {
		
		String token = editTextToken.getText().toString();

		Activate(token);
	}
	
	/**
	 * Shows the token in the field and submits it only when it is non-empty.
	 */
	protected void ActivateWithToken(String webtoken) {
		editTextToken.setText(webtoken);

		if (webtoken != null && !webtoken.equalsIgnoreCase("")) {
			Activate(webtoken);
		}
	}

	/**
	 * Handles a token arriving while the activity already exists, with the same non-empty rule as
	 * onCreate.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		
		// A new intent without a token must not send the previous one again.
		webtoken = null;
		Bundle extras = intent.getExtras();
	    if (extras != null) {
	      webtoken = extras.getString("EXTRA_TOKEN");
	    }
		
	    // A missing token clears the field.
	    editTextToken.setText(webtoken);

		if (webtoken != null && !webtoken.equalsIgnoreCase("")) {
			Activate(webtoken);
		}
	    
	      
		super.onNewIntent(intent);
	}
	
	/**
	 * Returns the line number without its "+", or "0" when the device reports none. Example:
	 * "+441234567890" has 13 characters, within maxDigits, so it becomes "441234567890"; a
	 * 15-character value is returned unchanged with its "+".
	 */
	protected String TryGetPhoneNumber() {

		String phoneNumber = "0";

		TelephonyManager telephonyManager = (TelephonyManager)this.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

		phoneNumber = telephonyManager.getLine1Number();
		
		if (!IsNullOrEmpty(phoneNumber) && phoneNumber.length() <= maxDigits)
		{
			phoneNumber = telephonyManager.getLine1Number().replace("+", "");
		}
		
		if (IsNullOrEmpty(phoneNumber)) {
			phoneNumber = "0";
		}

		return phoneNumber;
	}
	
	// Label of the registration token field
    private TextView textViewRegistrationTokenLabel;

    /**
     * Opens the registration page in an external browser with the phone number as the cli value,
     * e.g. "?cli=441234567890", then enables the token field and the start button.
     */
    public void ShowRegistrationPage(View view) {

        String phoneNumber = TryGetPhoneNumber();
        
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(RegistrationPage + "?cli=" + phoneNumber));
        startActivity(browserIntent);
        
        EnableTokenField();
	}
	
	protected void EnableTokenField() {
		textViewRegistrationTokenLabel.setTextColor(colourEnabled);
	    editTextToken.setEnabled(true);
	    
	    buttonLetsStart.setEnabled(true);
	}
	
	/**
	 * Shows a dialog whose Retry button calls Activate again with the given token, which opens a
	 * new progress dialog and reloads the activation URL. It always returns true.
	 */
	protected boolean ShowTryAgain(final String webToken) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		TextView textView = new TextView(this);
	    textView.setText(Error_Try_Again);
	    textView.setGravity(Gravity.CENTER_HORIZONTAL);
	    
	    builder.setView(textView);
	    
        builder.setPositiveButton(Text_Retry, new DialogInterface.OnClickListener() {
            
			@Override
            public void onClick(DialogInterface dialog, int which) {
				Activate(webToken);
            }
        });
        
        builder.show();
        return true;
	}
	
	/**
	 * Order: the configured flag is saved first, so onResume and onBackPressed treat the app as
	 * set up. Then the database is cleared and success is shown on the main activity, and only
	 * after that is login started and both screens closed.
	 */
	protected void ActivateApp() {
		
		Preferences.setBoolean(Preference.AlreadyConfigured, true);
		
		AppDb.CleanDb();
	
		ShowActivationSuccessful();
				
		Preferences.setBoolean(Preference.AutoRegister, true);
		
		StatusActivity.TryLogin();
		RegisterActivity.Close();
		// Close finishes whichever instance is registered; the direct finish makes sure this one
		// ends as well.
		Close();
		this.finish();
		
		
 	}

	// Activation successful
	

	private void ShowActivationSuccessful() {

		// Skipped when this activity is already finishing or no main activity exists, because the
		// message is shown through the main activity.
		if (!isFinishing() && MainActivity.getInstance() != null)
		{
			MainActivity.ShowMessageWithOkHTML(MainActivity.getInstance());
		}
	}
	
    /**
     * Shows the message in a dialog, then switches the on-screen message to the error colour with
     * the start button visible.
     */
    public void ShowActivationFailure(String message) {
			
        ShowMessageWithOk(message);
        
        ShowErrorMessage(message);
	}
	
    /**
     * Returns false and shows nothing once the activity is finishing. Otherwise it shows a centred
     * message whose OK button only closes the dialog, and returns true.
     */
    private boolean ShowMessageWithOk(String message) {
        
    	if (isFinishing()) {
    		return false;
    	}
    	
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	
	    TextView textView = new TextView(this);
	    textView.setText(message);
	    textView.setGravity(Gravity.CENTER_HORIZONTAL);
	    
	    builder.setView(textView);
	    
	    builder.setPositiveButton(MainActivity.Text_OK, new DialogInterface.OnClickListener() {

			@Override
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        });
        
        builder.show();
        return true;
    }
	
	
	// Send to server
	public void Activate(String token) {
	      
		// Kept so that a retry sends the same token again.
		webToken = token;
		// A new progress dialog is made on every call. When processHTML cancels it, or the user
		// dismisses it, the listener stops any load still running in the WebView.
		progress = new ProgressDialog(this); 
		progress.setIndeterminate(true);
		progress.setMessage(getResources().getString(R.string.Text_Please_Wait));
		progress.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (ProvisioningActivity.this.webView != null)
				{
					ProvisioningActivity.this.webView.stopLoading();
				}
			}
		});
        progress.show();

        // A malformed URI is only logged here.
        try {
	        SendWebRequest(token);
        }
        catch (URISyntaxException ex) {
        	Session.logMessage(logTag, "Bad URL", ex);
        }
	}

	protected void SendWebRequest(String token) throws URISyntaxException {
		// Locale text such as "en_US" is sent both as the lang query value and as the
		// Accept-Language header.
		String userLocale = Locale.getDefault().toString();

		String ActivationHost = getResources().getString(R.string.activation_host);
		String ActivationPage = getResources().getString(R.string.activation_page);
		// The port stays 443 when the port resource is missing or is not an integer.
		int ActivationPort = 443;
        
		try {
		    String portString = getResources().getString(R.string.activation_port);
		    ActivationPort = Integer.parseInt(portString);
		}
		catch (Exception ex)
		{
			// Missing or invalid port resource; keep the default port.
		}

		// Example: token "abc" with locale en_US gives the query "token=abc&lang=en_US".
		String query = "token=" + token + "&lang=" + userLocale;
		final URI url = new URI("https", "", ActivationHost, ActivationPort, ActivationPage, query, "");   

		final Map<String, String> headers = new HashMap<String,String>();
		headers.put("Content-Type", "text/plain; charset=utf-8");
		headers.put("Accept-Language", userLocale);
    
		// WebView methods must run on the UI thread, so the settings and the load are posted
		// there. Each call re-adds the bridge and a new client to the same WebView.
		this.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
	    		webView.getSettings().setJavaScriptEnabled(true);// Make sure JavaScript is enabled
	    		// The name HTMLOUT must match the object the script injected in onPageFinished
	    		// calls.
	    		webView.addJavascriptInterface(new LoadListener(), "HTMLOUT"); // Set class to process web view HTML
	    		webView.setWebViewClient(new WebViewClient() { // Set web response listeners

	    			
	    		    @Override
	    		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    		    	// Links beginning with http or file, which includes https, are loaded in
	    		    	// the same WebView; other schemes are dropped. Returning true stops the
	    		    	// WebView from handling the link itself.
	    		    	if (url.toLowerCase(Locale.getDefault()).startsWith("http") || url.toLowerCase(Locale.getDefault()).startsWith("https") || url.toLowerCase(Locale.getDefault()).startsWith("file")) {
	    		    		view.loadUrl(url);
	    		    	}
	    		        return true;
	    		    }
	    		    	
	    		    @Override
	    		    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	    		    	
	    		    	// Load failures appear as a dialog showing the WebView's own description.
	    		    	ShowMessageWithOk(description);
	    		    }

	    		    @Override
	    		    public void onReceivedSslError(WebView view, SslErrorHandler handler,
	    		      SslError error) {
	    		    	// Certificate problems are reported in a dialog.
	    		    	ShowMessageWithOk("Invalid Certificate");
	    		    } 
	    		    
	    		    
	    			// HTML is processed when page is loaded
		            @Override
		            public void onPageFinished(WebView view, String url) {

		                // Passes the whole document, wrapped again in html tags, to processHTML.
		                // This runs after every finished page, including pages reached by
		                // following links.
		                view.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
		            }
		            
		            @Override
		            public void onPageStarted(WebView view, String url, Bitmap favicon) {
		                super.onPageStarted(view, url, favicon);
		            }
	    	    });

	    		// toASCIIString gives the percent-encoded form of the URI.
	    		webView.loadUrl(url.toASCIIString(), headers);
	    	}
		});
	}
	
	/**
	 * Reads lines until the first non-empty one and decides on that line alone. An empty response,
	 * or a line with fewer than seven fields, ends in ERROR_SERVER; the short line does so through
	 * the index exception that the catch handles.
	 */
	protected int ParseResponse(String response ) {

		// Process was successful.  Read the return data and process the post.
		BufferedReader reader = new BufferedReader(new StringReader(response));
		String chunk;
	
		try {
			
			while ((chunk = reader.readLine()) != null) {
			    if (chunk.length() > 0 ) {
			    	
			    	// Fields 0 to 6 are required: extension, PIN, terminal id, billing id and
			    	// three terminal keys. Fields 7 to 12 are optional. split drops trailing empty
			    	// fields, so "101;1234;T1;55;1;2;3;" yields seven values and the defaults are
			    	// used for the rest.
			    	String [] values = chunk.split(";");										

			    	String userExtString = values[0];
			    	String userPinString = values[1];
			    	String terminalId = values[2];
			    	String billingIdString = values[3];
			    	String terminalKey1String = values[4];
			    	String terminalKey2String = values[5];
			    	String terminalKey3String = values[6];
					String ipAddress = null;
					String basePort = null;
					String sendSyncPacket = null;
					
					String gpsLatitude = null;
					String gpsLongitude = null;
					String showTopUpButton = null;

		    		
					if (values.length > 7) {
						ipAddress = values[7];
					ipAddress = ipAddress.replace(ParamIpv4, "");
                    ipAddress = ipAddress.replace(ParamIpv6, "");
					}
					
					if (values.length > 8) {
						basePort = values[8];
					}
					
					if (values.length > 9) {
						sendSyncPacket = values[9];
					}
					
					if (values.length > 10) {
						gpsLatitude = values[10];
					}
					
					if (values.length > 11) {
						gpsLongitude = values[11];
					}
					
					if (values.length > 12) {
						showTopUpButton = values[12];
					}
			    	
			    	// An empty required field rejects the line before any value is stored.
			    	if (!IsNullOrEmpty(userExtString) && !IsNullOrEmpty(userPinString) && !IsNullOrEmpty(terminalId) && !IsNullOrEmpty(billingIdString) && !IsNullOrEmpty(terminalKey1String) && !IsNullOrEmpty(terminalKey2String) && !IsNullOrEmpty(terminalKey3String)) {
			    		return ParseValues(userExtString, userPinString, terminalId, billingIdString, terminalKey1String, terminalKey2String, terminalKey3String, ipAddress, basePort, sendSyncPacket, gpsLatitude, gpsLongitude, showTopUpButton);
			    	}
			    	else {
			    		Session.logMessage(logTag, "Did not receive all parameters correctly. Auto-provision failed.");
			    		return ERROR_SERVER;
			    	}
			    }
			}
		}
		catch (IOException ex) {
			Session.logMessage(logTag, "IOException", ex);
			return ERROR_SERVER;
		} catch (Exception ex) {
			Session.logMessage(logTag, "Exception", ex);
			return ERROR_SERVER;
		}

		return ERROR_SERVER;	
	}
	
	/**
	 * Nothing is stored until all six numeric fields parse as longs, so a bad number leaves
	 * Preferences untouched. A missing server address or base port, or a base port that is not an
	 * integer, falls back to the ServerHub defaults. A latitude or longitude that fails to parse
	 * becomes 0.0.
	 */
	protected int ParseValues(String userExtString, String userPinString, String terminalId, String billingIdString, String terminalKey1String, String terminalKey2String, String terminalKey3String, String ipAddress, String basePort, String sendSyncPacket, String gpsLatitude, String gpsLongitude, String showTopUpButton) {
		
		try {
			long userExt = Long.parseLong(userExtString);
			long userPin = Long.parseLong(userPinString);
			long billingId = Long.parseLong(billingIdString);
			long terminalKey1 = Long.parseLong(terminalKey1String);
			long terminalKey2 = Long.parseLong(terminalKey2String);
			long terminalKey3 = Long.parseLong(terminalKey3String);
    		
			Preferences.setLong(Preference.UserExt, userExt);
			Preferences.setLong(Preference.UserPIN, userPin);
			Preferences.setString(Preference.TerminalID, terminalId);
			Preferences.setLong(Preference.BillingID, billingId);
			Preferences.setLong(Preference.TerminalPin1, terminalKey1);
			Preferences.setLong(Preference.TerminalPin2, terminalKey2);
			Preferences.setLong(Preference.TerminalPin3, terminalKey3);
			
			
			if (ipAddress != null) {
			    Preferences.setString(Preference.ServerIP, ipAddress);
			}
			else {
			    Preferences.setString(Preference.ServerIP, ServerHub.ServerIP);
			}
			
			if (basePort != null) {
			    try {
			        int basePortNumber = Integer.parseInt(basePort);
			        Preferences.setInt(Preference.BasePort, basePortNumber);
			    }
			    catch (NumberFormatException ex) {
			        Session.logMessage(logTag, "Base Port was not an integer", ex);
			        Preferences.setInt(Preference.BasePort, ServerHub.DefaultBasePort);
			    }
			}
			else {
			    Preferences.setInt(Preference.BasePort, ServerHub.DefaultBasePort);
			}

			// A sync value other than "0" or "1" ends in ERROR_SERVER after the earlier settings
			// have already been written, and ActivateApp is not run.
			if (sendSyncPacket != null) {
			
				if (sendSyncPacket.equalsIgnoreCase("0")) {
					Preferences.setBoolean(Preference.SendSyncPacket, false);
				}
				else if (sendSyncPacket.equalsIgnoreCase("1")) {
					Preferences.setBoolean(Preference.SendSyncPacket, true);
				}
				else {
					throw new IllegalArgumentException("Invalid SyncPacket Value received from Server");
				}
			}
		
			if (gpsLatitude != null) {
			    
			    try {
	                float latitude = Float.parseFloat(gpsLatitude);
	                Preferences.setFloat(Preference.GPSLatitude, latitude);
	            } catch (NumberFormatException e) {
	                Preferences.setFloat(Preference.GPSLatitude, 0.0f);
	            }
			}
			
			if (gpsLongitude != null) {
			    try {
			        float longitude = Float.parseFloat(gpsLongitude);
	                Preferences.setFloat(Preference.GPSLongitude, longitude);
	            } catch (NumberFormatException e) {
	                Preferences.setFloat(Preference.GPSLongitude, 0.0f);
	            }
			}
    		
    		// The success path runs ActivateApp, which closes this screen, before STATUS_OK is
    		// returned.
    		ActivateApp();
    		
    		return STATUS_OK;
		}
		catch (NumberFormatException ex) {
    		Session.logMessage(logTag, "Invalid parameter format. Auto-provision failed.");
    		return ERROR_SERVER;
		}
		catch (IllegalArgumentException iae) {
			// Invalid sync packet value; fall through to the server error
		}
	
		return ERROR_SERVER;
	}




    /**
     * Reports RESULT_OK to any caller waiting for a result, then closes.
     */
    public void Cancel(View view) {
    	
    	this.setResult(RESULT_OK);
    	this.finish();
    }
    
    /**
     * Shows the start button again so the user can submit once more.
     */
    private void ShowErrorMessage(String error) {
    	
    	textViewDisplayMessage.setTextColor(colourRed);
    	buttonLetsStart.setVisibility(View.VISIBLE);
    }
	
    public void ShowSuccessMessage(String message) {
    	
    	buttonLetsStart.setVisibility(View.GONE);
    	textViewDisplayMessage.setTextColor(colourBlue);
    	buttonCancel.setVisibility(View.VISIBLE);
    	buttonCancel.setText(MainActivity.Text_OK);
    }
	
	/**
	 * A string of spaces does not count as empty here.
	 */
	protected boolean IsNullOrEmpty(String string) {

		if (string == null || string.equalsIgnoreCase("")) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Instances are exposed to page JavaScript as HTMLOUT. Only processHTML carries the
	 * JavascriptInterface annotation, so it is the only method the page can call.
	 */
	protected class LoadListener {

		/**
		 * Removed from the received HTML, so a reply shown as preformatted text is compared as its
		 * raw text.
		 */
		protected static final String Head = "<html><head></head><body><pre style=\"word-wrap: break-word; white-space: pre-wrap;\">";
		protected static final String Tail = "</pre></body></html>";

		@JavascriptInterface
		public void processHTML(final String html)
		{
			// The bridge calls in on its own thread: the page is handled on the UI thread, which
			// shows the dialogs and finishes the activity.
			if (Looper.myLooper() != Looper.getMainLooper())
			{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						processHTML(html);
					}
				});
				return;
			}
			
			// Example: a document whose pre element holds only "TOKENEXPIRED" becomes
			// "TOKENEXPIRED".
			String responseStr = html.replace(Head, "").replace(Tail, "");
			
			if (responseStr.equalsIgnoreCase(WRONGPARAMETERS)) {
				ShowActivationFailure(Error_Wrong_PIN);
			}
			else if (responseStr.equalsIgnoreCase(WRONGTOKEN))
			{
				ShowActivationFailure(Error_Invalid_Token);
			}
			else if (responseStr.startsWith(TRYAGAIN)) {
				// webToken is the instance field set by Activate, so the retry resends the token
				// of the last attempt.
				ShowTryAgain(webToken);
			}
			else if (responseStr.equalsIgnoreCase(TOKENEXPIRED))
			{
				ShowActivationFailure(Error_Token_Expired);
			}
			else if (responseStr.startsWith(NEGATIVE)) {
				// "NEGATIVE;Account closed" shows "Account closed", while a plain "NEGATIVE" shows
				// an empty message.
				String serverMessage = "";
				String[] parts = responseStr.split(";");
				if (parts.length > 1) {
					serverMessage = parts[1];
				}
				ShowActivationFailure(serverMessage);
			}
			else if (ParseResponse(responseStr) != STATUS_OK) {
				ShowActivationFailure(Error_Server_Error);
			}
			
			// Every path ends by cancelling the progress dialog, which also stops the WebView
			// through the dialog's dismiss listener.
			if (progress != null)
			{
				progress.cancel();
			}
		}
	}
}
