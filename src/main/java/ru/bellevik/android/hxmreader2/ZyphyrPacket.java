/*
 * Builds and parses framed packets: STX, a message id byte, a data length byte, that many data
 * bytes, a CRC-8 of the data and a closing byte. The Enable and SetZeroRTC methods build outgoing
 * commands and use Crc to fill in the checksum. ReadPacket reads a stream one byte at a time,
 * drops leading bytes until a frame checks out, and returns exactly one whole frame.
 */
package ru.bellevik.android.hxmreader2;

import java.nio.ByteBuffer;

public class ZyphyrPacket {

	public static final byte STX = 0x02;
	public static final byte ETX = 0x03;
	public static final byte ACK = 0x06;
	public static final byte NAK = 0x15;

	public static final short MSG_SET_RTC							= 0x0007;
	public static final short MSG_SET_GENERAL_DATA_PTS   			= 0x0014;
	public static final short MSG_SET_BREATHING_WAVEFORM_PTS		= 0x0015;
	public static final short MSG_SET_ECG_WAVEFORM_PTS				= 0x0016;
	public static final short MSG_SET_RR_DATA_PTS					= 0x0019;
	public static final short MSG_SET_G_PTS                         = 0x001E;
	public static final short MSG_SET_G2_PTS						= 0x00BC;

	public static final short MSG_GENERAL_DATA_PACKET   			= 0x0020;
	public static final short MSG_BREATHING_WAVEFORM_PACKET         = 0x0021;
	public static final short MSG_ECG_WAVEFORM_PACKET   			= 0x0022;
	public static final short MSG_LIFESIGN              			= 0x0023;
	public static final short MSG_RR_PACKET 						= 0x0024;
	public static final short MSG_G_PACKET							= 0x0025;
	public static final short MSG_HXM_PACKET						= 0x0026;
	public static final short MSG_G2_PACKET							= 0x002A;

	/**
	 * Bitwise CRC-8 that shifts right and XORs with 0x8C whenever the bit shifted out is set;
	 * callers feed one unsigned byte per call, starting from 0.
	 */
	private static final int crc8(int crc, int b) {
		crc = crc ^ b;
		for (int i = 0; i < 8; i++) {
			crc = ((crc & 0x01) != 0) ? ((crc >> 1) ^ 0x8c) : (crc >> 1);
		}
		return crc;
	}  

	/**
	 * Converts a signed byte to 0..255, so (byte)0xFF, which is -1, becomes 255.
	 */
	private static final int b2ui(byte b){
		return (b < 0) ? b + 256 : b;
	}

	/**
	 * Covers indices 3 to length minus 3, the data bytes between the length byte and the CRC and
	 * end slots; it is called before those two slots are written. For 6 bytes that is index 3
	 * alone, and for 5 bytes it covers nothing and gives 0.
	 */
	private static byte Crc(byte[] b) {
		int i;
		int crc = 0;
		
		for (i = 3; i < b.length - 2; i++) {
			crc = crc8(crc, b2ui(b[i]));
		}
     	
		return (byte)crc;
	}

	public static byte [] Lifesign(){
		// With no data bytes the frame is five bytes long.
		ByteBuffer bb = ByteBuffer.allocate(5);
		bb.put(STX);    		
		bb.put((byte)ZyphyrPacket.MSG_LIFESIGN);
		bb.put((byte)0);
		bb.put(Crc(bb.array()));
		bb.put(ETX);
		return bb.array();
	}

	public static byte [] EnableGeneralData(){
		ByteBuffer bb = ByteBuffer.allocate(6);
		bb.put(STX);    		
		bb.put((byte)ZyphyrPacket.MSG_SET_GENERAL_DATA_PTS);
		bb.put((byte)1);
		bb.put((byte)1);
		bb.put(Crc(bb.array()));
		bb.put(ETX);
		return bb.array();
	}

	public static byte [] EnableBreathingWaveform(){
		ByteBuffer bb = ByteBuffer.allocate(6);
		bb.put(STX);    		
		bb.put((byte)ZyphyrPacket.MSG_SET_BREATHING_WAVEFORM_PTS);
		bb.put((byte)1);
		bb.put((byte)1);
		bb.put(Crc(bb.array()));
		bb.put(ETX);
		return bb.array();
	}

	public static byte [] EnableECGWaveform(){
		ByteBuffer bb = ByteBuffer.allocate(6);
		bb.put(STX);    		
		bb.put((byte)ZyphyrPacket.MSG_SET_ECG_WAVEFORM_PTS);
		bb.put((byte)1);
		bb.put((byte)1);
		bb.put(Crc(bb.array()));
		bb.put(ETX);
		return bb.array();
	}

	public static byte [] EnableRRData(){
		ByteBuffer bb = ByteBuffer.allocate(6);
		bb.put(STX);    		
		bb.put((byte)ZyphyrPacket.MSG_SET_RR_DATA_PTS);
		bb.put((byte)1);
		bb.put((byte)1);
		bb.put(Crc(bb.array()));
		bb.put(ETX);
		return bb.array();
	}	

	public static byte [] EnableGData(){
		ByteBuffer bb = ByteBuffer.allocate(6);
		bb.put(STX);    		
		bb.put((byte)ZyphyrPacket.MSG_SET_G_PTS);
		bb.put((byte)1);
		bb.put((byte)1);
		bb.put(Crc(bb.array()));
		bb.put(ETX);
		return bb.array();
	}	

	public static byte [] EnableG2Data(){
		ByteBuffer bb = ByteBuffer.allocate(6);
		bb.put(STX);    		
		bb.put((byte)ZyphyrPacket.MSG_SET_G2_PTS);
		bb.put((byte)1);
		bb.put((byte)1);
		bb.put(Crc(bb.array()));
		bb.put(ETX);
		return bb.array();
	}	

	public static byte [] SetZeroRTC(){
		ByteBuffer bb = ByteBuffer.allocate(12);
		bb.put(STX);    		
		bb.put((byte)ZyphyrPacket.MSG_SET_RTC);
		// Seven data bytes follow, filling indices 3 to 9 before the CRC and ETX.
		bb.put((byte)7);
		bb.put((byte)1);
		bb.put((byte)1);
		bb.put((byte)0xD0);
		bb.put((byte)0x07);
		bb.put((byte)0x00);
		bb.put((byte)0x00);
		bb.put((byte)0x00);
		bb.put(Crc(bb.array()));
		bb.put(ETX);
		return bb.array();
	}

	/**
	 * Drops the first byte, then keeps dropping until the buffer starts with STX or is empty, and
	 * returns the new length; e.g. [STX, 5, STX, 7] with length 4 becomes [STX, 7] with length 2.
	 */
	private static int buffer_sync(byte [] buffer, int buffer_len){
		if(buffer_len == 0) return buffer_len;            	//Buffer empty
		do{
			for(int i = 1; i < buffer_len; i++){ 		//Shift buffer
				buffer[i-1] = buffer[i];
			}            		
			buffer_len--;
		}while(buffer_len != 0 && buffer[0] != STX);         //Continue buffer shifting if STX fails
		return buffer_len;
	}

	public static byte [] ReadPacket(java.io.InputStream instream) throws java.io.IOException{

		// The largest frame is five framing bytes plus 128 data bytes.
		byte [] buffer = new byte[5+128];
		int crc, i;
		int dlc = 0;
		int buffer_len = 0;

		while(true){
			// Reading one byte at a time keeps buffer_len from running past the end of a frame.
			int n = instream.read(buffer, buffer_len, 1);
			if (n < 0) throw new java.io.EOFException();
			buffer_len += n;
			if(buffer_len < 5) continue;
			dlc = b2ui(buffer[2]);                				//set dlc (data length code)
			// A length above 128 cannot fit in the buffer, so the frame start is treated as wrong.
			if(dlc > 128){
				buffer_len = buffer_sync(buffer, buffer_len);    //buffer resync
				continue;              								//ignore packet, continue record
			}
			if(buffer_len < 5+dlc) continue;						//continue until packet done
			for(crc=0, i=3; i<3+dlc; i++){
 					crc = crc8(crc, b2ui(buffer[i]));
			}
			// STX is checked only once the claimed length has arrived; a frame may end in ETX, ACK
			// or NAK.
			if(buffer[0] != STX || crc != (b2ui(buffer[3+dlc])) 
					|| (buffer[4+dlc] != ETX && buffer[4+dlc] != ACK && buffer[4+dlc] != NAK)){  //check format  
				buffer_len = buffer_sync(buffer, buffer_len);    //buffer resync
			}else{
				// Here buffer_len equals 5+dlc, so the copy holds exactly one frame.
				byte packet [] = new byte[buffer_len];
				System.arraycopy(buffer, 0, packet, 0, buffer_len);
				return packet;
			}
		}
	}
}
