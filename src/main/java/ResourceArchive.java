/*
 * Reads a packed resource bundle from the classpath and serves its entries by name as images, text
 * or bytes. load reads three header integers, the index block and then one data block that holds
 * every entry back to back. parseIndex turns the index into parallel name, size and offset arrays.
 * indexOf finds an entry, and the getters slice dataBlock with its offset and size; getBytes also
 * unpacks entries that begin with signatureA through decompressLzss. An archive must be loaded
 * before any lookup, since its arrays stay null otherwise.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceArchive {

	public static final byte[] signatureA = {0x0A, 0x0B, 0x0C, 0x21};
	public static final byte[] signatureB = {0x0A, 0x0B, 0x0C, 0x2E};
	private byte[][] entryNames;
	private int[] entrySizes;
	public int[] entryOffsets;
	public byte[] dataBlock;
	private int indexLength;
	private int entryCount;
	private int totalLength;

    /**
     * Any failure, including a resource that cannot be found, is swallowed, leaving the archive
     * with whatever fields load managed to set.
     */
    public ResourceArchive(String filename) {

        try {

			java.io.InputStream stream = ResourceArchive.class.getResourceAsStream(filename);
			load(stream);

			stream.close();
        } catch (Exception e) {
        }
    }
    public ResourceArchive() {

    }
	private void load(java.io.InputStream stream) {

		if (stream != null) {
			try {

				byte[] buf = new byte[4];
				// A read may return fewer bytes than asked: each block is read in full.
				java.io.DataInputStream in = new java.io.DataInputStream(stream);

				in.readFully(buf);
				// The three header integers are the whole file length, the index length and the
				// entry count, each decoded by GameCanvas.readInt.
				this.totalLength = GameCanvas.readInt(buf);

				in.readFully(buf);
				this.indexLength = GameCanvas.readInt(buf);

				in.readFully(buf);
				this.entryCount = GameCanvas.readInt(buf);

				buf = new byte[this.indexLength];
				in.readFully(buf);

				// entryCount must be set before parseIndex, which sizes its arrays from it.
				parseIndex(buf);

				// The file length includes the 12 header bytes and the index, so a length of 1000
				// with an index of 88 gives a 900-byte data block.
				this.dataBlock = new byte[this.totalLength - this.indexLength - 12];

				in.readFully(this.dataBlock);
			} catch (IOException ioexception) {
			}
		}
	}

	public final Image getImage(String filename) {

		int index = -1;

		if ((index = indexOf(filename)) == -1) {
			return null;
		}

		try {
			// The image is decoded straight from the shared data block with no copy; a decode
			// failure yields null, as does an unknown name.
			return Image.createImage(this.dataBlock, this.entryOffsets[index], this.entrySizes[index]);
		} catch (Exception exception) {
			return null;
		}
	}

	public final String getText(String name) {

		int index = -1;

		if ((index = indexOf(name)) == -1) {
			return null;
		}

		return getTextAt(index);
	}

	/**
	 * index must come from indexOf and must not be -1, since it is used without a range check.
	 */
	public final String getTextAt(int index) {

		return GameCanvas.decodeUtf8(this.dataBlock, this.entryOffsets[index], this.entrySizes[index]);
	}

	/**
	 * Unpacked entries come back as a fresh copy of their stored bytes; an unknown name gives null.
	 */
	public final byte[] getBytes(String name) {

		int index = indexOf(name);
		if (index == -1) {
			return null;
		}
		// The stored bytes are copied, so the caller's array is never dataBlock itself.
		byte[] rawData = new byte[this.entrySizes[index]];

		System.arraycopy(this.dataBlock, this.entryOffsets[index], rawData, 0, rawData.length);

		boolean plain = false;

		java.io.ByteArrayInputStream inputstream = new java.io.ByteArrayInputStream(rawData);
		java.io.ByteArrayOutputStream outputstream = new java.io.ByteArrayOutputStream();

		try {
			byte[] header = new byte[4];

			// After the four header bytes are read the stream sits at the packed payload, which
			// decompressLzss consumes from there.
			inputstream.read(header);

			// only entries starting with signatureA are LZSS-packed; anything else is returned raw
			for (int i = 2; i >= 0; i--) {
				if (header[i] != signatureA[i]) {
					plain = true;
				}
			}
			if (!plain && header[3] != signatureA[3]) {
				if (header[3] == signatureB[3]) {
					plain = true;
				} else {
					plain = true;
				}
			}
			// Decompression runs only when all four header bytes equal signatureA; otherwise the
			// raw copy is returned.
			if (plain == false) {
				decompressLzss(inputstream, outputstream, 0);
				rawData = outputstream.toByteArray();
			}
		} catch (Exception exception1) {
		}

		return rawData;
	}

	/**
	 * Decodes LZSS from istream into ostream through a 4096-byte ring buffer, writing from
	 * position 0xFEE, and returns the number of bytes produced, or -1 when none are. state 2 means
	 * a back-reference copy is in progress; otherwise the next flag bit chooses between a literal
	 * byte and a two-byte reference.
	 */
	private static int decompressLzss(ByteArrayInputStream istream, ByteArrayOutputStream ostream, int DeCompresSize) {

		byte[] slidingWindow = new byte[8 * 2 * 256 + 17];
		int state = 0;
		int copied = 0;
		int indexR = 0;
		int bytesLeft = 0;
		int indexW = 0xFEE;
		int size = 0;
		int code1, code2, flag = 0;

		for (;;) {

			// Copied bytes are fed back into the window, so a reference may overlap the bytes it
			// is producing.
			if (state == 2 && (copied <= bytesLeft)) {
				int value = slidingWindow[(indexR + copied) & 0xFFF];
				slidingWindow[(indexW++)] = (byte) value;
				ostream.write((byte) value);
				indexW &= 0xFFF;
				copied++;
				size++;
			} else {

				// Each shift uses one flag bit; OR-ing 0xff00 into a new flag byte keeps bit 8 set
				// for eight shifts, so a fresh flag byte is read after every eighth item.
				if (((flag >>>= 1) & 0x100) == 0) {
					if ((code1 = istream.read()) == -1)
						break;

					flag = code1 | 0xff00;
				}
				// A set flag bit means one literal byte, which goes both to the output and into
				// the window.
				if ((flag & 1) == 1) {
					if ((code1 = istream.read()) == -1)
						break;

					slidingWindow[indexW++] = (byte) code1;
					indexW &= 0xFFF;
					ostream.write((byte) code1);
					size++;
					state = 1;
				} else {

					if ((code1 = istream.read()) == -1 || (code2 = istream.read()) == -1) {
						break;
					}

					// A reference holds a 12-bit window position and a 4-bit length: code1 0x10
					// and code2 0x23 give position 0x210 and bytesLeft 5, and since the copy runs
					// while copied <= bytesLeft it writes 6 bytes.
					indexR = code1 | ((code2 & 0xF0) << 4);
					bytesLeft = (code2 & 0x0F) + 2;
					copied = 0;
					state = 2;
				}
			}
		}
		if (size == 0) {
			return -1;
		}

		return size;
	}

	/**
	 * The name is trimmed and encoded with the platform default charset before comparison; the
	 * first matching entry wins.
	 */
	public final int indexOf(String filename) {

		filename = filename.trim();
		byte[] filebuf = filename.getBytes();

		for (int i = 0; i < this.entryOffsets.length; i++) {
			if (matches(i, filebuf)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * The lookup name must be exactly one byte longer than the stored name, and its first byte is
	 * ignored, so a lookup of "/a.png" matches a stored "a.png".
	 */
	private boolean matches(int index, byte[] filename) {

		if (filename.length - 1 != this.entryNames[index].length) {
			return false;
		}

		for (int i = 1; i < filename.length; i++) {
			if (filename[i] != this.entryNames[index][i - 1]) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Each offset is the running total of the sizes of the entries before it: sizes 100 and 40
	 * give offsets 0 and 100.
	 */
	private void parseIndex(byte[] buf) {

		this.entryNames = new byte[this.entryCount][];
		this.entryOffsets = new int[this.entryCount];
		this.entrySizes = new int[this.entryCount];

		int nameSize = 0;
		int index = 0;
		int startIndex = 0;
		int offset = 0;
		int size = 0;

		// each line: 4-byte big-endian size followed by the entry name, terminated by CR
		for (int i = 0; i < buf.length; i++) {
			if ((buf[i] == 0x0D) || (i == buf.length - 1)) {

				// A line ends at a CR byte or at the last byte of the index; its name length is
				// what remains after the 4 size bytes.
				nameSize = i - startIndex - 4;

				// Only lines with a non-empty name create an entry, and only they move startIndex
				// past the line end.
				if (nameSize > 0) {

					this.entrySizes[index] =
							(((buf[startIndex] & 255) << 24) | ((buf[startIndex + 1] & 255) << 16) |
							  ((buf[startIndex + 2] & 255) << 8) | (buf[startIndex + 3] & 255));

					this.entryOffsets[index] = offset;
					offset += this.entrySizes[index];
					this.entryNames[index] = new byte[nameSize];

					for (int n = 0; n < nameSize; n++) {
						this.entryNames[index][n] = buf[startIndex + 4 + n];
					}

					startIndex = i + 1;
					index++;

				}
			}
		}
	}
}
