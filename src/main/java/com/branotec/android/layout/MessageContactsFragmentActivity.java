package com.branotec.android.layout;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.branotec.android.R;
import com.branotec.android.Session;

/**
 * Content of the Messages tab (tab 3): hosts the conversation list, one conversation, the
 * messaging contacts picker and the contact detail, switched through static methods.
 */
public class MessageContactsFragmentActivity extends FragmentActivity
{
	private static final String logTag = MessageContactsFragmentActivity.class.getName();

	/**
	 * Manager of the newest instance; null before the first onCreate and after its onDestroy.
	 */
	protected static FragmentManager fragmentManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.message_contacts);

		fragmentManager = getSupportFragmentManager();

		// A restored instance gets its fragments back from the saved state.
		if (savedInstanceState == null)
		{
			ShowConversationsFragment();
		}
	}

	@Override
	protected void onDestroy()
	{
		if (fragmentManager == getSupportFragmentManager())
		{
			fragmentManager = null;
		}

		super.onDestroy();
	}

	public static void ClearBackStack()
	{
		if (fragmentManager != null)
		{
			fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	public static void PopBackStack()
	{
		if (fragmentManager != null)
		{
			fragmentManager.popBackStack();
		}
	}

	public static void ShowConversationsFragment()
	{
		ShowFragment(new MessageConversationsFragment(), false);
	}

	/**
	 * Opens the conversation with the number on the Messages tab; Back returns to the previous
	 * fragment.
	 */
	public static void ShowMessagesFragment(String number)
	{
		// Some callers are on other tabs; switching creates this activity if it does not exist yet.
		// It resumes a conversation already shown, which puts its own number back: set ours after.
		MainActivity.SwitchTab(3);

		MessagesFragment.SetContactUserext(number);

		ShowFragment(new MessagesFragment(), true);
	}

	/**
	 * Opens the conversation with the text already in the entry field and the SMS box set as
	 * given.
	 */
	public static void ShowMessagesFragmentWithMessage(String number, String message, boolean sendAsSms)
	{
		MessagesFragment.SetPendingMessage(number, message, sendAsSms);

		ShowMessagesFragment(number);
	}

	public static void ShowMessageContactsFragment(boolean addToBackStack)
	{
		ShowFragment(new MessageContactsFragment(), addToBackStack);
	}

	public static void ShowViewMessageContactFragment(String contactId, String contactName)
	{
		Bundle bundle = new Bundle();
		bundle.putString("EXTRA_CONTACT_ID", contactId);
		bundle.putString("EXTRA_CONTACT_NAME", contactName);

		Fragment fragment = new ViewMessageContactFragment();
		fragment.setArguments(bundle);

		ShowFragment(fragment, true);
	}

	/**
	 * Reads only static flags, so any thread may call it.
	 */
	public static boolean IsMessagesHidden()
	{
		return !MessagesFragment.visible;
	}

	protected static void ShowFragment(Fragment fragment, boolean addToBackStack)
	{
		if (fragmentManager == null)
		{
			Session.logMessage(logTag, "No messages screen to show the fragment in");
			return;
		}

		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		fragmentTransaction.replace(R.id.fragment_content, fragment);

		if (addToBackStack)
		{
			fragmentTransaction.addToBackStack(null);
		}

		fragmentTransaction.commitAllowingStateLoss();
	}
}
