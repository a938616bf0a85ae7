/*
 * Encodes five 160-sample frames of a 440 Hz tone through one Speex instance, then decodes the
 * resulting packet with another and checks that each decoded frame's loudness is near the tone's.
 */
package com.branotec.android.support;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpeexTest
{
	/**
	 * Peak of the 16-bit tone; a sine's RMS is peak / sqrt(2), about 5657.
	 */
	private static final double Amplitude = 8000;
	
	@Test
	public void RoundTripsAPacketOfTone()
	{
		Speex sender = new Speex();
		Speex receiver = new Speex();
		sender.Start(2, 800, 24);
		receiver.Start(2, 800, 24);
		
		byte[] mic = new byte[320];
		// The returned packet length must fit this buffer, hence the upper bound of 228.
		byte[] encoded = new byte[229];
		// 1600 bytes hold five decoded frames of 160 samples at 2 bytes each.
		byte[] decoded = new byte[1600];
		byte[] echoCancelled = new byte[320];
		int length = 0;
		
		for (int frame = 0; frame < 5; frame++)
		{
			// Starting each frame at frame * 160 keeps the sine continuous across frames.
			FillTone(mic, frame * 160);
			length = sender.appJNI(mic, null, encoded, decoded, frame, 0, echoCancelled, false, true);
		}
		
		assertTrue("packet of " + length + " bytes", length >= 9 && length <= 228);
		
		// The whole 229-byte buffer is passed, as the call passes the datagram buffer.
		receiver.appJNI(new byte[320], encoded, new byte[229], decoded, 0, 0, echoCancelled, false, false);
		
		// Accepted RMS is about 2263 to 11314 (0.4 and 2 times 5657), loose enough for codec loss.
		double toneRms = Amplitude / Math.sqrt(2);
		
		for (int frame = 0; frame < 5; frame++)
		{
			double rms = Rms(decoded, frame * 320);
			assertTrue("frame " + frame + " rms " + rms, rms > 0.4 * toneRms && rms < 2 * toneRms);
		}
	}
	
	/**
	 * One 160-sample frame of a 440 Hz tone, starting at the given sample.
	 */
	private static void FillTone(byte[] frame, int firstSample)
	{
		for (int i = 0; i < 160; i++)
		{
			// At 8000 samples per second, 440 Hz gives 8.8 cycles per 160-sample frame.
			short sample = (short) (Amplitude * Math.sin(2 * Math.PI * 440 * (firstSample + i) / 8000.0));
			frame[2 * i] = (byte) sample;
			frame[2 * i + 1] = (byte) (sample >> 8);
		}
	}
	
	private static double Rms(byte[] pcm, int offset)
	{
		double sum = 0;
		
		for (int i = 0; i < 160; i++)
		{
			// Masking the low byte stops its sign from spreading; the high byte's sign extension
			// gives the signed sample.
			short sample = (short) ((pcm[offset + 2 * i] & 0xFF) | (pcm[offset + 2 * i + 1] << 8));
			sum += (double) sample * sample;
		}
		
		return Math.sqrt(sum / 160);
	}
}
