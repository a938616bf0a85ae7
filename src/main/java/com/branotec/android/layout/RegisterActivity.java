/*
 * Loads the quick registration web page in a WebView and turns the provisioning link that the page
 * opens into a start of ProvisioningActivity. onCreate finds the WebView, builds an https URL from
 * string resources, the device's line number and its locale, and passes it to OpenBrowser.
 * OpenBrowser sets up the progress display and intercepts links that start with the app protocol
 * link; HandleWebToken then takes the token out of such a link. The options menu opens
 * ProvisioningActivity without a token. onResume closes the screen once the preferences say the
 * app is configured, and the static instance lets Close finish it from elsewhere.
 */
package com.branotec.android.layout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.R;
import com.branotec.android.Session;

import java.net.URI;
import java.util.Locale;

/**
 * Base sign-up screen: shows the quick registration page and hands the provisioning token from
 * the app's protocol link to ProvisioningActivity.
 */
public class RegisterActivity extends Activity
{
	private static final String logTag = RegisterActivity.class.getName();
	
	/**
	 * Both the menu item's title and the key that onOptionsItemSelected matches, so changing it
	 * changes both.
	 */
	protected static final String MENU_ITEM_ENTER_TOKEN = "Enter Token";
	
	/**
	 * Only onCreate sets this; Close() finishes the most recently created instance.
	 */
	protected static RegisterActivity instance;
	
	/**
	 * Null until onCreate's scan finds it; OpenBrowser and onBackPressed use it without a check.
	 */
	protected WebView webView;
	protected ProgressBar progressBar;
	
	/**
	 * Does nothing if no instance was ever created.
	 */
	public static void Close()
	{
		if (instance != null)
		{
			instance.finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		
		// Set before the page loads, so Close can finish this screen while it is still loading.
		instance = this;
		
		// The WebView that register.xml puts in the container (this R names no id for it).
		RelativeLayout container = (RelativeLayout) findViewById(R.id.relativeLayoutContainer);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		// The webView == null test stops the scan at the first WebView child.
		for (int i = 0; i < container.getChildCount() && webView == null; i++)
		{
			if (container.getChildAt(i) instanceof WebView)
			{
				webView = (WebView) container.getChildAt(i);
			}
		}
		
		String host = getResources().getString(R.string.activation_host);
		String page = getResources().getString(R.string.quick_register_page);
		int port;
		try
		{
			// A resource that is not a number throws NumberFormatException, which is caught here
			// so that port 443 is used instead.
			port = Integer.parseInt(getResources().getString(R.string.activation_port));
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Invalid activation port number. Using default 443.", ex);
			port = 443;
		}
		
		String cli = "";
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		try
		{
			// Any exception from the telephony call is caught and logged, and cli stays empty, so
			// the page still loads with an empty cli parameter.
			String line1 = manager.getLine1Number();
			if (line1 != null)
			{
				// Drops the plus sign, e.g. "+15550100" becomes "15550100".
				cli = line1.replace("+", "");
			}
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "No line number", ex);
		}
		
		// Gives e.g. "en-US", or "en-" when the locale has no country.
		String lang = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
		
		try
		{
			// The multi-argument URI constructor quotes characters that are illegal in a query,
			// and toASCIIString encodes non-ASCII ones; the query reads e.g.
			// "cli=15550100&pf=&lang=en-US".
			URI uri = new URI("https", null, host, port, page, "cli=" + cli + "&pf=&lang=" + lang, null);
			OpenBrowser(uri.toASCIIString());
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Invalid URI", ex);
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Closes once provisioning has finished.
		if (Preferences.getBoolean(Preference.AlreadyConfigured))
		{
			finish();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(Menu.NONE, 0, 0, MENU_ITEM_ENTER_TOKEN);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The item is matched by its title text, not by its id.
		if (MENU_ITEM_ENTER_TOKEN.equals(item.getTitle()))
		{
			startActivity(new Intent(this, ProvisioningActivity.class));
			return true;
		}
		return false;
	}
	
	@Override
	public void onBackPressed()
	{
		// Back moves through the page history first; at the first page it also closes the main
		// screen, which cannot be used unregistered.
		if (webView.canGoBack())
		{
			webView.goBack();
		}
		else
		{
			if (MainActivity.getInstance() != null)
			{
				MainActivity.getInstance().finish();
			}
			finish();
		}
	}
	
	protected void OpenBrowser(String url)
	{
		// JavaScript is enabled before the page loads.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int newProgress)
			{
				// The page is hidden while it loads; the bar shows 0 to 99 and gives way to the
				// page at 100.
				if (newProgress == 100)
				{
					progressBar.setVisibility(View.GONE);
					webView.setVisibility(View.VISIBLE);
				}
				else
				{
					webView.setVisibility(View.GONE);
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setProgress(newProgress);
				}
			}
		});
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Returning true keeps the WebView from loading the app link itself; false lets it
				// load any other URL as usual.
				if (url.startsWith(Session.AppStrings.AppProtocolLink))
				{
					HandleWebToken(url);
					return true;
				}
				return false;
			}
		});
		webView.loadUrl(url);
	}
	
	/**
	 * Expects "<app_protocol_link>provision?webtoken=N"; anything else is ignored.
	 */
	protected void HandleWebToken(String url)
	{
		// replace removes every occurrence of the link, e.g. link + "provision?webtoken=123"
		// leaves "provision?webtoken=123" and then the token "123".
		String token = url.replace(Session.AppStrings.AppProtocolLink, "");
		if (token.startsWith("provision?webtoken="))
		{
			Intent provisioningIntent = new Intent(this, ProvisioningActivity.class);
			provisioningIntent.putExtra(MainActivity.EXTRA_TOKEN, token.replace("provision?webtoken=", ""));
			provisioningIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			startActivity(provisioningIntent);
			// Finished so that going back from provisioning does not return to the registration
			// page.
			finish();
		}
	}
}
