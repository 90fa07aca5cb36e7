/*
 * Wraps a slice of a byte array in a ByteBuffer and reads or writes 8-, 16- and 32-bit values as
 * unsigned, widening each to a larger Java type and masking off sign extension. Relative methods
 * advance one shared position that starts at off; indexed methods leave it alone and count from
 * src[0], since wrap keeps the whole array as the buffer. Byte order is the ByteBuffer default,
 * big-endian.
 */
package ru.bellevik.android.hxmreader2;

import java.nio.ByteBuffer;

public class UnsignedBuffer {
	private ByteBuffer bb;
	UnsignedBuffer(byte[] src, int off, int length) {
		bb = ByteBuffer.wrap(src, off, length);
	}
	public short getUnsignedByte() {
		return (short)((bb.get()) & 0xFF);
	}
	public void putUnsignedByte(int value) {
		bb.put((byte)(value & 0xFF));
	}
	public short getUnsignedByte(int index) {
		return (short)((bb.get(index)) & 0xFF);
	}
	public void putUnsignedByte(int index, int value) {
		bb.put(index, (byte)(value & 0xFF));
	}
	public int getUnsignedShort() {
		// Bytes 0xFF 0xFE read as short -2, and the mask turns that into 65534.
		return ((bb.getShort()) & 0xFFFF);
	}
	public void putUnsignedShort(int value) {
		bb.putShort((short)(value & 0xFFFF));
	}
	public int getUnsignedShort(int index) {
		return ((bb.getShort(index)) & 0xFFFF);
	}
	public void putUnsignedShort(int index, int value) {
		bb.putShort(index, (short)(value & 0xFFFF));
	}
	public long getUnsignedInt() {
		return ((bb.getInt()) & 0xFFFFFFFFL);
	}
	public void putUnsignedInt(long value) {
		// Only the low 32 bits of value are written; higher bits are dropped.
		bb.putInt((int)(value & 0xFFFFFFFFL));
	}
	public long getUnsignedInt(int index) {
		return ((bb.getInt(index)) & 0xFFFFFFFFL);
	}
	public void putUnsignedInt(int index, long value) {
		bb.putInt(index, (int)(value & 0xFFFFFFFFL));
	}
}
