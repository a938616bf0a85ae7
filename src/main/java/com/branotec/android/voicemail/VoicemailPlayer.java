package com.branotec.android.voicemail;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.branotec.android.Session;
import com.branotec.android.asynctask.AbstractAsyncTask;
import com.branotec.android.support.FileSystem;

import org.xiph.speex.SpeexDecoder;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Plays an Ogg Speex voicemail (.spx) through an AudioTrack, publishing progress 0..100 by packets.
 * The result is true when the file played to its end.
 */
public class VoicemailPlayer extends AbstractAsyncTask<Void, Integer, Boolean>
{
	private static final String logTag = VoicemailPlayer.class.getName();
	
	/**
	 * When playback started, in epoch milliseconds.
	 */
	protected long startTime;
	
	protected int messageId;
	protected boolean isNew;
	protected String filePath;
	
	protected volatile boolean playing = false;
	protected volatile boolean stopped = false;
	
	/**
	 * @param filePath absolute path of the .spx file
	 */
	public VoicemailPlayer(int messageId, int direction, boolean isNew, int status, String filePath)
	{
		this.messageId = messageId;
		this.isNew = isNew;
		this.filePath = filePath;
	}
	
	public boolean isPlaying()
	{
		return playing;
	}
	
	public void Stop()
	{
		stopped = true;
	}
	
	@Override
	protected void onPreExecute()
	{
		// Set before the background work starts, so a second tap finds the player busy.
		playing = true;
		startTime = System.currentTimeMillis();
	}
	
	@Override
	protected Boolean doInBackground(Void... params)
	{
		AudioTrack track = null;
		
		try
		{
			byte[] file = FileSystem.ReadBytesFromFile(filePath);
			
			if (file == null)
				return false;
			
			ArrayList<byte[]> packets = ReadOggPackets(file);
			
			// Packet 0 is the Speex header, packet 1 the comments.
			if (packets.size() < 2)
				return false;
			
			ByteBuffer header = ByteBuffer.wrap(packets.get(0)).order(ByteOrder.LITTLE_ENDIAN);
			int sampleRate = header.getInt(36);
			int mode = header.getInt(40);
			int channels = header.getInt(48);
			int framesPerPacket = Math.max(1, header.getInt(64));
			
			SpeexDecoder decoder = new SpeexDecoder();
			decoder.init(mode, sampleRate, channels, true);
			
			int channelConfig = (channels == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
			int bufferSize = Math.max(AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT), 3200);
			track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
			track.play();
			
			// Room for the decoded frames of one packet: up to 640 samples a frame (ultra-wideband).
			byte[] pcm = new byte[framesPerPacket * 640 * 2 * channels];
			int audioPackets = packets.size() - 2;
			
			for (int i = 0; i < audioPackets && !stopped; i++)
			{
				byte[] packet = packets.get(i + 2);
				decoder.processData(packet, 0, packet.length);
				
				for (int frame = 1; frame < framesPerPacket; frame++)
					decoder.processData(false);
				
				int length = decoder.getProcessedData(pcm, 0);
				track.write(pcm, 0, length);
				
				publishProgress((i + 1) * 100 / audioPackets);
			}
			
			if (stopped)
				return false;
			
			if (isNew)
				Session.UpdateMessageIsNew(messageId, false);
			
			return true;
		}
		catch (Exception ex)
		{
			Session.logMessage(logTag, "Playback Exception", ex);
			
			return false;
		}
		finally
		{
			if (track != null && track.getState() == AudioTrack.STATE_INITIALIZED)
			{
				track.stop();
				track.release();
			}
			
			playing = false;
		}
	}
	
	/**
	 * Splits an Ogg stream into its packets: each page is "OggS", 22 header bytes, the segment
	 * count, the segment sizes and the data; a segment shorter than 255 bytes ends a packet.
	 */
	protected static ArrayList<byte[]> ReadOggPackets(byte[] file)
	{
		ArrayList<byte[]> packets = new ArrayList<byte[]>();
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		int position = 0;
		
		while (position + 27 <= file.length && file[position] == 'O' && file[position + 1] == 'g' && file[position + 2] == 'g' && file[position + 3] == 'S')
		{
			int segments = file[position + 26] & 0xFF;
			int data = position + 27 + segments;
			
			for (int i = 0; i < segments; i++)
			{
				int size = file[position + 27 + i] & 0xFF;
				
				if (data + size > file.length)
					return packets;
				
				packet.write(file, data, size);
				data += size;
				
				if (size < 255)
				{
					packets.add(packet.toByteArray());
					packet.reset();
				}
			}
			
			position = data;
		}
		
		return packets;
	}
}
