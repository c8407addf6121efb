/*
 * Builds a small indexed PNG by hand and checks ImageFilter's two edits. Mirroring must reverse
 * each pixel row and keep its filter byte. Brightening must change palette entries in place,
 * keeping the file length. After both edits the zlib Adler-32 and the chunk CRC-32 must match the
 * edited bytes. png assembles the file through chunk; assertChunkCrc and readInt read big-endian
 * fields back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

import org.junit.Test;

/** The PNG edits behind card mirroring (fixPngData) and brightening, on art with 64 colours. */
public class ImageFilterTest {

	@Test
	public void mirroringAndBrighteningKeepTheChecksumsOfPixelsAndPalettesPast127() throws Exception {
		byte[] png = png(4, 2, 64, new byte[] { 0, 1, (byte) 200, (byte) 130, 63, (byte) 255, 7, (byte) 128 });
		ImageFilter filter = new ImageFilter();

		byte[] mirrored = filter.fixPngData(png, 0, false);
		// Offset of the IDAT length field: 8 signature bytes, the 25-byte IHDR chunk, then PLTE's
		// 12 framing bytes plus 64 * 3 palette bytes, so 237.
		int idat = 8 + 25 + 12 + 64 * 3;
		byte[] rows = new byte[2 * 5];
		// Rows start 15 bytes in: 8 of chunk length and type, 2 of zlib header, 5 of stored-block
		// header.
		System.arraycopy(mirrored, idat + 15, rows, 0, rows.length);
		// Row 0, 1, 200, 130 becomes 130, 200, 1, with its leading filter byte 0 unchanged.
		assertArrayEquals(new byte[] { 0, (byte) 130, (byte) 200, 1, 0, 0, (byte) 128, 7, (byte) 255, 63 }, rows);
		Adler32 adler = new Adler32();
		adler.update(rows);
		assertEquals((int) adler.getValue(), readInt(mirrored, idat + 15 + rows.length));
		assertChunkCrc(mirrored, idat);

		byte[] brighter = filter.brighten(png, 5); // every entry v becomes v + (255 - v) / 10 * 5
		assertEquals(png.length, brighter.length);
		// The PLTE body starts at 33 + 8 = 41. Entry 10 is grey 40, so 40 + 215 / 10 * 5 = 145.
		// Entry 50 gives 200 + 55 / 10 * 5 = 225.
		assertEquals((byte) 145, brighter[41 + 3 * 10]);
		assertEquals((byte) 225, brighter[41 + 3 * 50]);
		assertChunkCrc(brighter, 33);
	}

	/** An indexed PNG: IHDR, a palette of grey entries 4 * i, one stored deflate block of rows. */
	private static byte[] png(int width, int height, int colours, byte[] pixels) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		data.write(new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10 });
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		new DataOutputStream(ihdr).writeInt(width);
		new DataOutputStream(ihdr).writeInt(height);
		// Bit depth 8, colour type 3 (indexed), then compression, filter and interlace methods 0.
		ihdr.write(new byte[] { 8, 3, 0, 0, 0 });
		chunk(data, "IHDR", ihdr.toByteArray());
		byte[] palette = new byte[colours * 3];
		for (int i = 0; i < palette.length; i++) {
			palette[i] = (byte) (4 * (i / 3));
		}
		chunk(data, "PLTE", palette);
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < height; y++) {
			// Filter type 0 (none) precedes every row.
			raw.write(0);
			raw.write(pixels, y * width, width);
		}
		byte[] rows = raw.toByteArray();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		// 0x7801 is a multiple of 31, as zlib requires. Byte 1 marks a final stored block,
		// followed by LEN little-endian and NLEN, its ones' complement.
		z.write(new byte[] { 0x78, 0x01, 1, (byte) rows.length, (byte) (rows.length >> 8), (byte) ~rows.length, (byte) (~rows.length >> 8) });
		z.write(rows);
		Adler32 adler = new Adler32();
		adler.update(rows);
		new DataOutputStream(z).writeInt((int) adler.getValue());
		chunk(data, "IDAT", z.toByteArray());
		chunk(data, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(DataOutputStream out, String type, byte[] body) throws Exception {
		out.writeInt(body.length);
		byte[] all = new byte[4 + body.length];
		System.arraycopy(type.getBytes("ISO-8859-1"), 0, all, 0, 4);
		System.arraycopy(body, 0, all, 4, body.length);
		out.write(all);
		// The CRC covers type and body, not the length.
		CRC32 crc = new CRC32();
		crc.update(all);
		out.writeInt((int) crc.getValue());
	}

	private static void assertChunkCrc(byte[] png, int at) {
		int length = readInt(png, at);
		CRC32 crc = new CRC32();
		crc.update(png, at + 4, length + 4);
		assertEquals((int) crc.getValue(), readInt(png, at + 8 + length));
	}

	private static int readInt(byte[] b, int at) {
		return (b[at] & 255) << 24 | (b[at + 1] & 255) << 16 | (b[at + 2] & 255) << 8 | b[at + 3] & 255;
	}
}
