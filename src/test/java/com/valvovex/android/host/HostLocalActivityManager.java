/*
 * Robolectric shadow for LocalActivityManager that runs each tab's activity through an
 * ActivityController, keyed by the tab's id. startActivity builds an activity the first time an id
 * is asked for, makes the tab activity its parent and runs create, start and postCreate. It then
 * pauses the tab that was current and resumes the new one if the tab activity itself is resumed.
 * Resume and pause from the tab activity touch only the current tab, stop reaches every started
 * tab, and destroy ends them all and forgets them. The resumed map makes each pause or resume
 * happen once per change.
 */
package com.valvovex.android.host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Host setting: Robolectric cannot launch activities through ActivityThread, which the framework's
 * LocalActivityManager does for each tab. This starts each tab's activity the way Robolectric
 * starts activities, as a child of the tab activity, and keeps the framework's single-mode
 * lifecycle: only the current tab's activity is resumed.
 */
@Implements(LocalActivityManager.class)
public class HostLocalActivityManager
{
	private Activity parent;
	/**
	 * LinkedHashMap, so stop and destroy reach the tabs in the order they were started; resumed
	 * has the same keys and tracks each tab's state.
	 */
	private final Map<String, ActivityController<? extends Activity>> started = new LinkedHashMap<String, ActivityController<? extends Activity>>();
	private final Map<String, Boolean> resumed = new LinkedHashMap<String, Boolean>();
	private String currentId;
	private boolean parentResumed;

	/**
	 * singleMode is ignored: only one tab is ever resumed at a time.
	 */
	@Implementation
	protected void __constructor__(Activity parent, boolean singleMode)
	{
		this.parent = parent;
	}

	@Implementation
	protected Window startActivity(String id, Intent intent)
	{
		ActivityController<? extends Activity> controller = started.get(id);
		// A known id returns the activity already built, and its new intent is ignored.
		if (controller == null)
		{
			try
			{
				@SuppressWarnings("unchecked")
				Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
				controller = Robolectric.buildActivity(activityClass, intent);
			}
			catch (ClassNotFoundException ex)
			{
				throw new IllegalStateException(ex);
			}
			// Setting mParent makes getParent() of the tab's activity return the tab activity, as
			// under the framework.
			ReflectionHelpers.setField(Activity.class, controller.get(), "mParent", parent);
			controller.create().start().postCreate(null);
			started.put(id, controller);
			resumed.put(id, false);
		}
		// The old tab is paused before the new one resumes, so two tabs are never resumed
		// together.
		if (currentId != null && !currentId.equals(id))
		{
			Pause(currentId);
		}
		currentId = id;
		// Before the tab activity has resumed, the new tab only becomes current; dispatchResume
		// resumes it later.
		if (parentResumed)
		{
			Resume(id);
		}
		return controller.get().getWindow();
	}

	private void Pause(String id)
	{
		// Only called with ids in started, so the Boolean is never null here.
		if (resumed.get(id))
		{
			started.get(id).pause();
			resumed.put(id, false);
		}
	}

	private void Resume(String id)
	{
		if (!resumed.get(id))
		{
			started.get(id).resume().postResume();
			resumed.put(id, true);
		}
	}

	@Implementation
	protected Activity getActivity(String id)
	{
		ActivityController<? extends Activity> controller = started.get(id);
		return controller == null ? null : controller.get();
	}

	@Implementation
	protected Activity getCurrentActivity()
	{
		return currentId == null ? null : getActivity(currentId);
	}

	@Implementation
	protected String getCurrentId()
	{
		return currentId;
	}

	@Implementation
	protected void dispatchCreate(Bundle state)
	{
	}

	/**
	 * No tab state is saved, so tabs start fresh after a recreate.
	 */
	@Implementation
	protected Bundle saveInstanceState()
	{
		return null;
	}

	@Implementation
	protected void dispatchResume()
	{
		parentResumed = true;
		if (currentId != null)
		{
			Resume(currentId);
		}
	}

	@Implementation
	protected void dispatchPause(boolean finishing)
	{
		parentResumed = false;
		if (currentId != null)
		{
			Pause(currentId);
		}
	}

	@Implementation
	protected void dispatchStop()
	{
		// Every started tab is stopped, not only the current one.
		for (ActivityController<? extends Activity> controller : started.values())
		{
			controller.stop();
		}
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing)
	{
		for (ActivityController<? extends Activity> controller : started.values())
		{
			controller.destroy();
		}
		// Clearing the maps means a later startActivity for any id builds a new activity.
		started.clear();
		resumed.clear();
		currentId = null;
	}
}
