/*
 * Checks ZyphyrPacket framing. Commands are built as start byte 2, id, payload length, payload,
 * CRC and end byte 3. ReadPacket returns the next valid frame from a stream, skipping junk and
 * broken frames.
 */
package ru.bellevik.android.hxmreader2;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class ZyphyrPacketTest {

	@Test
	public void commandFramesCarryIdLengthCrcAndEtx() {
		// An empty payload gives length 0 and a CRC byte of 0.
		assertArrayEquals(new byte[] { 2, 0x23, 0, 0, 3 }, ZyphyrPacket.Lifesign());
		assertArrayEquals(new byte[] { 2, 0x14, 1, 1, 0x5E, 3 }, ZyphyrPacket.EnableGeneralData());
		assertArrayEquals(new byte[] { 2, (byte) 0xBC, 1, 1, 0x5E, 3 }, ZyphyrPacket.EnableG2Data());
	}

	@Test
	public void readPacketSkipsJunkBadCrcAndOversizedLengthAndAcceptsAckOrNak() throws IOException {
		byte[] good = Host.frame(0x26, new byte[] { 5, 6, 7 });
		byte[] badCrc = Host.frame(0x20, new byte[] { 9 });
		// In a frame with a one-byte payload, byte 4 is the CRC.
		badCrc[4] ^= 1;
		byte[] ack = Host.frame(0x24, new byte[] { 4 });
		// Byte 5 of this frame is the end byte; replaced with ACK, it must still be accepted.
		ack[5] = ZyphyrPacket.ACK;
		byte[] nak = Host.frame(0x21, new byte[0]);
		// With an empty payload, byte 4 is the end byte, here replaced with NAK.
		nak[4] = ZyphyrPacket.NAK;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Stream order: junk, a bad CRC, a header claiming 200 bytes, then the three frames
		// expected back.
		for (byte[] part : new byte[][] { { 0x55, 0x03 }, badCrc, { 2, 0x20, (byte) 200, 1, 1 }, good, ack, nak }) {
			out.write(part);
		}
		InputStream in = new ByteArrayInputStream(out.toByteArray());
		assertArrayEquals(good, ZyphyrPacket.ReadPacket(in));
		assertArrayEquals(ack, ZyphyrPacket.ReadPacket(in));
		assertArrayEquals(nak, ZyphyrPacket.ReadPacket(in));
		// Once the stream runs out, ReadPacket throws IOException instead of returning.
		assertThrows(IOException.class, () -> ZyphyrPacket.ReadPacket(in));
	}
}
