package com.valvovex.android.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

/** Host setting: lets the framework's own TabActivity run, with the TabHost of its layout. */
@SuppressWarnings("deprecation")
@Implements(TabActivity.class)
public class RealTabActivity extends RealActivityGroup
{
}
