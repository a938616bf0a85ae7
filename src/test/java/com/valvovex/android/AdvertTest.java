package com.valvovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;

import com.branotec.android.layout.AdvertActivity;
import com.branotec.android.layout.CallActivity;
import com.branotec.android.network.ServerHub;
import com.valvovex.android.layout.LinkPlusActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.xiph.speex.OggSpeexWriter;
import org.xiph.speex.SpeexEncoder;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import stubs.StubServer;

/** Job 37: an advert from the stub, listed and played; the sponsored call carries its id. */
public class AdvertTest extends JobTest
{
	private static final long AdvertId = 7001;

	@Test
	public void PlayedAdvertSponsorsTheCallAndSkipPlacesAPlainOne() throws Exception
	{
		Provision();
		LinkPlusActivity main = LaunchLoggedIn();
		StubServer.Account sponsor = Stub.CreateAccount(false, 0);
		sponsor.callAnswer = StubServer.CALL_RING;
		assertTrue(Stub.SendAdvert(sponsor.ext, account.ext, AdvertId, 5, 2500, "2030-06-30 12-00-00",
				"Acme Travel", "Fly with Acme", Base64.decode(Png, Base64.DEFAULT), Spx()));

		// The Messages tab: the sponsor's conversation, then its advert row.
		Activity messages = Tab(main, 3);
		ListView conversations = (ListView) messages.findViewById(android.R.id.list);
		WaitFor("the conversation", () -> conversations.getChildCount() > 0);
		conversations.getChildAt(0).performClick();
		Idle();
		ListView thread = (ListView) messages.findViewById(R.id.listViewMessages);
		WaitFor("the advert row", () -> thread.getChildCount() > 0);
		assertTrue(Texts(thread).toString(), Texts(thread).contains("Fly with Acme"));
		thread.performItemClick(thread.getChildAt(0), 0, thread.getItemIdAtPosition(0));
		Intent adverts = NextStartedActivity();
		assertEquals(AdvertActivity.class.getName(), adverts.getComponent().getClassName());

		// The advert list shows sponsor, credit and expiry; the banner plays the advert, then calls.
		AdvertActivity list = Robolectric.buildActivity(AdvertActivity.class, adverts).setup().get();
		assertEquals(List.of("Acme Travel", "25.0/25.0", "2030-06-30 12-00-00"), Texts(Row(list)));
		Row(list).findViewById(R.id.imageViewBanner).performClick();
		WaitFor("the call after the advert", () -> list.isFinishing());
		ActivityController<CallActivity> call = Robolectric.buildActivity(CallActivity.class, NextStartedActivity()).setup();
		WaitFor("the sponsored routing", () -> Stub.GetRoutedAdvert(account.ext) == AdvertId);
		assertEquals(2400, Stub.GetAdvertCredit(AdvertId));
		EndCall(call);

		AdvertActivity again = Robolectric.buildActivity(AdvertActivity.class, adverts).setup().get();
		assertEquals("24.0/25.0", Texts(Row(again)).get(1));
		again.findViewById(R.id.buttonSkip).performClick();
		call = Robolectric.buildActivity(CallActivity.class, NextStartedActivity()).setup();
		WaitFor("the plain routing", () -> Stub.GetRoutedAdvert(account.ext) == 0);
		EndCall(call);
	}

	private void EndCall(ActivityController<CallActivity> call)
	{
		call.get().findViewById(R.id.endCallButton).performClick();
		WaitFor("the call ended", () -> call.get().isFinishing() && !ServerHub.callDetails.IsSponsoredCall());
		call.pause().stop().destroy();
	}

	/** The first advert row on screen. */
	private View Row(AdvertActivity list)
	{
		WaitFor("the advert listed", () -> list.getListView().getChildCount() > 0);
		return list.getListView().getChildAt(0);
	}

	/** Half a second of silence as an Ogg Speex file, the form the app plays. */
	private static byte[] Spx() throws Exception
	{
		File file = File.createTempFile("advert", ".spx");
		OggSpeexWriter writer = new OggSpeexWriter(0, 8000, 1, 1, false);
		writer.open(file.getPath());
		writer.writeHeader("");
		SpeexEncoder encoder = new SpeexEncoder();
		encoder.init(0, 8, 8000, 1);
		byte[] packet = new byte[200];
		for (int i = 0; i < 25; i++)
		{
			encoder.processData(new short[160], 0, 160);
			writer.writePacket(packet, 0, encoder.getProcessedData(packet, 0));
		}
		writer.close();
		byte[] spx = Files.readAllBytes(file.toPath());
		file.delete();
		return spx;
	}

	private static final String Png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=";
}
