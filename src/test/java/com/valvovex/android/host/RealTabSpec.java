package com.valvovex.android.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Host setting: lets the framework's own TabSpec keep its indicator and content. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec
{
}
