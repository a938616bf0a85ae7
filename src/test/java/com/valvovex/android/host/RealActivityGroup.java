package com.valvovex.android.host;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Host setting: lets the framework's own ActivityGroup run, so tab activities are really started. */
@Implements(ActivityGroup.class)
public class RealActivityGroup extends ShadowActivity
{
}
