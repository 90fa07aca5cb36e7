/*
 * Checks that UnsignedBuffer reads and writes big-endian unsigned values. Relative calls advance
 * from the start offset, while indexed calls count from the start of the whole array.
 */
package ru.bellevik.android.hxmreader2;

import static org.junit.Assert.*;

import org.junit.Test;

public class UnsignedBufferTest {

	@Test
	public void relativeCallsStartAtOffAndIndexesCountFromTheArrayStart() {
		byte[] bytes = new byte[12];
		UnsignedBuffer writer = new UnsignedBuffer(bytes, 2, 10);
		writer.putUnsignedByte(255);
		writer.putUnsignedShort(65535);
		writer.putUnsignedInt(4294967295L);
		// The relative writes fill bytes 2 to 8 (1 + 2 + 4), so bytes 0, 1 and 9 to 11 stay 0.
		assertArrayEquals(new byte[] { 0, 0, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0 }, bytes);

		UnsignedBuffer reader = new UnsignedBuffer(bytes, 2, 10);
		assertEquals(255, reader.getUnsignedByte());
		assertEquals(65535, reader.getUnsignedShort());
		assertEquals(4294967295L, reader.getUnsignedInt());

		// 256 keeps only its low 8 bits and reads back as 0. 0x8001 at index 9 puts 0x80 at byte
		// 9, which shows the big-endian order.
		writer.putUnsignedByte(0, 256);
		writer.putUnsignedShort(9, 0x8001);
		writer.putUnsignedInt(4, 0x80000002L);
		assertEquals(0, reader.getUnsignedByte(0));
		assertEquals(0x80, reader.getUnsignedByte(9));
		assertEquals(0x8001, reader.getUnsignedShort(9));
		assertEquals(0x80000002L, reader.getUnsignedInt(4));
		// Byte 3 is still 0xFF from the first short, and byte 4 is now 0x80, giving 0xFF80.
		assertEquals(0xFF80, reader.getUnsignedShort(3));
	}
}
