package com.valvovex.android.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host setting: lets the framework's own TabHost run, in place of Robolectric's stand-in that keeps
 * tabs in a list and never adds their indicators or content.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup
{
}
