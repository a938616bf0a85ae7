package com.valvovex.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.branotec.android.CallManager;
import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.R;
import com.branotec.android.Session;
import com.branotec.android.layout.MainActivity;
import com.branotec.android.layout.StatusActivity;
import com.branotec.android.network.ServerHub;
import com.valvovex.android.layout.LinkPlusActivity;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

/**
 * Base of the job tests: the stub server runs in-process, and this class does the host's part that
 * Robolectric leaves out (starting the services the app asks for, idling the main looper while a
 * job runs in the background).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest
{
	/** One stub for the whole run, on free ports. */
	protected static StubServer Stub;

	protected StubServer.Account account;

	/** The phone's address book, empty at the start of each test. */
	protected AddressBook addressBook;

	private final Map<ComponentName, ServiceController<? extends Service>> running = new HashMap<ComponentName, ServiceController<? extends Service>>();

	/**
	 * Each test is one run of the app: the statics that a new process starts without are reset (a
	 * started CallManager's flag would stop the app starting and binding it; Robolectric's unbind
	 * nulls the Status tab's CallManager, which Android does only when the service dies; a stale
	 * dialog that still counts as showing hides the next message; the keypad's last number; the call
	 * state), and Android's address book is there.
	 */
	@Before
	public void NewProcess() throws Exception
	{
		if (Stub == null)
		{
			Stub = new StubServer(0, 0);
		}
		if (System.getenv("APPDEBUG") != null)
		{
			ShadowLog.stream = System.out;
			ReflectionHelpers.setStaticField(Session.class, "DEBUG", true);
		}
		EndProcess();
		ReflectionHelpers.setStaticField(CallManager.class, "isStarted", false);
		ReflectionHelpers.setStaticField(StatusActivity.class, "callManagerService", new CallManager());
		ReflectionHelpers.setStaticField(MainActivity.class, "mainDialog", null);
		ReflectionHelpers.setStaticField(MainActivity.class, "loginDialog", null);
		ReflectionHelpers.setStaticField(Session.class, "LastNumberDialled", "");
		Session.SetCallInProgress(false);
		Session.SetIsRinging(false);
		CallManager.isAppHidden = false;
		addressBook = AddressBook.Install();
	}

	/**
	 * The process ends: its listener is stopped and the background tasks get up to 10 s to finish (a
	 * stopped listener's last pass closes the shared push socket, which may be the next one's). What
	 * they posted then runs, as Android would run it: an ended call's phone stops its unit timer
	 * there, which would otherwise tick into the next tests.
	 */
	@After
	public void EndProcess() throws InterruptedException
	{
		new CallManager().KillListeningSocket();
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 10000;
		while (tasks.getActiveCount() > 0 && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
		}
		Idle();
		ServerHub.userInfo = null;
	}

	/**
	 * Stores a stub account the way provisioning does, then starts the app process again so that
	 * Session.onCreate reads the provisioned base port.
	 */
	protected StubServer.Account Provision(StubServer.Account newAccount)
	{
		account = newAccount;
		Preferences.setLong(Preference.UserExt, Long.parseLong(account.ext));
		Preferences.setLong(Preference.UserPIN, account.pin);
		Preferences.setString(Preference.TerminalID, account.terminalId);
		Preferences.setLong(Preference.BillingID, account.billingId);
		Preferences.setLong(Preference.TerminalPin1, account.key1);
		Preferences.setLong(Preference.TerminalPin2, account.key2);
		Preferences.setLong(Preference.TerminalPin3, account.key3);
		Preferences.setString(Preference.ServerIP, StubServer.Ip);
		Preferences.setInt(Preference.BasePort, Stub.GetBasePort());
		Preferences.setBoolean(Preference.AlreadyConfigured, true);
		Preferences.setBoolean(Preference.AutoRegister, true);
		RestartApp();
		return account;
	}

	protected StubServer.Account Provision()
	{
		return Provision(Stub.CreateAccount(false, 10000));
	}

	protected void RestartApp()
	{
		((Session) RuntimeEnvironment.getApplication()).onCreate();
	}

	/** Launches the app as Android does and agrees to the licence if it is asked for. */
	protected LinkPlusActivity Launch()
	{
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), LinkPlusActivity.class);
		ActivityController<LinkPlusActivity> controller = Robolectric.buildActivity(LinkPlusActivity.class, launcher).setup();
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		if (eula != null && eula.isShowing() && !Preferences.getBoolean(Preference.AcceptEULA))
		{
			eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Idle();
		}
		RunStartedServices();
		return controller.get();
	}

	/** Launches the app and logs in with the Status tab's Login button. */
	protected LinkPlusActivity LaunchLoggedIn()
	{
		LinkPlusActivity main = Launch();
		Activity status = Tab(main, 4);
		status.findViewById(R.id.buttonLogin).performClick();
		WaitFor("registered at the stub", () -> Stub.IsRegistered(account.ext) && Session.IsLoggedIn());
		return main;
	}

	private static final int[] Digits = { R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
			R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9 };

	/** On the Keypad tab: clears the number, presses its digits, then a last key (Call or '#'). */
	protected void Press(Activity keypad, String digits, int lastKey)
	{
		keypad.findViewById(R.id.buttonErase).performLongClick();
		for (char digit : digits.toCharArray())
		{
			keypad.findViewById(Digits[digit - '0']).performClick();
		}
		keypad.findViewById(lastKey).performClick();
		Idle();
	}

	/** Switches the tab host to a tab and returns its activity. */
	protected Activity Tab(LinkPlusActivity main, int index)
	{
		main.getTabHost().setCurrentTab(index);
		Idle();
		return main.getLocalActivityManager().getActivity(main.getTabHost().getCurrentTabTag());
	}

	/** The next activity that the app started, from any of its screens. */
	protected Intent NextStartedActivity()
	{
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Android creates and starts each service the app asks for, once, and binds to it; Robolectric
	 * only records them (a bindService too). An IntentService is made for each start: it stops
	 * itself after its work.
	 */
	@SuppressWarnings("unchecked")
	protected void RunStartedServices()
	{
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
		{
			ServiceController<? extends Service> service = running.get(intent.getComponent());
			if (service != null && !(service.get() instanceof IntentService))
			{
				service.withIntent(intent).startCommand(0, 1);
				continue;
			}
			try
			{
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				service = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
				running.put(intent.getComponent(), service);
				IBinder binder = service.get().onBind(intent);
				if (binder != null)
				{
					shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(intent.getComponent(), binder);
				}
			}
			catch (ClassNotFoundException ex)
			{
				throw new AssertionError(ex);
			}
		}
	}

	protected void Idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits up to 20 s for a condition while the main looper runs what the background posts. */
	protected void WaitFor(String what, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 20000;
		while (true)
		{
			Idle();
			RunStartedServices();
			if (condition.getAsBoolean())
			{
				return;
			}
			assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException ex)
			{
				throw new AssertionError(ex);
			}
		}
	}

	/**
	 * Fetches a page that the app gave to a WebView from the stub's web part, as the WebView would:
	 * the same path and query, sent to the stub's port. A redirect is not followed: its target is
	 * returned. A plain-text page comes back as the document a WebView builds around it, which is
	 * what the app's JavaScript hands to its processHTML.
	 */
	protected static String FetchPage(String url) throws Exception
	{
		URI uri = new URI(url);
		URL local = new URL("https", StubServer.Ip, Stub.GetWebPort(), uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
		SSLContext trustAll = SSLContext.getInstance("TLS");
		trustAll.init(null, new TrustManager[] { new X509TrustManager()
		{
			public void checkClientTrusted(X509Certificate[] chain, String authType)
			{
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType)
			{
			}

			public X509Certificate[] getAcceptedIssuers()
			{
				return new X509Certificate[0];
			}
		} }, null);
		HttpsURLConnection connection = (HttpsURLConnection) local.openConnection();
		connection.setSSLSocketFactory(trustAll.getSocketFactory());
		connection.setHostnameVerifier((host, session) -> true);
		connection.setInstanceFollowRedirects(false);
		int status = connection.getResponseCode();
		if (status / 100 == 3)
		{
			return connection.getHeaderField("Location");
		}
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		in.close();
		String type = connection.getContentType();
		if (type != null && type.startsWith("text/plain"))
		{
			return "<html><head></head><body><pre style=\"word-wrap: break-word; white-space: pre-wrap;\">" + body + "</pre></body></html>";
		}
		return body;
	}

	/**
	 * Hands a page to the HTMLOUT JavaScript interface of an activity's WebView (the field webView
	 * of the class given) from another thread, as the WebView's bridge does.
	 */
	protected void ProcessHtml(Activity activity, Class<? extends Activity> declaring, String page) throws Exception
	{
		Field field = declaring.getDeclaredField("webView");
		field.setAccessible(true);
		Object htmlOut = shadowOf((WebView) field.get(activity)).getJavascriptInterface("HTMLOUT");
		Method processHtml = htmlOut.getClass().getMethod("processHTML", String.class);
		processHtml.setAccessible(true);
		Throwable[] failed = new Throwable[1];
		Thread bridge = new Thread(() ->
		{
			try
			{
				processHtml.invoke(htmlOut, page);
			}
			catch (Throwable ex)
			{
				failed[0] = ex;
			}
		});
		bridge.start();
		bridge.join();
		if (failed[0] != null)
		{
			throw new AssertionError(failed[0]);
		}
		Idle();
	}

	/** The texts of the visible text views under a view, in layout order. */
	protected static List<String> Texts(View view)
	{
		List<String> texts = new ArrayList<String>();
		CollectTexts(view, texts);
		return texts;
	}

	private static void CollectTexts(View view, List<String> texts)
	{
		if (view.getVisibility() != View.VISIBLE)
		{
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				CollectTexts(group.getChildAt(i), texts);
			}
		}
	}
}
