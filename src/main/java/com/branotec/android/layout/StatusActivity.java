/*
 * Drives the status tab. It shows the user's number, registration status, caller ID, message
 * count, credit and app version from ServerHub.userInfo, and offers login, sync, top-up and Do Not
 * Disturb controls. Views, colours and texts are kept in static fields set in onCreate, so static
 * methods called from other classes can refresh the screen. Refreshes go through Handlers:
 * UpdateScreen posts to updateHandler, which runs PopulateScreen, and that calls
 * SetHumanReadableStatus to pick the status text and colour. Registration work is handed to a
 * CallManager service that is bound in onResume and unbound in onPause or onDestroy.
 */
package com.branotec.android.layout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.branotec.android.CallManager;
import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.R;
import com.branotec.android.Session;
import com.branotec.android.asynctask.SyncTask;
import com.branotec.android.network.ServerHub;
import com.branotec.android.protocol.UserStatus;

public class StatusActivity extends Activity {

    private static final String logTag = SettingsActivity.class.getName();

    // GUI Variables
    protected static Button buttonLogin;
    protected static TextView textViewVersion;
    protected static TextView textViewUserExtensionLabel;
    protected static TextView textViewUserExtension;
    protected static TextView textViewUserStatus;
    protected static TextView textViewCallerId;
    protected static TextView textViewNewMessages;
    protected static LinearLayout linearLayoutTopUp;
    protected static TextView textViewCreditBalance;
    protected static ToggleButton toggleButtonDoNotDisturb;
    protected static Button buttonSync;
    protected LinearLayout linearLayoutDummyFocus;

    // GUI Handlers
    protected static final Handler DisableNotDistrubHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (toggleButtonDoNotDisturb != null) {
                    toggleButtonDoNotDisturb.setChecked(false);
                }
            } catch (Exception e) {
                Session.logMessage(logTag, "Exception changing Do Not Disturb", e);
            }
        }
    };

    /**
     * Sets the status label to the String carried in msg.obj. UpdateStatus calls handleMessage
     * directly rather than posting, so the text changes on the caller's thread before UpdateStatus
     * returns.
     */
    protected static final Handler statusHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                String newStatus = (String) msg.obj;
                textViewUserStatus.setText(newStatus);

            } catch (Exception e) {
                Session.logMessage(logTag, "UpdateScreen from handler failed.", e);
            }
        }
    };

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * first loads this class. Posting to it lets background threads, such as the one started for
     * Do Not Disturb, have PopulateScreen run on that looper.
     */
    protected static final Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            PopulateScreen();
        }
    };

    /**
     * Switches to tab 3 only when user info is present and reports a waiting message; otherwise
     * the message is ignored.
     */
    protected static final Handler showVoicemailTabHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (ServerHub.userInfo != null && ServerHub.userInfo.HasMessage()) {
                MainActivity.SwitchTab(3);
            }
        }
    };

    // Variables and Colours
    protected static int colourBlack;
    protected static int colourGreen;
    protected static int colourOrange;
    protected static int colourRed;
    protected static String version;

    /**
     * Guards bind and unbind so each happens once: bindService returns early when already bound,
     * and unbindService skips the call when not bound, so the unbind in both onPause and onDestroy
     * is harmless.
     */
    private boolean isBound;

    // Call Manager
    private static CallManager callManagerService = new CallManager();

    /**
     * Swaps the bound service instance in and out of callManagerService.
     */
    ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            callManagerService = ((CallManager.LocalBinder) service).getService();
            Session.logMessage(logTag, "Call Service Connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            callManagerService = null;
            Session.logMessage(logTag, "Call Service has Crashed.");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Every step shares one try block, so an exception at any point, such as getPackageInfo
        // failing, skips the remaining lookups and LoadDetails and is only logged.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.status);

            // GUI Variables
            linearLayoutTopUp = (LinearLayout) findViewById(R.id.linearLayoutTopUp);
            buttonLogin = (Button) findViewById(R.id.buttonLogin);
            buttonSync = (Button) findViewById(R.id.buttonSync);
            textViewUserExtension = (TextView) findViewById(R.id.textViewUserExtension);
            textViewUserStatus = (TextView) findViewById(R.id.textViewUserStatus);
            textViewCallerId = (TextView) findViewById(R.id.textViewCallerId);
            textViewNewMessages = (TextView) findViewById(R.id.textViewNewMessages);
            textViewCreditBalance = (TextView) findViewById(R.id.textViewCreditBalance);

            // Logic Variables
            colourBlack = getResources().getColor(R.color.Black);
            colourGreen = getResources().getColor(R.color.Green);
            colourOrange = getResources().getColor(R.color.Orange);
            colourRed = getResources().getColor(R.color.Red);
            // Base URL for the account page; LoginUser appends the user's number and PIN to it as
            // query parameters.
            AccountPage = getResources().getString(R.string.account_page);
            Text_No_Connection = getResources().getString(R.string.Text_No_Connection);
            Text_Not_Connected = getResources().getString(R.string.Text_Not_Connected);
            Text_Invalid_Session = getResources().getString(R.string.Text_Invalid_Session);
            Text_PreActivation = getResources().getString(R.string.Text_PreActivation);
            Text_Active = getResources().getString(R.string.Text_Active);
            Text_Registered = getResources().getString(R.string.Text_Registered);
            Text_Not_Registered = getResources().getString(R.string.Text_Not_Registered);
            Text_Registering = getResources().getString(R.string.Text_Registering);
            Text_Wrong_PIN = getResources().getString(R.string.Text_Wrong_PIN);
            Text_Expired = getResources().getString(R.string.Text_Expired);
            Text_App_Number = getResources().getString(R.string.Text_App_Number);

            textViewVersion = (TextView) findViewById(R.id.textViewVersion);
            textViewUserExtensionLabel = (TextView) findViewById(R.id.textViewUserExtensionLabel);
            // The label text is set from a resource string rather than left as defined in the
            // layout.
            textViewUserExtensionLabel.setText(Text_App_Number);

            toggleButtonDoNotDisturb = (ToggleButton) findViewById(R.id.toggleButtonDoNotDisturb);
            // A ToggleButton flips its checked state before its click listener runs, so
            // ToggleDoNotDisturb later reads the state the user just chose.
            toggleButtonDoNotDisturb.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TryToggleDoNotDisturb();
                }
            });

            linearLayoutDummyFocus = (LinearLayout) findViewById(R.id.linearLayoutDummyFocusSettings);
            // versionName is cached in a static field and written to textViewVersion on each
            // PopulateScreen.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

            LoadDetails();

        } catch (Exception ex) {
            Session.logMessage(logTag, "Error creating SettingsActivity.", ex);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binding happens on every resume; the isBound flag keeps it from binding twice.
        bindService();
        PopulateScreen();
        // Moves focus onto the dummy layout so that no other view holds focus when the tab comes
        // back.
        linearLayoutDummyFocus.requestFocus();
        // Repeats the rule in SetHumanReadableStatus: the login button is hidden only while the
        // user is Registered.
        if(ServerHub.userInfo != null && ServerHub.userInfo.GetUserStatus() == UserStatus.Registered){
            buttonLogin.setVisibility(View.INVISIBLE);
        }else {
            buttonLogin.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        // Unbinding on pause pairs with the bind in onResume.
        unbindService();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unbindService();
        super.onDestroy();
    }

    public boolean IsOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Online only when an active network exists and is both available and connected; a null
        // NetworkInfo, meaning no active network, returns false.
        if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    public void ShowHelp(View v) {
        // The help button opens the account page through LoginUser.
        LoginUser();
    }

    protected static String AccountPage;
    public void LoginUser (){
        long number = Preferences.getLong(Preference.UserExt);
        long pin = Preferences.getLong(Preference.UserPIN);
        // For example, a stored number 123 and PIN 4567 give AccountPage + "?cli=123&pin=4567".
        OpenBrowser(AccountPage + "?cli=" + number + "&pin=" + pin);
    }

    public void OpenBrowser(String url) {
        // Launch a new web browser using the url
        Intent webViewIntent = new Intent(this, WebViewActivity.class);
        // WebViewActivity reads the address from the "EXTRA_URL" extra.
        webViewIntent.putExtra("EXTRA_URL", url);
        startActivity(webViewIntent);
    }

    /**
     * UpdateScreen only posts a message, so the screen is refreshed later on updateHandler's
     * looper, not inside this call.
     */
    public static void LoadDetails() {
        try {
            UpdateScreen();
        } catch (Exception ex) {
            Session.logMessage(logTag, "LoadDetails", ex);
        }
    }


    public void CreditTopUp(View view) {
        Intent topupIntent = new Intent(view.getContext(), TopUpActivity.class);
        startActivity(topupIntent);

    }

    public void ShowAdvanced(View v) {
        Intent advancedSettings = new Intent(v.getContext(), SettingsActivity.class);
        startActivity(advancedSettings);
    }

    /**
     * Goes through the same call and connectivity checks as a pressed login button, but leaves the
     * AutoRegister preference as it is.
     */
    public static void LoginAfterSessionExpired(){
        TryLogin();
    }

    protected boolean IsNullOrEmpty(String stringToCheck) {
        // Comparing with "" ignoring case matches exactly the empty string, so this is true for
        // null or "" and false for whitespace.
        return stringToCheck == null || stringToCheck.equalsIgnoreCase("");
    }

    public void LoginPress(View view) {
        // Pressing login turns auto registration back on, undoing the switch-off made when Do Not
        // Disturb is checked.
        Preferences.setBoolean(Preference.AutoRegister, true);
        TryLogin();
    }

    public static void TryLogin() {

        try {
            // Logging in while a call is active is skipped without any message to the user.
            if (Session.IsCallInProgress()) {
                return;
            }

            if (Session.IsOnline()) {
                // The status reads Registering and Do Not Disturb is unchecked before Login runs,
                // because a login always asks to register.
                UpdateStatus(Text_Registering);
                DisableNotDistrubHandler.sendMessage(new Message());
                Login(true);
            } else {
                // Offline: the user is told there is no internet and the status shows Not
                // Connected; no reconnect is attempted.
                MainActivity.ShowMessageWithOk(Session.AppStrings.Text_No_Internet_Connection);
                UpdateStatus(Text_Not_Connected);
            }
        } catch (Exception e) {
            Session.logMessage(logTag, "Login thread exception", e);
        }
    }

    /**
     * Calls Login directly, with none of the call-in-progress or connectivity checks done by
     * TryLogin.
     */
    public static void LoginAndReregister() {
        Login(true);
    }

    private static void Login(boolean register) {

        Session.logMessage("Session", "Login pressed");
        // Clearing userInfo first means any refresh before the reconnect completes shows Not
        // Connected in red and hides the top-up section.
        ServerHub.userInfo = null;
        // The listening socket is closed before asking the service to reconnect; register is
        // passed through as the second argument.
        callManagerService.KillListeningSocket();
        callManagerService.ReconnectToServer(true, register, true);

    }

    public void TryToggleDoNotDisturb() {

        if (Session.IsCallInProgress()) {
            // Do not disturb tried to be toggled mid call
            return;
        }

        if (Session.IsOnline()) {
            try {
                // The toggle work runs on a new thread; ToggleDoNotDisturb refreshes the screen by
                // posting through LoadDetails rather than touching views directly.
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        try {
                            ToggleDoNotDisturb();
                        } catch (Exception ex) {
                            Session.logMessage(logTag, "TryRegister", ex);
                        }
                    }
                });
                t.start();
            } catch (Exception ex) {
                Session.logMessage(logTag, "TryRegister", ex);
            }
        } else {
            // Offline, the toggle is unchecked at once and the status shows Not Connected.
            DisableNotDistrubHandler.handleMessage(new Message());
            UpdateStatus(Text_Not_Connected);
        }
    }

    public void ToggleDoNotDisturb() {
        try {

            // If Do Not Disturb is checked. Override the Auto Registration and unregister.
            if (toggleButtonDoNotDisturb.isChecked()) {
                Preferences.setBoolean(Preference.AutoRegister, false);
                callManagerService.Unregister();
            } else {
                Preferences.setBoolean(Preference.AutoRegister, true);
                TryRegister(true);
            }

            // Queues a screen refresh through updateHandler so the new registration state is shown
            // once the main thread handles it.
            LoadDetails();
        } catch (Exception ex) {
            Session.logMessage(logTag, "ToggleDoNotDisturb", ex);
        }
    }

    protected void TryRegister(boolean Force) {
        try {
            // Also sets AutoRegister to true, so any caller of TryRegister turns auto registration
            // back on.
            Preferences.setBoolean(Preference.AutoRegister, true);
            // Unlike Login, this neither clears userInfo nor closes the listening socket, and it
            // passes false for the first and third arguments.
            callManagerService.ReconnectToServer(false, Force, false);
        } catch (Exception ex) {
            Session.logMessage(logTag, "TryRegister", ex);
        }
    }

    public void TrySync(View v) {

        // Syncing is skipped silently while a call is in progress.
        if (Session.IsCallInProgress())
            return;

        // Connectivity is checked with Session.CheckConnectivity here, while login and Do Not
        // Disturb use Session.IsOnline.
        if (!Session.CheckConnectivity()) {
            UpdateStatus(Text_Not_Connected);
            return;
        }

        try {
            SyncTask syncTask = new SyncTask();
            syncTask.Execute(SyncTask.DO_IN_BACKGROUND);
        } catch (Exception ex) {
            Session.logMessage(logTag, "TrySync", ex);
        }
    }

    public static void UpdateStatus(String Status) {
        try {
            Message msg = new Message();
            msg.obj = Status;
            // Skips the update before onCreate has found the label; otherwise the handler sets the
            // text straight away.
            if (textViewUserStatus != null) {
                statusHandler.handleMessage(msg);
            }
        } catch (Exception ex) {
            Session.logMessage(logTag, "Exception UpdatingStatus.", ex);
        }
    }

    public static void UpdateScreen() {
        try {
            Message msg = new Message();
            // Posted rather than run directly, so it can be called from any thread that can reach
            // the handler.
            updateHandler.sendMessage(msg);
        } catch (Exception ex) {
            Session.logMessage(logTag, "Exception updating screen.", ex);
        }
    }


    /**
     * Status texts loaded from resources in onCreate; they are null until the activity has been
     * created once.
     */
    public static String Text_Registering;
    protected static String Text_No_Connection;
    protected static String Text_Not_Connected;
    protected static String Text_Invalid_Session;
    protected static String Text_PreActivation;
    protected static String Text_Active;
    protected static String Text_Registered;
    protected static String Text_Not_Registered;
    protected static String Text_Wrong_PIN;
    protected static String Text_Expired;
    protected static String Text_App_Number;

    private static void PopulateScreen() {

        try {

            // Before onCreate has run, the views are null, so the refresh quietly does nothing.
            if (textViewUserStatus == null) {
                return;
            }

            textViewVersion.setText(version);

            // Auto Sync Button
            if (Preferences.getBoolean(Preference.SendSyncPacket)) {
                buttonSync.setVisibility(View.VISIBLE);
            } else {
                buttonSync.setVisibility(View.INVISIBLE);
            }

            // Each refresh stores the current ServerHub.ServerIP in preferences.
            Preferences.setString(Preference.ServerIP, ServerHub.ServerIP);

            if (ServerHub.userInfo != null) {

                // Credit Top Up
                if (ServerHub.userInfo.GetUserStatus() == UserStatus.Registered || ServerHub.userInfo.GetUserStatus() == UserStatus.Active) {
                    if (ServerHub.userInfo.isPrepaid) {
                        linearLayoutTopUp.setVisibility(View.VISIBLE);
                    } else {
                        linearLayoutTopUp.setVisibility(View.INVISIBLE);
                    }
                } else {
                    linearLayoutTopUp.setVisibility(View.INVISIBLE);
                }

                // User Extension
                textViewUserExtension.setText("+" + ServerHub.userInfo.GetUserExt());

                // Caller ID
                if (ServerHub.userInfo.cid == 0) {
                    textViewCallerId.setText("+" + ServerHub.userInfo.GetUserExt());
                } else {
                    textViewCallerId.setText("" + ServerHub.userInfo.cid);
                }

                // Message Count
                textViewNewMessages.setText("" + ServerHub.userInfo.GetMessageCount());

                // Credit Balance
                String balance = ServerHub.userInfo.GetCreditDisplay();
                textViewCreditBalance.setText(balance);
            } else {
                // With no user info the label is turned red here, and SetHumanReadableStatus then
                // picks the Not Connected text.
                textViewUserStatus.setTextColor(colourRed);
                linearLayoutTopUp.setVisibility(View.INVISIBLE);
            }

            // SetHumanReadableStatus also sets the label colour and the login button's visibility
            // as side effects.
            textViewUserStatus.setText(SetHumanReadableStatus());


        } catch (Exception ex) {
            Session.logMessage(logTag, "Unable to update screen.", ex);
        }
    }

    protected static void ShowVoicemailTab() {
        Message msg = new Message();
        // Posted so the tab switch runs on the handler's looper; the handler decides whether to
        // switch.
        showVoicemailTabHandler.sendMessage(msg);
    }

    public void ShowMessage(String Message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The dialog cannot be cancelled with Back, so only OK closes it; its listener is empty
        // because AlertDialog buttons dismiss the dialog themselves.
        builder.setMessage(Message)
                .setCancelable(false)
                .setPositiveButton(MainActivity.Text_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    void bindService() {
        // Returns early while already bound, so repeated resumes do not create more connections.
        if (isBound)
            return;
        // Establish a connection with the call manager service.
        bindService(new Intent(this, CallManager.class), connection, Context.BIND_AUTO_CREATE);
        isBound = true;
    }

    void unbindService() {
        // Calling unbindService for a connection that is not bound throws
        // IllegalArgumentException, so the flag makes the second call from onDestroy a no-op.
        if (isBound) {
            // Detach our existing connection.
            unbindService(connection);
            isBound = false;
        }
    }

    public void SaveSettingsButtonClick(View v) {
        Intent theMainScreen = new Intent();
        // Sets an OK result with an empty Intent and then moves to tab 2.
        setResult(Activity.RESULT_OK, theMainScreen);
        MainActivity.SwitchTab(2);
    }

    private static String SetHumanReadableStatus()
    {
        // Starts from a visible login button and black text; only the Registered case hides the
        // button, and each other named status turns the text red, except Active, which turns it
        // orange.
        buttonLogin.setVisibility(View.VISIBLE);
        textViewUserStatus.setTextColor(colourBlack);

        String userStatus;

        if (ServerHub.userInfo == null) {
            textViewUserStatus.setTextColor(colourRed);
            userStatus = Text_Not_Connected;
        } else {

            switch (ServerHub.userInfo.GetUserStatus()) {
                // Status value 255 is shown as Not Registered in red.
                case 255:
                    textViewUserStatus.setTextColor(colourRed);
                    userStatus = Text_Not_Registered;
                    break;
                case UserStatus.Registered:
                    buttonLogin.setVisibility(View.INVISIBLE);
                    textViewUserStatus.setTextColor(colourGreen);
                    userStatus = Text_Registered;
                    break;
                case UserStatus.NoConnection:
                    textViewUserStatus.setTextColor(colourRed);
                    userStatus = Text_No_Connection;
                    break;
                case UserStatus.PreActivation:
                    textViewUserStatus.setTextColor(colourRed);
                    userStatus = Text_PreActivation;
                    break;
                case UserStatus.Expired:
                    textViewUserStatus.setTextColor(colourRed);
                    userStatus = Text_Expired;
                    break;
                case UserStatus.Active:
                    textViewUserStatus.setTextColor(colourOrange);
                    userStatus = Text_Active;
                    break;
                case UserStatus.InvalidSession:
                    textViewUserStatus.setTextColor(colourRed);
                    userStatus = Text_Invalid_Session;
                    break;
                case UserStatus.WrongPIN:
                    textViewUserStatus.setTextColor(colourRed);
                    userStatus = Text_Wrong_PIN;
                    break;
                case UserStatus.NotConnected:
                    textViewUserStatus.setTextColor(colourRed);
                    userStatus = Text_Not_Connected;
                    break;
                default:
                    // An unknown status code is shown as its number and keeps the black colour set
                    // above.
                    userStatus = ServerHub.userInfo.GetUserStatus() + "";
                    break;
            }
        }
        return userStatus;
    }
}
