/*
 * Shows a web sign-up page and turns its callback link into the start of provisioning. onCreate
 * reads host, page and port from resources and builds a query from the phone number, an empty
 * prefix and the locale. LoginUser makes that query into an https URI, which OpenBrowser loads in
 * a WebView. Links from the page pass through shouldOverrideUrlLoading, where HandleWebToken
 * reduces an app-protocol link to a token and hands it to ProvisioningActivity. The menus offer
 * the same Enter Token route without a token, and the static instance lets Close finish this
 * screen from elsewhere.
 */
package com.valvovex.android.layout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.Session;
import com.branotec.android.layout.MainActivity;
import com.branotec.android.layout.ProvisioningActivity;
import com.valvovex.android.R;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

public class LinkPlusRegisterActivity extends Activity {
	private static final String logTag = LinkPlusRegisterActivity.class.getName();
	
	protected static final String MENU_ITEM_ENTER_TOKEN = "Enter Token";	
	
	/**
	 * Numbers longer than this keep their leading plus sign in TryGetPhoneNumber.
	 */
	protected static int maxDigits = 14;
	
	protected TelephonyManager telephonyManager;
	
	/**
	 * Set in onCreate to the most recently created screen; Close finishes that one if it is set.
	 */
	protected static LinkPlusRegisterActivity instance;
	
	protected static final int AutoProvisionCode = 11111;
	
	/**
	 * Filled from resources in onCreate and read by LoginUser, so LoginUser must run after they
	 * are set.
	 */
	protected static String ActivationHost;
	protected static String ActivationPage;
	protected static int ActivationPort;
	
	public static void Close() {
		if (LinkPlusRegisterActivity.instance != null) {
			LinkPlusRegisterActivity.instance.finish(); 
		}
	}
	
    @Override 
    public boolean onCreateOptionsMenu(Menu menu) { 
        // Creates menu items 
        final String[] MENU_ITEMS = new String[] {MENU_ITEM_ENTER_TOKEN};
        for (int i = 0; i < MENU_ITEMS.length; i++) {
            // Item ids and order come from the array index, so the single entry gets id 0.
            // Selection is matched by title, not by id.
            menu.add(Menu.NONE, i, i, MENU_ITEMS[i]);
        }
        return super.onCreateOptionsMenu(menu); 
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    { 
    	boolean handled = false;
    	// The token entry opens ProvisioningActivity with no token extra, unlike the web callback
    	// path.
    	if (item.getTitle() == MENU_ITEM_ENTER_TOKEN)
    	{
    		Intent provisioningIntent = new Intent(this, ProvisioningActivity.class);
	        startActivity(provisioningIntent);
       	    handled = true;
    	}
    	return handled;
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	// Only the registration web view gets the token entry.
    	if (v.getId() == R.id.webViewRegister)
		{
	    	 // Creates menu items 
	        final String[] MENU_ITEMS = new String[] {MENU_ITEM_ENTER_TOKEN};
	        for (int i = 0; i < MENU_ITEMS.length; i++) {
	            menu.add(Menu.NONE, i, i, MENU_ITEMS[i]);
	        }
		}
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	boolean handled = false;
    	if (item.getTitle() == MENU_ITEM_ENTER_TOKEN)
    	{
    		Intent provisioningIntent = new Intent(this, ProvisioningActivity.class);
	        startActivity(provisioningIntent);
       	    handled = true;
    	}
    	return handled;
    }
    
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        
        LinkPlusRegisterActivity.instance = this;
        
        telephonyManager = (TelephonyManager)getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);   
        
        ActivationHost = getResources().getString(R.string.activation_host);
        ActivationPage = getResources().getString(R.string.quick_register_page);
        
        // A missing or non-numeric port resource falls back to 443, the https default.
        try
        {
        	String portString = getResources().getString(R.string.activation_port);
            ActivationPort = Integer.parseInt(portString);
        }
        catch(Exception ex)
        {
        	Session.logMessage(logTag, "Invalid actiavtion port number. Using default 443.", ex);
        	ActivationPort = 443;
        }
        
        // onCreate sends the prefix empty. The locale part joins language and country, for example
        // en-US.
        String prefix = "";
    	String CLI = TryGetPhoneNumber();
		
		String loc = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();

		LinkPlusRegisterActivity.this.LoginUser(CLI, prefix, loc);
        
        // Comes after LoginUser because webView is only assigned inside OpenBrowser.
        registerForContextMenu(webView);
    }
            
	protected String GetIMEI(TelephonyManager telephonyManager)
	{
		String imei="" + telephonyManager.getDeviceId();
		return imei;
	}
	
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	boolean alreadyConfigured = Preferences.getBoolean(Preference.AlreadyConfigured);
        // Once setup is recorded as done, coming back to this screen just closes it.
        if(alreadyConfigured == true)
        {
        	finish();
        }
    }
    
	@Override
	public void onBackPressed() {
		// Back walks the web page history first. Only at the start of that history does it close
		// both the main screen and this one.
		if (this.webView.canGoBack() == true) {
			this.webView.goBack();
		} else {
			
			//Close the MainActivity
			if (MainActivity.getInstance() != null) {
				MainActivity.getInstance().finish();
			}
			
			finish();
		}
	}
	
    public void LoginUser(String CLI, String prefix, String LOC)
    {
    	URI uri;
    	try 
    	{
    		// Values are joined as given, for example cli=123456789&pf=&lang=en-US. The multi-part
    		// URI constructor quotes characters that are not allowed in a query.
    		String query = "cli=" + CLI + "&pf=" + prefix + "&lang=" + LOC;
			// When a host is given, the page string must be empty or start with a slash. Otherwise
			// this throws, the error is logged and nothing is loaded.
			uri = new URI("https",  "",  ActivationHost,  ActivationPort, ActivationPage,
					query,
		             "");
		} catch (URISyntaxException ex) 
		{
			Session.logMessage(logTag, "Invalid URI", ex);
			return;
		}
		
		OpenBrowser(uri);
    }
    
    WebView webView = null;
    
    public void OpenBrowser(URI uri)
    {
    	webView = (WebView) findViewById(R.id.webViewRegister);

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // JavaScript is turned on for the sign-up page.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
        	
        	@Override
        	public void onProgressChanged(WebView view, int newProgress) {
        		// While loading, the page is hidden behind the progress bar; at 100 percent the
        		// two swap.
        		if (newProgress == 100) {
        			progressBar.setVisibility(View.GONE);
        			webView.setVisibility(View.VISIBLE);
        		} else {
        			webView.setVisibility(View.GONE);
        			progressBar.setVisibility(View.VISIBLE);
        			progressBar.setProgress(newProgress);
        		}
        	}
        });
        
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				boolean handled = false;

				// https links are loaded in this same view, and the app's own links are handled here.
				// Returning true stops the view from loading them itself.
				if (url.startsWith("https://"))
				{
					handled = true;
					LinkPlusRegisterActivity.this.webView.loadUrl(url);
				}
				else if (url.startsWith(Session.AppStrings.AppProtocolLink))
				{
					handled = true;
					LinkPlusRegisterActivity.this.HandleWebToken(url);
				}

				// Any other scheme returns false, so the web view loads it itself.
				return handled;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
		
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onFormResubmission(WebView view, Message dontResend,
					Message resend) {
		
				super.onFormResubmission(view, dontResend, resend);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
		
				super.onPageFinished(view, url);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
		
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Shows a notice, then swaps the progress bar for the web view so the page area is
				// visible again.
				LinkPlusRegisterActivity.this.ShowMessageWithOk("Invalid Certificate");
				progressBar.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
			}

		});

		// toASCIIString percent-encodes any non-ASCII characters before loading.
		webView.loadUrl(uri.toASCIIString());
	}
            
	protected void HandleWebToken(String url)
	{
		// Example: a link made of the app prefix plus provision?webtoken=abc yields the token abc.
		// Every occurrence of each removed piece is stripped, and a link that lacks either piece
		// is ignored.
		if (url.contains(Session.AppStrings.AppProtocolLink)) {
			String token = url.replace(Session.AppStrings.AppProtocolLink, "");
			if (token.contains("provision")) {
				
				token = token.replace("provision", "");
				
				if (token.contains("?webtoken=")) {
					token = token.replace("?webtoken=", "");

					ShowRegistrationIntentWithToken(token);
				}
			}
		}
	}
	
    private boolean ShowMessageWithOk(String message)
    {
		boolean shown = false;
		// No dialog is built for a finishing screen, and false tells the caller that nothing was
		// shown.
		if (this.isFinishing()) {
			return shown;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		TextView textMessage = new TextView(this);
		textMessage.setText(message);
		textMessage .setGravity(Gravity.CENTER_HORIZONTAL);
		builder.setView(textMessage);
		builder.setPositiveButton(MainActivity.Text_OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				/* User clicked OK, so do nothing */
			}
		});

		builder.show();
		shown = true;
		
		return shown;
    }
    
	protected void ShowRegistrationIntentWithToken(String token)
	{	
		Intent provisioningIntent = new Intent(this, ProvisioningActivity.class);
	    // Excluding it from recents and finishing keep this page out of the task list and off the
	    // back stack.
	    provisioningIntent.putExtra("EXTRA_TOKEN", token);
	    provisioningIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	    startActivity(provisioningIntent);
	    finish();
	}
	
	protected String TryGetPhoneNumber()
	{
		TelephonyManager manager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		String phoneNumber = manager.getLine1Number();
		// Example: +123456789 becomes 123456789. A number longer than maxDigits keeps its plus,
		// and null or empty becomes an empty string.
		if (!IsNullOrEmpty(phoneNumber) && phoneNumber.length() <= maxDigits) {
			phoneNumber = manager.getLine1Number().replace("+", "");
		}
		if (IsNullOrEmpty(phoneNumber)) 
		{
			phoneNumber = "";
		}
		
		return phoneNumber;
	}
	
	protected boolean IsNullOrEmpty(String string) 
	{
		return string == null || string.equalsIgnoreCase("");
	}
}
