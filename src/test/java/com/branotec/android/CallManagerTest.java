/*
 * Checks that creating CallManager registers two location listeners and destroying it removes
 * both.
 */
package com.branotec.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CallManagerTest
{
	@Test
	public void DestroyedServiceStopsTheLocationUpdates()
	{
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		ServiceController<CallManager> service = Robolectric.buildService(CallManager.class).create();
		// Two listeners after create, per this assertion; a change in how many providers are
		// requested must update it.
		assertEquals(2, shadowOf(locations).getLocationUpdateListeners().size());
		service.destroy();
		assertEquals(0, shadowOf(locations).getLocationUpdateListeners().size());
	}
}
