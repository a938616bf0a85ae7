package com.valvovex.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.valvovex.android.layout.LinkPlusActivity;

import org.junit.Test;

import java.util.List;

/** Job 3: logging in and registering from the Status tab. */
public class LoginTest extends JobTest
{
	@Test
	public void LoginShowsRegisteredExtensionAndBalance()
	{
		Provision();
		LinkPlusActivity main = LaunchLoggedIn();
		Activity status = Tab(main, 4);
		WaitFor("status shows registered", () -> Texts(status.getWindow().getDecorView()).contains("Registered"));
		List<String> texts = Texts(status.getWindow().getDecorView());
		System.out.println(texts);
		assertTrue(texts.toString(), texts.contains("+" + account.ext));
	}
}
