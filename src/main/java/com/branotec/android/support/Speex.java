package com.branotec.android.support;

import com.branotec.android.Session;

import org.xiph.speex.SpeexDecoder;
import org.xiph.speex.SpeexEncoder;

import java.io.StreamCorruptedException;

/**
 * The call's speech codec: the pure-Java JSpeex encoder and decoder, narrowband 8 kHz mono,
 * 16-bit little-endian frames of 160 samples (320 bytes), 5 frames to a packet. No served package
 * does acoustic echo cancellation, so the echo-cancelled frame is a copy of the microphone frame
 * and the tail length and delay are not used.
 */
public class Speex
{
	private static final String logTag = Speex.class.getName();
	
	protected static final int NarrowbandMode = 0;
	protected static final int SampleRate = 8000;
	protected static final int FrameBytes = 320;
	protected static final int FramesInPacket = 5;
	
	/**
	 * Quality 8 gives 188-byte packets; 10 would give 308, more than the 229-byte packet buffer.
	 */
	protected static final int MaxQuality = 8;
	
	public boolean started = false;
	
	protected SpeexEncoder encoder = new SpeexEncoder();
	protected SpeexDecoder decoder = new SpeexDecoder();
	protected byte[] lastDecodedPacket = null;
	
	public Speex()
	{
		encoder.init(NarrowbandMode, MapQuality(0), SampleRate, 1);
		decoder.init(NarrowbandMode, SampleRate, 1, true);
	}
	
	/**
	 * @param quality the call quality
	 * @param tailLength echo tail length, not used (see the class comment)
	 * @param delay echo delay buffer size, not used (see the class comment)
	 */
	public void Start(int quality, int tailLength, int delay)
	{
		setQuality(quality);
		started = true;
	}
	
	public void Stop()
	{
		started = false;
	}
	
	/**
	 * Sets the encoder quality from a call quality (0 low, 1 medium, 2 high, meta values up to 9).
	 * @return the resulting bit rate in bits per second
	 */
	public int setQuality(int quality)
	{
		encoder.getEncoder().setQuality(MapQuality(quality));
		
		return encoder.getEncoder().getBitRate();
	}
	
	/**
	 * Encodes one microphone frame and, unless micOnly or no packet is given, decodes the playback
	 * packet into decodedOut (frame k at k * 320) when it is new or frame 0 is asked for.
	 *
	 * @param mic the 320-byte microphone frame
	 * @param playbackPacket the received packet; bytes after its 5 frames are ignored
	 * @param encodedOut receives the packet after the fifth frame
	 * @param decodedOut receives the 5 decoded frames, 1600 bytes
	 * @param encodedFrameCount index 0..4 of the microphone frame within its packet
	 * @param decodedFrameCount index of the frame to be played next
	 * @param echoCancelledOut receives the frame that is encoded when echoCancel is set
	 * @return the packet's length after the fifth frame, otherwise 0
	 */
	public int appJNI(byte[] mic, byte[] playbackPacket, byte[] encodedOut, byte[] decodedOut, int encodedFrameCount, int decodedFrameCount, byte[] echoCancelledOut, boolean echoCancel, boolean micOnly)
	{
		if (playbackPacket != null && !micOnly && (decodedFrameCount == 0 || playbackPacket != lastDecodedPacket))
		{
			Decode(playbackPacket, decodedOut);
			lastDecodedPacket = playbackPacket;
		}
		
		byte[] frame = mic;
		
		if (echoCancel)
		{
			System.arraycopy(mic, 0, echoCancelledOut, 0, FrameBytes);
			frame = echoCancelledOut;
		}
		
		encoder.processData(frame, 0, FrameBytes);
		
		if (encodedFrameCount == FramesInPacket - 1)
			return encoder.getProcessedData(encodedOut, 0);
		
		return 0;
	}
	
	protected void Decode(byte[] packet, byte[] decodedOut)
	{
		try
		{
			decoder.processData(packet, 0, packet.length);
			
			for (int i = 1; i < FramesInPacket; i++)
				decoder.processData(false);
		}
		catch (StreamCorruptedException ex)
		{
			Session.logMessage(logTag, "Decode Exception", ex);
		}
		finally
		{
			// Also empties the decoder after a failure, so no frames are left over for the next packet.
			decoder.getProcessedData(decodedOut, 0);
		}
	}
	
	/**
	 * Call quality 0, 1, 2 give encoder quality 4, 6, 8 (8, 11 and 15 kbit/s); higher values stay at 8.
	 */
	protected static int MapQuality(int quality)
	{
		return Math.max(0, Math.min(4 + 2 * quality, MaxQuality));
	}
}
