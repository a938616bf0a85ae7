/*
 * Drives the app against the stub server from a sponsor's advert to the call it sponsors. The
 * advert is opened from its message row in the Messages tab, which starts AdvertActivity. Its
 * banner shows a dialog that starts playback 2 s later and then places a call, which the stub must
 * route with the advert id while charging its credit. The test then replays the advert and cancels
 * it with Back, checking that no call follows, and finally deletes the advert and uses Skip, which
 * must route a call with no advert. Playback is followed through the static player field of
 * AlertDialogPlayAdvert.
 */
package com.valvovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.branotec.android.dialogs.AlertDialogPlayAdvert;
import com.branotec.android.layout.AdvertActivity;
import com.branotec.android.layout.CallActivity;
import com.branotec.android.network.ServerHub;
import com.valvovex.android.layout.LinkPlusActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.xiph.speex.OggSpeexWriter;
import org.xiph.speex.SpeexEncoder;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.StubServer;

/** Job 37: an advert from the stub, listed and played; the sponsored call carries its id. */
public class AdvertTest extends JobTest
{
	/**
	 * Id the advert is sent with, then expected in the stub's routing record and credit lookup.
	 */
	private static final long AdvertId = 7001;

	@Test
	public void PlayedAdvertSponsorsTheCallAndSkipPlacesAPlainOne() throws Exception
	{
		Provision();
		LinkPlusActivity main = LaunchLoggedIn();
		StubServer.Account sponsor = Stub.CreateAccount(false, 0);
		sponsor.callAnswer = StubServer.CALL_RING;
		// Credit 2500 shows as 25.0 in the list; the assertion checks that the stub accepted the
		// advert.
		assertTrue(Stub.SendAdvert(sponsor.ext, account.ext, AdvertId, 5, 2500, "2030-06-30 12-00-00",
				"Acme Travel", "Fly with Acme, call 0800-123-4567", Base64.decode(Png, Base64.DEFAULT), Spx()));

		// The Messages tab: the sponsor's conversation, then its advert row.
		Activity messages = Tab(main, 3);
		ListView conversations = (ListView) messages.findViewById(android.R.id.list);
		// The conversation list fills asynchronously, so the test polls rather than reading it at
		// once.
		WaitFor("the conversation", () -> conversations.getChildCount() > 0);
		conversations.getChildAt(0).performClick();
		Idle();
		ListView thread = (ListView) messages.findViewById(R.id.listViewMessages);
		WaitFor("the advert row", () -> thread.getChildCount() > 0);
		assertTrue(Texts(thread).toString(), Texts(thread).contains("Fly with Acme, call 0800-123-4567"));
		thread.performItemClick(thread.getChildAt(0), 0, thread.getItemIdAtPosition(0));
		Intent adverts = NextStartedActivity();
		assertEquals(AdvertActivity.class.getName(), adverts.getComponent().getClassName());

		// The advert list shows sponsor, credit and expiry; the banner plays the advert, then calls.
		AdvertActivity list = Robolectric.buildActivity(AdvertActivity.class, adverts).setup().get();
		assertEquals(List.of("Acme Travel", "25.0/25.0", "2030-06-30 12-00-00"), Texts(Row(list)));
		// Read before the click, so the assertSame below shows the click alone has not replaced
		// the player; playback waits for the 2 s delay.
		Object player = ReflectionHelpers.getStaticField(AlertDialogPlayAdvert.class, "player");
		Row(list).findViewById(R.id.imageViewBanner).performClick();
		// The dialog shows at once, its hyphenated number is one link, and playback starts 2 s later.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(List.of("0800-123-4567"), Links((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textViewMessage)));
		assertSame(player, ReflectionHelpers.getStaticField(AlertDialogPlayAdvert.class, "player"));
		// Advancing the main looper 2 s releases the delayed start of playback.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The list finishes once playback ends and the call is started.
		WaitFor("the call after the advert", () -> list.isFinishing());
		ActivityController<CallActivity> call = Robolectric.buildActivity(CallActivity.class, NextStartedActivity()).setup();
		WaitFor("the sponsored routing", () -> Stub.GetRoutedAdvert(account.ext) == AdvertId);
		// One call charged 100 of the 2500, shown later as 24.0/25.0.
		assertEquals(2400, Stub.GetAdvertCredit(AdvertId));
		EndCall(call);

		// A fresh activity from the same intent reloads the advert, so its row shows the reduced
		// credit.
		AdvertActivity again = Robolectric.buildActivity(AdvertActivity.class, adverts).setup().get();
		assertEquals("24.0/25.0", Texts(Row(again)).get(1));

		// Back while the advert plays (its first sound held until then) stops it: no call follows.
		CountDownLatch back = new CountDownLatch(1);
		// Blocks the audio writer on its first write until Back, so playback is still running when
		// the dialog is cancelled.
		ShadowAudioTrack.OnAudioDataWrittenListener hold = (track, data, format) -> Await(back);
		ShadowAudioTrack.addAudioDataListener(hold);
		try
		{
			Row(again).findViewById(R.id.imageViewBanner).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			ShadowDialog.getLatestDialog().onBackPressed();
			// The dialog's cancel listener, which stops the player, runs from the main looper.
			shadowOf(Looper.getMainLooper()).idle();
		}
		finally
		{
			// Released in finally so the blocked audio thread always resumes, and the listener is
			// removed so later tracks are not held.
			back.countDown();
			ShadowAudioTrack.removeAudioDataListener(hold);
		}
		WaitFor("the advert stopped", () -> ((AsyncTask<?, ?, ?>) ReflectionHelpers.getStaticField(AlertDialogPlayAdvert.class, "player")).getStatus() == AsyncTask.Status.FINISHED);
		assertFalse(again.isFinishing());
		// No activity started after the cancelled playback, so no call was placed.
		assertNull(NextStartedActivity());

		// A long press on the header deletes the advert: the press is consumed and the list drops it.
		assertTrue(Row(again).findViewById(R.id.relativeLayoutHeader).performLongClick());
		assertEquals(0, again.getListView().getCount());
		again.findViewById(R.id.buttonSkip).performClick();
		call = Robolectric.buildActivity(CallActivity.class, NextStartedActivity()).setup();
		// The stub records 0 as the advert of a call placed without one.
		WaitFor("the plain routing", () -> Stub.GetRoutedAdvert(account.ext) == 0);
		EndCall(call);
	}

	/**
	 * Clicks end, waits until the activity finishes and the call details no longer mark a
	 * sponsored call, then runs the rest of the lifecycle so the next call starts from a cleared
	 * state.
	 */
	private void EndCall(ActivityController<CallActivity> call)
	{
		call.get().findViewById(R.id.endCallButton).performClick();
		WaitFor("the call ended", () -> call.get().isFinishing() && !ServerHub.callDetails.IsSponsoredCall());
		call.pause().stop().destroy();
	}

	/** The texts of the links in a text view. */
	private static List<String> Links(TextView view)
	{
		Spanned text = (Spanned) view.getText();
		List<String> links = new ArrayList<String>();
		// A hyphenated number must form a single span, so the list holds one whole number rather
		// than pieces.
		for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class))
		{
			links.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
		}
		return links;
	}

	private static void Await(CountDownLatch latch)
	{
		try
		{
			// Capped at 20 s, so a missed countDown cannot block the audio thread forever; the
			// boolean result is ignored.
			latch.await(20, TimeUnit.SECONDS);
		}
		catch (InterruptedException ex)
		{
			// The listener lambda cannot throw a checked exception, so an interruption fails the
			// test instead.
			throw new AssertionError(ex);
		}
	}

	/** The first advert row on screen. */
	private View Row(AdvertActivity list)
	{
		// Rows are laid out asynchronously; waits until the first exists before returning it.
		WaitFor("the advert listed", () -> list.getListView().getChildCount() > 0);
		return list.getListView().getChildAt(0);
	}

	/** Half a second of silence as an Ogg Speex file, the form the app plays. */
	private static byte[] Spx() throws Exception
	{
		File file = File.createTempFile("advert", ".spx");
		// Narrowband mono at 8000 Hz with one frame per packet and no VBR, matching the encoder
		// below.
		OggSpeexWriter writer = new OggSpeexWriter(0, 8000, 1, 1, false);
		writer.open(file.getPath());
		writer.writeHeader("");
		SpeexEncoder encoder = new SpeexEncoder();
		encoder.init(0, 8, 8000, 1);
		byte[] packet = new byte[200];
		// 25 frames of 160 samples is 4000 samples, half a second at 8000 Hz.
		for (int i = 0; i < 25; i++)
		{
			encoder.processData(new short[160], 0, 160);
			// getProcessedData returns the byte count of the encoded frame, so each Ogg packet
			// holds only those bytes.
			writer.writePacket(packet, 0, encoder.getProcessedData(packet, 0));
		}
		writer.close();
		byte[] spx = Files.readAllBytes(file.toPath());
		file.delete();
		return spx;
	}

	private static final String Png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=";
}
