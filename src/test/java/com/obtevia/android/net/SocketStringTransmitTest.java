package com.obtevia.android.net;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Replies may reach the reading thread in several pieces, or hold characters of several bytes;
 * the device classes need each whole.
 */
public class SocketStringTransmitTest {

	@Test
	public void aReplySplitOrOfMultibyteTextIsHandedOnWhole() {
		List<String> replies = new ArrayList<>();
		SocketStringTransmit transmit = new SocketStringTransmit(new SocketWriter() {
			@Override
			public boolean write(byte[] bytes) {
				return true;
			}

			@Override
			public void setTrasmitCallback(SocketTransmitCallback callback) {
			}
		}, new SocketStringTransmitCallback() {
			@Override
			public void onDataArrived(String received) {
				replies.add(received);
			}

			@Override
			public void onErrorOccured() {
			}
		});
		transmit.write("m01");
		for (String piece : new String[]{ "M0001,", "0000\n" }) {
			byte[] bytes = piece.getBytes(StandardCharsets.US_ASCII);
			transmit.onDataArrived(bytes.length, bytes);
		}
		// A character of two bytes leaves the text one shorter than the bytes read.
		transmit.write("m02");
		byte[] bytes = "25\u00b0\n".getBytes(StandardCharsets.UTF_8);
		transmit.onDataArrived(bytes.length, bytes);
		assertEquals(Arrays.asList("M0001,0000", "25\u00b0"), replies);
	}
}
