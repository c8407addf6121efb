import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class ResourceLoader {

	public ResourceLoader(GameCanvas game) {
	}

		/** Reads a full binary resource from the jar into a byte array. */
		public final byte[] readResource(String name) {
			byte[] buffer = null;
			InputStream stream = null;
			try {
				stream = getClass().getResourceAsStream(name);
				// Read to the end of the stream, since available() and one read may hold only part of
				// it. A missing resource ends in the catch, and null is returned.
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] chunk = new byte[4096];
				for (int n; (n = stream.read(chunk, 0, chunk.length)) > 0; ) {
					out.write(chunk, 0, n);
				}
				buffer = out.toByteArray();
				stream.close();
			} catch (Exception ignored) {
				// Resource missing or unreadable; null is returned.
				try {
					stream.close();
				} catch (Exception ignored2) {
				}
			} finally {
				try {
					stream.close();
				} catch (Exception ignored) {
				}
			}
			return buffer;
		}

	// ---- String/number helpers ----

		/** Splits a CRLF-delimited text resource into `String` lines. */
		public final String[] readLines(String resourcePath) {
			byte[] raw = readResource(resourcePath);
			final int MAX_LINES = 300;
			int[] starts = new int[MAX_LINES];
			int count = 0;
			// Each '\r' ends a line, and the next line starts two bytes later, past "\r\n". For
			// "ab\r\ncd\r\n" the starts are {0,4,8} and the lines are "ab" and "cd". A last line
			// with no trailing CR is dropped, and at most 299 lines fit in starts.
			for (int i = 0; i < raw.length; i++) {
				if (raw[i] == '\r') {
					count++;
					starts[count] = i + 2;
				}
			}
			String[] lines = new String[count];
			for (int i = 0; i < count; i++) {
				int start = starts[i];
				int length = starts[i + 1] - starts[i] - 2;
				lines[i] = new String(raw, start, length);
			}
			return lines;
		}

		/** Reads a CRLF-delimited file and converts each line to `int`. */
		public final int[] readInts(String resourcePath) {
			String[] lines = readLines(resourcePath);
			int[] values = new int[lines.length];
			for (int i = 0; i < lines.length; i++) {
				// Each line must hold one decimal integer; surrounding spaces are trimmed.
				values[i] = Integer.parseInt(lines[i].trim());
			}
			return values;
		}

		/** Reads a table of `int` values encoded in up to four {...} blocks. */
		public final int[][] readIntTable(String resourcePath, int maxRows) {
			// At most four {...} records are kept. Cells are parsed untrimmed, so they must hold
			// no spaces.
			String[][] rows = splitRecords(resourcePath, 4);
			int[][] table = new int[rows.length][];
			for (int r = 0; r < rows.length; r++) {
				table[r] = new int[rows[r].length];
				for (int c = 0; c < rows[r].length; c++) {
					table[r][c] = Integer.parseInt(rows[r][c]);
				}
			}
			return table;
		}

	// ---- Bracket-record splitter ----

		private String[][] splitRecords(String path, int limit) {
			final int CELLS = 100;
			String[][] out = new String[limit][];
			try {
				byte[] data = readResource(path);
				int start = 0;
				boolean readingRecord = false;
				int rowIndex = 0;
				int row = 0;
				String[] buffer = null; // cells of the current record

				// Commas count only inside braces. Any exception, such as a fifth record or more
				// than 100 cells, stops parsing and keeps the records already finished.
				for (int i = 0; i < data.length; i++) {
					byte b = data[i];
					switch (b) {
						case ',':
							if (readingRecord) {
								buffer[rowIndex] = new String(data, start, i - start);
									rowIndex++;
								start = i + 1;
							}
							break;

							case '{':
							readingRecord = true;
							start = i + 1;
							rowIndex = 0;
							buffer = new String[CELLS];
							break;

							case '}':
							buffer[rowIndex] = new String(data, start, i - start);
							// "{1,2}" yields exactly {"1","2"}.
							out[row] = new String[rowIndex + 1]; // exact fit
							System.arraycopy(buffer, 0, out[row], 0, out[row].length);
							readingRecord = false;
							row++;
							break;

						default:
							break;
					}
				}
			} catch (Exception ignored) {
				// Return whatever was parsed.
			}
			return out;
		}

	// ---- Misc text helpers ----

	/**
	 * Word-wraps a string to fit a given pixel width using the default font.
	 */
	public static String[] wrapText(int targetWidth, String text) {
		Vector lines = new Vector();
		// The width of a wide CJK glyph sets the per-line budget. For example, 176 px with a 12 px
		// glyph gives 176/12*5 = 70 bytes.
		int approxGlyph = Font.getDefaultFont().charWidth('河'); // approximate width
		int bytesPerLine = targetWidth / approxGlyph * 5;
		int startIndex = 0;
		int breakIndex = 0;
		int appended = 0;

		do {
			int len = 0;
			int i = startIndex + 1;

			for (; i <= text.length(); i++) {
				// The line ends before the first substring whose encoded length reaches the byte
				// budget.
				if (text.substring(startIndex, i).getBytes().length >= bytesPerLine) {
					len = i - 1;
					break;
				}
				len = i;
			}

			// A single leading space is dropped from each wrapped line.
			if (text.substring(startIndex, startIndex + 1).equals(" ")) {
				startIndex++;
			}

			lines.addElement(text.substring(startIndex, len));
			appended++;
			lines.setSize(appended);

			breakIndex = len;
			startIndex = breakIndex;

		} while (breakIndex < text.length());

		// Copy lines back into a contiguous String[]
		String[] out = new String[lines.size()];
		for (int i = 0; i < lines.size(); i++) {
			out[i] = (String) lines.elementAt(i);
		}
		return out;
	}

	public static int bytesToInt(byte[] b) {
		// Big-endian: {0,0,3,-24} gives 1000. The masks keep sign-extended bits of the lower bytes
		// out of the higher ones. This reverses the byte split in saveGame.
		return b[3] & 0xFF |
				b[2] << 8 & 0xFFFF |
				b[1] << 16 & 0xFFFFFF |
				b[0] << 24 & 0xFFFFFFFF;
	}
}
