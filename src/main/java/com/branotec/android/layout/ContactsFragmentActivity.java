/*
 * Hosts the contacts screens in one container. onCreate sets the layout, caches the support
 * fragment manager and places a new ContactsFragment in fragment_content. ShowViewContactFragment
 * swaps in a ViewContactFragment whose arguments carry the contact id and name, and puts the
 * transaction on the back stack so Back returns to the list. Both methods commit with
 * commitAllowingStateLoss, so the commit is allowed even after the activity's state has been
 * saved.
 */
package com.branotec.android.layout;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.branotec.android.R;

public class ContactsFragmentActivity extends FragmentActivity
{

    /**
     * Tag for finding the list fragment in the manager.
     */
    private static final String ContactsFragmentTag = "TagContactsFragment";

    private static final String ViewContactFragmentTag = "TagViewContactFragment";

    /**
     * This activity's own manager, set in onCreate.
     */
    protected FragmentManager fragmentManager = null;

    public ContactsFragmentActivity()
    {
        super();
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.contact_fragment_display);

        // Must be set before ShowContactsFragment, which uses it.
        fragmentManager = getSupportFragmentManager();

        ShowContactsFragment();
    }

    public void ShowContactsFragment()
    {
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        final Fragment frag = fragmentManager.findFragmentByTag(ContactsFragmentTag);

        // Add when no list fragment is tagged yet, replace otherwise; either way a fresh
        // ContactsFragment is shown.
        if (frag == null)
        {
            fragmentTransaction.add(R.id.fragment_content, new ContactsFragment(), ContactsFragmentTag);
        }
        else
        {
            fragmentTransaction.replace(R.id.fragment_content, new ContactsFragment(), ContactsFragmentTag);
        }

        fragmentTransaction.commitAllowingStateLoss();
    }

    public void ShowViewContactFragment(final String contactId, final String contactName)
    {
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        Fragment frag = fragmentManager.findFragmentByTag(ViewContactFragmentTag);

        // The back stack entry lets Back undo this replace and return to the list.
        fragmentTransaction.addToBackStack(null);

        if (frag == null)
        {
            // The new fragment reads the contact from these two argument keys.
            final Bundle bundle = new Bundle();
            bundle.putString("EXTRA_CONTACT_ID", contactId);
            bundle.putString("EXTRA_CONTACT_NAME", contactName);

            frag = new ViewContactFragment();
            frag.setArguments(bundle);
        }
        else
        {
            frag.getArguments().putString("EXTRA_CONTACT_ID", contactId);
            frag.getArguments().putString("EXTRA_CONTACT_NAME", contactName);
        }

        fragmentTransaction.replace(R.id.fragment_content, frag);

        fragmentTransaction.commitAllowingStateLoss();
    }

}
