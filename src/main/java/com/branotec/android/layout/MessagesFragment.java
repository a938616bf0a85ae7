/*
 * Shows one conversation and sends messages to it. The static contactUserext picks the number a
 * new instance opens: onCreate copies it and applies the dialling rules, and onResume writes it
 * back. LoadMessages reads the conversation's rows from the Messages table, marks them read while
 * the fragment is on screen, and hands them to MessagesAdapter, which uses five row layouts. Each
 * send path (text or SMS, voicemail recording, picked content, location) first checks
 * PromptForCountryCode, then stores an outbound row with status 5 through StoreMessage and starts
 * the matching uploader. The static instance and visible fields let other threads ask for a reload
 * through UpdateScreen, which runs it on the main thread.
 */
package com.branotec.android.layout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.R;
import com.branotec.android.Session;
import com.branotec.android.asynctask.FetchCoordinatesTask;
import com.branotec.android.database.AppDb;
import com.branotec.android.messaging.DbMessage;
import com.branotec.android.messaging.MessageType;
import com.branotec.android.network.ServerHub;
import com.branotec.android.support.Convert;
import com.branotec.android.support.FileSystem;
import com.branotec.android.uploader.DataMessageUploader;
import com.branotec.android.uploader.MessageUploader;
import com.branotec.android.uploader.SMSUploader;
import com.branotec.android.uploader.VoicemailUploader;
import com.branotec.android.voicemail.VoicemailEntry;
import com.branotec.android.voicemail.VoicemailPlayer;
import com.branotec.android.voicemail.VoicemailType;

import org.xiph.speex.OggSpeexWriter;
import org.xiph.speex.SpeexEncoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One conversation of the Messages tab: shows its messages and sends texts, SMS, voicemails,
 * pictures, videos, files and the location to the other party.
 */
public class MessagesFragment extends Fragment
{
	private static final String logTag = MessagesFragment.class.getName();

	/**
	 * Request codes go to startActivityForResult and come back in onActivityResult, where they
	 * choose the message type; any other code is sent as a file.
	 */
	protected static final int RequestPicture = 1;
	protected static final int RequestVideo = 2;
	protected static final int RequestFile = 3;

	/**
	 * View type ids returned by getItemViewType; they must stay in 0 to getViewTypeCount()-1, so a
	 * new row kind also needs that count raised.
	 */
	protected static final int RowFrom = 0;
	protected static final int RowTo = 1;
	protected static final int RowSmsFrom = 2;
	protected static final int RowSmsTo = 3;
	protected static final int RowAdvert = 4;

	/**
	 * Voicemails: narrowband Speex, 8 kHz mono, one 20 ms frame of 160 samples per Ogg packet.
	 */
	protected static final int SampleRate = 8000;
	/**
	 * 160 samples are 20 ms at 8000 samples a second (8000 × 0.020).
	 */
	protected static final int FrameSize = 160;
	protected static final int FrameMillis = 20;
	protected static final int SpeexMode = 0;
	protected static final int SpeexQuality = 8;

	/**
	 * The number of the conversation on screen, or the one to open next; never null.
	 */
	protected static volatile String contactUserext = "";

	/**
	 * True while a conversation is on screen (between onResume and onPause).
	 */
	protected static volatile boolean visible = false;

	/**
	 * The fragment whose view exists; touched on the main thread only.
	 */
	protected static MessagesFragment instance = null;

	/**
	 * Text and SMS choice to put in the entry field when the conversation with pendingNumber opens.
	 */
	protected static String pendingNumber = null;
	/**
	 * pendingText null means nothing is waiting; onCreateView clears all three fields whether or
	 * not it used them.
	 */
	protected static String pendingText = null;
	protected static boolean pendingSms = false;

	/**
	 * The number as the caller gave it, and as the messages store it (dialling rules applied).
	 */
	protected String rawNumber = "";
	/**
	 * rawNumber goes to the country code prompt and into new DbMessages; number is used for the
	 * Groups lookup, the uploaders and the header.
	 */
	protected String number = "";

	protected TextView textViewContactName;
	protected TextView textViewContactNumber;
	protected LinearLayout linearLayoutSendSMS;
	protected CheckBox checkBoxSendSMS;
	protected ListView listViewMessages;
	protected LinearLayout linearLayoutMenu;
	protected LinearLayout linearLayoutRecording;
	protected EditText editTextMessage;

	/**
	 * LoadMessages replaces the list as a whole instead of editing it, and the adapter reads it
	 * directly, so it must change only on the main thread and be followed by notifyDataSetChanged.
	 */
	protected ArrayList<MessageRow> rows = new ArrayList<MessageRow>();
	protected MessagesAdapter messagesAdapter;

	protected VoicemailPlayer voicemailPlayer = null;
	/**
	 * Id of the voicemail last started, so a second tap on the same row can stop it instead of
	 * restarting it.
	 */
	protected long playingMessageId = -1;

	/**
	 * volatile because the UI thread clears it and the recording thread polls it to know when to
	 * stop.
	 */
	protected volatile boolean recording = false;
	protected Thread recordingThread = null;
	/**
	 * Only the file name, relative to the voicemail outbox folder; StopRecording deletes or sends
	 * it.
	 */
	protected String recordingFileName = null;

	public static void SetContactUserext(String number)
	{
		// null becomes "" so onCreate and GetStoredNumber can call equals and startsWith on it.
		contactUserext = (number == null) ? "" : number;
	}

	public static String GetContactUserext()
	{
		return contactUserext;
	}

	protected static void SetPendingMessage(String number, String text, boolean sendAsSms)
	{
		// Kept in static fields, so the values outlive this instance and are used by the next
		// conversation view created.
		pendingNumber = number;
		pendingText = text;
		pendingSms = sendAsSms;
	}

	/**
	 * Re-reads the messages of the conversation on screen. Any thread may call it; it does nothing
	 * while no conversation view exists.
	 */
	public static void UpdateScreen()
	{
		// On the main thread the reload runs at once; from other threads it is posted, so views
		// are only touched on the main thread.
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			Refresh();
		}
		else
		{
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					Refresh();
				}
			});
		}
	}

	protected static void Refresh()
	{
		try
		{
			// Both fields are cleared in onDestroyView, so a reload that arrives after the view is
			// gone does nothing.
			if (instance != null && instance.listViewMessages != null)
			{
				instance.LoadMessages();
			}
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Exception updating screen", ex);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The static value is read once, at creation; a later SetContactUserext does not change
		// this instance.
		rawNumber = contactUserext;
		number = GetStoredNumber(rawNumber);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.messaging, container, false);

		textViewContactName = (TextView) view.findViewById(R.id.textViewContactName);
		textViewContactNumber = (TextView) view.findViewById(R.id.textViewContactNumber);
		linearLayoutSendSMS = (LinearLayout) view.findViewById(R.id.linearLayoutSendSMS);
		checkBoxSendSMS = (CheckBox) view.findViewById(R.id.checkBoxSendSMS);
		listViewMessages = (ListView) view.findViewById(R.id.listViewMessages);
		linearLayoutMenu = (LinearLayout) view.findViewById(R.id.linearLayoutMenu);
		linearLayoutRecording = (LinearLayout) view.findViewById(R.id.linearLayoutRecording);
		editTextMessage = (EditText) view.findViewById(R.id.editTextMessage);

		textViewContactName.setText(GetContactName());
		textViewContactNumber.setText(number);

		// The pending text is applied only when the conversation's number as given equals the
		// stored pendingNumber.
		if (pendingText != null && rawNumber.equals(pendingNumber))
		{
			editTextMessage.setText(pendingText);
			checkBoxSendSMS.setChecked(pendingSms);
		}
		// Cleared whether used or not, so stale text cannot appear in a later conversation.
		SetPendingMessage(null, null, false);

		boolean supportsSms = ServerHub.userInfo != null && ServerHub.userInfo.SupportsSMS();
		// The SMS box also shows when a pending message turned it on, so it can still be
		// unchecked.
		linearLayoutSendSMS.setVisibility((supportsSms || checkBoxSendSMS.isChecked()) ? View.VISIBLE : View.GONE);

		messagesAdapter = new MessagesAdapter();
		listViewMessages.setAdapter(messagesAdapter);

		listViewMessages.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				// The position indexes rows, the same list the adapter shows.
				MessageRow row = rows.get(position);

				if (row.type == MessageType.VOICEMAIL)
				{
					PlayVoicemail(row);
				}
				else if (row.type == MessageType.ADVERT)
				{
					startActivity(new Intent(getActivity(), AdvertActivity.class).putExtra(AdvertActivity.ExtraPhoneNumber, number));
				}
			}
		});

		listViewMessages.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id)
			{
				ShowMessageOptions(rows.get(position));
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});

		view.findViewById(R.id.linearLayoutSendButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SendTextMessage();
			}
		});

		// One listener serves the record button and the recording bar: a tap starts recording, the
		// next one stops and sends it.
		View.OnClickListener recordListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (recording)
				{
					StopRecording(true);
				}
				else
				{
					StartRecording();
				}
			}
		};
		view.findViewById(R.id.linearLayoutSendGraphic).setOnClickListener(recordListener);
		linearLayoutRecording.setOnClickListener(recordListener);

		((Button) view.findViewById(R.id.buttonShowMenu)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				linearLayoutMenu.setVisibility(linearLayoutMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});

		((Button) view.findViewById(R.id.buttonSelectPicture)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PickContent("image/*", RequestPicture);
			}
		});

		((Button) view.findViewById(R.id.buttonSendVideo)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PickContent("video/*", RequestVideo);
			}
		});

		((Button) view.findViewById(R.id.buttonSendFile)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PickContent("*/*", RequestFile);
			}
		});

		((Button) view.findViewById(R.id.buttonSendLocation)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				linearLayoutMenu.setVisibility(View.GONE);

				// A true result means the prompt was shown instead, and no location is fetched
				// now.
				if (!MainActivity.PromptForCountryCode(rawNumber, MainActivity.OperationCreateMessage))
				{
					new MessagesFetchCoordinatesTask(GetDialogActivity()).Execute();
				}
			}
		});

		// Set last, once every view field is assigned, so Refresh never sees a half-built view.
		instance = this;

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Back may return here from another conversation.
		contactUserext = number;
		// Set before loading so this load marks the messages read.
		visible = true;

		LoadMessages();
	}

	@Override
	public void onPause()
	{
		// Cleared first so a reload during or after pausing no longer marks messages read; an open
		// recording is discarded and playback stopped.
		visible = false;

		if (recording)
		{
			StopRecording(false);
		}

		if (voicemailPlayer != null && voicemailPlayer.isPlaying())
		{
			voicemailPlayer.Stop();
		}

		super.onPause();
	}

	@Override
	public void onDestroyView()
	{
		// Cleared only if no newer conversation view has replaced this one as the instance.
		if (instance == this)
		{
			instance = null;
		}

		// A null list view tells Refresh this view no longer exists.
		listViewMessages = null;

		super.onDestroyView();
	}

	/**
	 * Aliases ("##") are resolved over the network by the dialling rules, so they stay as given.
	 */
	protected static String GetStoredNumber(String number)
	{
		// An empty number is returned unchanged, as is an alias such as "##12".
		if (number.equals("") || number.startsWith("##"))
		{
			return number;
		}

		try
		{
			// Any exception here, including callDetails not being set yet, falls back to the
			// number as given.
			return ServerHub.callDetails.ApplyDiallingRules(number);
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Dialling rules failed", ex);
			return number;
		}
	}

	protected String GetContactName()
	{
		try
		{
			// A sender name recorded for the conversation wins over the phonebook name; any
			// failure shows the number.
			String from = Session.GetConversationFrom(number);

			if (from != null && !from.equals(""))
			{
				return from;
			}

			return Session.GetNameFromPhoneNumber(number);
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Name lookup failed", ex);
			return number;
		}
	}

	/**
	 * Reads the conversation's messages, oldest first, and while on screen marks them read.
	 */
	protected void LoadMessages()
	{
		ArrayList<MessageRow> newRows = new ArrayList<MessageRow>();
		// Stays -1 when the number has no Groups row; the message query then asks for GroupID -1
		// and the read-marking below is skipped.
		long groupId = -1;
		int newTextMessages = 0;
		int newVoicemails = 0;

		AppDb appDb = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;

		try
		{
			appDb = new AppDb();
			db = appDb.getWritableDatabase();

			// The LEFT JOIN keeps a group that has no Chats row; its counter columns are NULL,
			// which getInt reads as 0.
			cursor = db.rawQuery("SELECT Groups._id, Chats.NewTextMessages, Chats.NewVoicemails FROM Groups LEFT JOIN Chats ON Chats.GroupID=Groups._id WHERE Groups.Number=?",
					new String[] { number });

			if (cursor.moveToFirst())
			{
				groupId = cursor.getLong(0);
				newTextMessages = cursor.getInt(1);
				newVoicemails = cursor.getInt(2);
			}
			cursor.close();

			// The fixed-width date text sorts in time order, and _id keeps messages of the same
			// second in insert order.
			cursor = db.rawQuery("SELECT _id, Direction, Message, Type, Date, Status, Is_New, Reference FROM Messages WHERE GroupID=? ORDER BY Date, _id",
					new String[] { String.valueOf(groupId) });

			while (cursor.moveToNext())
			{
				MessageRow row = new MessageRow();
				row.id = cursor.getLong(0);
				row.direction = cursor.getInt(1);
				row.message = cursor.getString(2);
				row.type = cursor.getInt(3);
				row.date = cursor.getString(4);
				row.status = cursor.getInt(5);
				row.isNew = cursor.getInt(6) != 0;
				row.reference = cursor.getString(7);
				newRows.add(row);
			}
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Messages Table error!", ex);
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}

			// The database is closed before the helper that opened it.
			if (db != null && db.isOpen())
			{
				db.close();
			}

			if (appDb != null)
			{
				appDb.close();
			}
		}

		if (visible && groupId >= 0)
		{
			if (newTextMessages != 0)
			{
				// The text counter is set to 0, while the voicemail counter is changed by a
				// negative amount, e.g. 3 new voicemails pass -3.
				Session.UpdateChatNewTextMessages(groupId, 0);
			}

			if (newVoicemails > 0)
			{
				Session.UpdateChatNewVoicemails(groupId, -newVoicemails);
			}

			for (MessageRow row : newRows)
			{
				if (row.isNew)
				{
					Session.UpdateMessageIsNew(row.id, false);
					// The in-memory row is cleared too, so this load already shows it as read.
					row.isNew = false;
				}
			}
		}

		rows = newRows;
		messagesAdapter.notifyDataSetChanged();

		if (rows.size() > 0)
		{
			// Scrolls to the last row, the newest message.
			listViewMessages.setSelection(rows.size() - 1);
		}
	}

	protected void SendTextMessage()
	{
		String text = editTextMessage.getText().toString().trim();

		// Text that is empty after trimming sends nothing and leaves the field as it is.
		if (text.length() == 0)
		{
			return;
		}

		boolean sendAsSms = checkBoxSendSMS.isChecked();

		// The prompt reopens this conversation; the text waits in the entry field.
		if (MainActivity.PromptForCountryCode(rawNumber, MainActivity.OperationCreateMessage))
		{
			// Saved under the cleaned number so onCreateView of the reopened conversation can
			// match it against its own rawNumber.
			SetPendingMessage(Session.ReplaceInvalidDigits(rawNumber), text, sendAsSms);
			return;
		}

		long messageId = StoreMessage(text, sendAsSms ? MessageType.SMS : MessageType.TEXT, "");

		if (messageId < 0)
		{
			// StoreMessage has already shown the error.
			return;
		}

		if (sendAsSms)
		{
			new SMSUploader(messageId, number, text, "").Execute();
		}
		else
		{
			new MessageUploader(messageId, number, text, "").Execute();
		}

		// The field is cleared only after the message is stored and its upload started.
		editTextMessage.setText("");

		if (Preferences.getBoolean(Preference.HideKeyboardOnSendMessage))
		{
			InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(editTextMessage.getWindowToken(), 0);
		}

		LoadMessages();
	}

	/**
	 * Stores an outbound message with status 5 (sending) and dates the conversation; -1 on
	 * failure.
	 */
	protected long StoreMessage(String text, byte type, String reference)
	{
		// One UTC timestamp serves both the message and the conversation's latest date.
		String date = Convert.GetGMTString(Calendar.getInstance());

		// Direction 1 is outbound and status 5 is sending, which makes the adapter show the
		// progress bar.
		long messageId = Session.WriteMessageToDb(new DbMessage(rawNumber, 1, text, type, date, 5, false, reference, ""));

		if (messageId < 0)
		{
			MainActivity.ShowMessageWithOk(Session.AppStrings.Error_Error);
			return -1;
		}

		Session.UpdateChatLatestMessageDate(Session.GetConversationId(number), date);

		return messageId;
	}

	protected void StartRecording()
	{
		if (MainActivity.PromptForCountryCode(rawNumber, MainActivity.OperationCreateMessage))
		{
			return;
		}

		int bufferSize = AudioRecord.getMinBufferSize(SampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

		// Also replaces the negative error codes.
		if (bufferSize < FrameSize * 2 * 4)
		{
			// 160 samples × 2 bytes × 4 = 1280 bytes, room for four 20 ms frames (80 ms of audio).
			bufferSize = FrameSize * 2 * 4;
		}

		// The name joins the GMT time, the user's extension and the number, so each recording gets
		// its own file in the outbox folder.
		String fileName = Convert.GetGMTString(Calendar.getInstance()) + "_" + Preferences.getLong(Preference.UserExt) + "_" + number + ".spx";

		final AudioRecord audioRecord;
		final OggSpeexWriter writer;

		try
		{
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "AudioRecord failed", ex);
			MainActivity.ShowMessageWithOk(Session.AppStrings.Error_Recording_Voicemail);
			return;
		}

		try
		{
			if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
			{
				// Thrown so an uninitialised recorder takes the same cleanup and error path as a
				// failed constructor.
				throw new IllegalStateException("AudioRecord not initialised");
			}

			writer = new OggSpeexWriter(SpeexMode, SampleRate, 1, 1, false);
			writer.open(FileSystem.GetUserVoicemailOutboxDir() + fileName);
			writer.writeHeader("");

			audioRecord.startRecording();
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Recording failed", ex);
			// The recorder is released here because the recording thread, which releases it
			// otherwise, never starts.
			audioRecord.release();
			MainActivity.ShowMessageWithOk(Session.AppStrings.Error_Recording_Voicemail);
			return;
		}

		recordingFileName = fileName;
		// Set before the thread starts, since Record loops only while this is true.
		recording = true;

		recordingThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Record(audioRecord, writer);
			}
		});
		recordingThread.start();

		linearLayoutRecording.setVisibility(View.VISIBLE);
	}

	/**
	 * Runs on the recording thread until recording is cleared, then closes the recorder and the
	 * file.
	 */
	protected void Record(AudioRecord audioRecord, OggSpeexWriter writer)
	{
		SpeexEncoder encoder = new SpeexEncoder();
		// Same mode and rate as the Ogg header written in StartRecording.
		encoder.init(SpeexMode, SpeexQuality, SampleRate, 1);

		short[] frame = new short[FrameSize];
		// Holds one encoded frame; 320 bytes is the raw size of a frame (160 samples × 2 bytes).
		byte[] packet = new byte[FrameSize * 2];
		long start = System.currentTimeMillis();
		long frames = 0;

		try
		{
			while (recording)
			{
				// Keeps to real time where a read returns at once.
				long ahead = frames * FrameMillis - (System.currentTimeMillis() - start);
				// E.g. after 50 frames 1000 ms of audio are written; if only 900 ms have passed,
				// ahead is 100 and the thread sleeps 100 ms, then checks recording again.
				if (ahead > 0)
				{
					Thread.sleep(ahead);
					continue;
				}

				int read = 0;
				// Reads may return fewer samples than asked for, so they are added up until the
				// frame holds exactly 160 or recording stops.
				while (read < FrameSize && recording)
				{
					int count = audioRecord.read(frame, read, FrameSize - read);
					if (count < 0)
					{
						// Negative counts are AudioRecord error codes; throwing reaches the
						// cleanup in finally.
						throw new IllegalStateException("AudioRecord read error " + count);
					}
					read += count;
				}

				if (read < FrameSize)
				{
					// A frame cut short by stopping is dropped, not encoded.
					break;
				}

				encoder.processData(frame, 0, FrameSize);
				int length = encoder.getProcessedData(packet, 0);
				// One encoded frame is written as one Ogg packet.
				writer.writePacket(packet, 0, length);
				frames++;
			}
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Recording error", ex);
		}
		finally
		{
			try
			{
				// stop() can throw if the recorder never started recording; it is caught so
				// release and close still run.
				audioRecord.stop();
			}
			catch (Exception ex)
			{
				Session.logMessage(logTag, "AudioRecord stop failed", ex);
			}

			audioRecord.release();

			try
			{
				writer.close();
			}
			catch (Exception ex)
			{
				Session.logMessage(logTag, "Closing voicemail file failed", ex);
			}
		}
	}

	/**
	 * Ends the recording; send stores the voicemail and uploads it, otherwise the file is deleted.
	 */
	protected void StopRecording(boolean send)
	{
		// Cleared first so Record leaves its loop; the join waits up to 2 s for the file to be
		// closed, then carries on either way.
		recording = false;

		try
		{
			recordingThread.join(2000);
		}
		catch (InterruptedException ex)
		{
			Session.logMessage(logTag, "Interrupted stopping the recording", ex);
		}

		recordingThread = null;
		linearLayoutRecording.setVisibility(View.GONE);

		if (!send)
		{
			// The discard path onPause takes: the file is removed and nothing is stored.
			new File(FileSystem.GetUserVoicemailOutboxDir() + recordingFileName).delete();
			return;
		}

		// The stored reference is the file name alone; PlayVoicemail joins it to the outbox
		// folder.
		long messageId = StoreMessage(Session.AppStrings.TEXT_SENDING, MessageType.VOICEMAIL, recordingFileName);

		if (messageId < 0)
		{
			return;
		}

		new VoicemailUploader(messageId, new VoicemailEntry(recordingFileName, VoicemailType.OUTBOUND), "").Execute();

		LoadMessages();
	}

	protected void PlayVoicemail(MessageRow row)
	{
		if (voicemailPlayer != null && voicemailPlayer.isPlaying())
		{
			// Any playing voicemail is stopped before another one starts.
			voicemailPlayer.Stop();

			// A second tap on the playing voicemail only stops it.
			if (playingMessageId == row.id)
			{
				playingMessageId = -1;
				return;
			}
		}

		String path = row.reference;

		// Voicemails are stored by file name, relative to the inbox or outbox folder.
		if (!path.startsWith("/"))
		{
			// Direction 1 (outbound) resolves against the outbox folder, anything else against the
			// inbox; absolute paths are used as they are.
			path = ((row.direction == 1) ? FileSystem.GetUserVoicemailOutboxDir() : FileSystem.GetUserVoicemailInboxDir()) + path;
		}

		playingMessageId = row.id;
		voicemailPlayer = new VoicemailPlayer((int) row.id, row.direction, row.isNew, row.status, path);
		voicemailPlayer.Execute();
	}

	protected void PickContent(String mimeType, int requestCode)
	{
		linearLayoutMenu.setVisibility(View.GONE);

		if (MainActivity.PromptForCountryCode(rawNumber, MainActivity.OperationCreateMessage))
		{
			return;
		}

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType(mimeType);
		// CATEGORY_OPENABLE asks for content that openInputStream can read.
		intent.addCategory(Intent.CATEGORY_OPENABLE);

		try
		{
			// The choice comes back in onActivityResult with this request code.
			startActivityForResult(intent, requestCode);
		}
		catch (ActivityNotFoundException ex)
		{
			Session.logMessage(logTag, "No picker for " + mimeType, ex);
			MainActivity.ShowMessageWithOk(Session.AppStrings.TEXT_NOT_SUPPORTED);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled pick or a result without a URI sends nothing.
		if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
		{
			return;
		}

		try
		{
			SendContent(data.getData(), requestCode);
		}
		catch (Exception ex)
		{
			// Any failure reading, writing or sending the content ends with the upload-failed
			// message.
			Session.logMessage(logTag, "Sending the chosen content failed", ex);
			MainActivity.ShowMessageWithOk(Session.AppStrings.Error_Upload_Failed);
		}
	}

	/**
	 * Copies the chosen content into the user data folder and sends it as a picture, video or
	 * file.
	 */
	protected void SendContent(Uri uri, int requestCode) throws Exception
	{
		ContentResolver contentResolver = getActivity().getContentResolver();
		String fileName = GetDisplayName(contentResolver, uri);

		byte type;
		String caption;

		if (requestCode == RequestPicture)
		{
			// PNG if either the resolver's MIME type or the name's extension says so; every other
			// picture is sent as JPEG.
			boolean isPng = "image/png".equals(contentResolver.getType(uri)) || fileName.toLowerCase(Locale.US).endsWith(".png");
			type = isPng ? MessageType.PNG : MessageType.JPEG;
			caption = Session.AppStrings.TEXT_IMAGE;
		}
		else if (requestCode == RequestVideo)
		{
			type = MessageType.MP4;
			caption = Session.AppStrings.TEXT_VIDEO;
		}
		else
		{
			type = MessageType.BINARY;
			caption = Session.AppStrings.TEXT_FILE;
		}

		// The whole content is buffered in memory and then written in one call.
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		InputStream inputStream = contentResolver.openInputStream(uri);
		try
		{
			byte[] buffer = new byte[8192];
			int count;
			while ((count = inputStream.read(buffer)) > 0)
			{
				content.write(buffer, 0, count);
			}
		}
		finally
		{
			inputStream.close();
		}

		String dir = FileSystem.GetUserDataDir();

		// An earlier message may refer to a file of the same name.
		if (new File(dir + fileName).exists())
		{
			// A name that is already taken gets a millisecond prefix, e.g. "photo.jpg" becomes
			// "<millis>_photo.jpg".
			fileName = System.currentTimeMillis() + "_" + fileName;
		}

		if (!FileSystem.WriteBytesToFile(dir, fileName, content.toByteArray()))
		{
			MainActivity.ShowMessageWithOk(Session.AppStrings.Error_SD_Card);
			return;
		}

		// The absolute path is both the stored reference and the file the uploader sends.
		SendDataMessage(caption, type, dir + fileName);
	}

	protected static String GetDisplayName(ContentResolver contentResolver, Uri uri)
	{
		String name = null;
		Cursor cursor = null;

		try
		{
			// OpenableColumns.DISPLAY_NAME is the name the providing app shows for the content.
			cursor = contentResolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);

			if (cursor != null && cursor.moveToFirst())
			{
				name = cursor.getString(0);
			}
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "No display name for " + uri, ex);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		if (name == null)
		{
			// Without a display name, the URI's last path segment is used.
			name = uri.getLastPathSegment();
		}

		if (name != null)
		{
			// Directory parts are dropped, e.g. "a/b.png" becomes "b.png".
			name = new File(name).getName();
		}

		if (name == null || name.equals(""))
		{
			// A name that is still missing or empty becomes "file".
			name = "file";
		}

		return name;
	}

	/**
	 * filePath null sends the caption itself (location); otherwise the file's bytes.
	 */
	protected void SendDataMessage(String caption, byte type, String filePath)
	{
		// The location text is stored as it is, while a file's caption is stored in square
		// brackets; the uploader always gets the plain caption.
		String text = (filePath == null) ? caption : Convert.EncloseInSquareBrackets(caption);

		// A location has no file, so its reference is "".
		long messageId = StoreMessage(text, type, (filePath == null) ? "" : filePath);

		if (messageId < 0)
		{
			return;
		}

		new DataMessageUploader(messageId, number, caption, type, filePath, "").Execute();

		LoadMessages();
	}

	/**
	 * Tab contents are embedded; their dialogs need the hosting activity's window.
	 */
	protected Activity GetDialogActivity()
	{
		Activity activity = getActivity();

		// When the tab content is embedded in another activity, getParent() returns that activity,
		// which is the one used.
		return (activity.getParent() != null) ? activity.getParent() : activity;
	}

	protected void ShowMessageOptions(final MessageRow row)
	{
		final Context context = GetDialogActivity();

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.Text_Message_Options);
		builder.setItems(new String[] { getString(R.string.Text_Delete), getString(R.string.Text_Copy_Text) }, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// which follows the item array: 0 deletes the message, 1 copies its text.
				if (which == 0)
				{
					Session.DeleteMessageFromDb((int) row.id);
					// This runs on the main thread, so UpdateScreen reloads at once.
					UpdateScreen();
				}
				else
				{
					ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
					// The clip gets an empty label and the same text the bubble shows.
					clipboardManager.setPrimaryClip(ClipData.newPlainText("", GetDisplayText(row)));
				}
			}
		});
		builder.show();
	}

	protected static String GetDisplayText(MessageRow row)
	{
		String text = (row.message == null) ? "" : row.message;

		// Videos and files add a space and their file name after the stored text.
		if ((row.type == MessageType.MP4 || row.type == MessageType.BINARY) && row.reference != null && !row.reference.equals(""))
		{
			text = text + " " + new File(row.reference).getName();
		}

		return text;
	}

	/**
	 * Outbound messages only: status 5 is sending, 4 is unsent; sent and received show nothing.
	 * A voicemail's own text tells its status (Session.UpdateMessageStatusAndText).
	 */
	protected static String GetStatusText(MessageRow row)
	{
		if (row.type == MessageType.VOICEMAIL)
		{
			return "";
		}

		if (row.direction == 1 && row.status == 5)
		{
			// Status 5 also shows the progress bar in getView.
			return Session.AppStrings.TEXT_SENDING;
		}

		if (row.direction == 1 && row.status == 4)
		{
			return Session.AppStrings.Error_Upload_Failed;
		}

		return "";
	}

	/**
	 * Dates are stored in UTC as yyyy-MM-dd HH-mm-ss; shown local, with the date unless today.
	 */
	protected static String FormatDate(String date)
	{
		try
		{
			// Colons are turned into dashes, so a time written as HH:mm:ss parses the same as
			// HH-mm-ss.
			SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US);
			dbFormat.setTimeZone(TimeZone.getTimeZone(Convert.UTC));
			Date parsed = dbFormat.parse(date.replace(":", "-"));

			int flags = DateUtils.FORMAT_SHOW_TIME;
			if (!DateUtils.isToday(parsed.getTime()))
			{
				// Messages from other days also show the day and short month, never the year.
				flags |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_NO_YEAR;
			}

			return DateUtils.formatDateTime(Session.getContext(), parsed.getTime(), flags);
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Bad Date");
			// Text that cannot be parsed is shown as it is stored.
			return date;
		}
	}

	/**
	 * A scaled-down picture for the bubble, or null.
	 */
	protected static Bitmap LoadThumbnail(String path)
	{
		if (path == null || path.equals(""))
		{
			return null;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the picture's size, without decoding any pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		int sampleSize = 1;
		// E.g. 1280×960: 2 gives 640×480, still too large, and 4 gives 320×240, so sampleSize is
		// 4; an unreadable file gives -1 sizes, so it stays 1 and the decode below returns null.
		while (options.outWidth / sampleSize > 320 || options.outHeight / sampleSize > 320)
		{
			sampleSize *= 2;
		}

		options = new BitmapFactory.Options();
		// A power of two, as this loop always yields, is the step the decoder subsamples by.
		options.inSampleSize = sampleSize;

		return BitmapFactory.decodeFile(path, options);
	}

	protected static int GetRowType(MessageRow row)
	{
		if (row.type == MessageType.ADVERT)
		{
			return RowAdvert;
		}

		if (row.type == MessageType.SMS)
		{
			// Direction 1 is outbound.
			return (row.direction == 1) ? RowSmsTo : RowSmsFrom;
		}

		return (row.direction == 1) ? RowTo : RowFrom;
	}

	protected static class MessageRow
	{
		protected long id;
		protected int direction;
		protected String message;
		protected int type;
		protected String date;
		protected int status;
		protected boolean isNew;
		protected String reference;
	}

	protected class MessagesAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return rows.size();
		}

		@Override
		public Object getItem(int position)
		{
			return rows.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return rows.get(position).id;
		}

		@Override
		public int getViewTypeCount()
		{
			// Matches the five Row constants 0 to 4.
			return 5;
		}

		@Override
		public int getItemViewType(int position)
		{
			return GetRowType(rows.get(position));
		}

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			MessageRow row = rows.get(position);

			// ListView recycles only views of the same view type, so a recycled view already has
			// the layout this row needs.
			if (view == null)
			{
				int layout;
				switch (GetRowType(row))
				{
				case RowTo:
					layout = R.layout.message_to_listitem;
					break;
				case RowSmsFrom:
					layout = R.layout.message_sms_from_listitem;
					break;
				case RowSmsTo:
					layout = R.layout.message_sms_to_listitem;
					break;
				case RowAdvert:
					layout = R.layout.advert_messaging;
					break;
				default:
					layout = R.layout.message_from_listitem;
					break;
				}

				view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
			}

			((TextView) view.findViewById(R.id.textViewMessage)).setText(GetDisplayText(row));
			((TextView) view.findViewById(R.id.textViewMessageTime)).setText(FormatDate(row.date));

			// The advert row has none of the views below.
			TextView textViewDetails = (TextView) view.findViewById(R.id.textViewDetails);
			// findViewById returns null for views the layout lacks, which is how missing parts are
			// skipped.
			if (textViewDetails != null)
			{
				String status = GetStatusText(row);
				textViewDetails.setText(status);
				textViewDetails.setVisibility(status.equals("") ? View.GONE : View.VISIBLE);
			}

			ProgressBar progressBarSending = (ProgressBar) view.findViewById(R.id.progressBarSending);
			if (progressBarSending != null)
			{
				progressBarSending.setVisibility((row.direction == 1 && row.status == 5) ? View.VISIBLE : View.GONE);
			}

			ImageView imageViewAttachment = (ImageView) view.findViewById(R.id.imageViewAttachment);
			if (imageViewAttachment != null)
			{
				Bitmap bitmap = null;
				if (row.type == MessageType.JPEG || row.type == MessageType.PNG)
				{
					// The thumbnail is decoded on the UI thread every time the row is bound.
					bitmap = LoadThumbnail(row.reference);
				}

				imageViewAttachment.setImageBitmap(bitmap);
				// A null bitmap also clears a picture left over in a recycled view.
				imageViewAttachment.setVisibility((bitmap != null) ? View.VISIBLE : View.GONE);
			}

			return view;
		}
	}

	public class MessagesFetchCoordinatesTask extends FetchCoordinatesTask
	{
		public MessagesFetchCoordinatesTask(Activity activity)
		{
			super(activity, true);
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			super.onPostExecute(result);

			// isAdded() makes sure the fragment is still attached before it stores and sends
			// anything.
			if (result == SUCCESS && isAdded())
			{
				// Sent as "latitude,longitude" text with no file.
				SendDataMessage(latitude + "," + longitude, MessageType.GPS_COORDS, null);
			}
		}
	}
}
