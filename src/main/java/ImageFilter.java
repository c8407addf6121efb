/**
 * Edits PNG bytes in memory and rewrites the checksums the edits invalidate. A CRC-32 table built
 * once in the constructor serves checksum, which both the scanline mirror and the palette writer
 * use to restore chunk CRCs. The palette helpers find the palette chunk at fixed offsets right
 * after the header chunk, and brighten and grayscale write into a copy, leaving the input
 * untouched.
 */
public final class ImageFilter {
    private int[] crcTable;

    public ImageFilter() {
        this.buildCrcTable();
    }
    
    /**
     * Standard reflected CRC-32 table with polynomial 0xEDB88320, as PNG uses: each entry is its
     * index shifted right eight times, xoring the polynomial whenever the dropped bit is 1.
     */
    private void buildCrcTable() {
        this.crcTable = new int[256];
        int n = 0;
        do {
            int c = n;
            int k = 0;
            do {
                if ((c & 1) == 1) {
                    c = 0xEDB88320 ^ c >>> 1;
                } else {
                	c >>>= 1;
                }
            } while (++k < 8);
            this.crcTable[n] = c;
        } while (++n < 256);
    }
    
    /**
     * Starts at all ones, folds each byte through the table, inverts at the end and returns the
     * value big-endian, ready to store as a chunk CRC.
     */
    public final byte[] checksum(final byte[] data,
    		int offset, int length) {
    	
        int crc = 0xFFFFFFFF;
        for (int n = 0; n < length; ++n) {
            crc = this.crcTable[(crc ^ data[n + offset]) & 0xFF] ^ crc >>> 8;
        }
        return ImageFilter.intToBytes(crc ^ 0xFFFFFFFF); // 4 bytes
    }
    
    private static byte[] intToBytes(int value) {
    	byte[] bytes = new byte[4];
        bytes[0] = (byte)(value >> 24);
        bytes[1] = (byte)(value >> 16);
        bytes[2] = (byte)(value >> 8);
        bytes[3] = (byte)value;
        return bytes;
    }
    
    private static int bytesToInt(byte[] data) {
        return data[0] << 24 & 0xFF000000 | data[1] << 16 & 0xFF0000 
        	| data[2] << 8 & 0xFF00 | data[3] & 0xFF;
    }
    
    /**
     * Mirrors every scanline horizontally. The offsets assume one byte per pixel and an IDAT
     * payload made of a 2-byte zlib header and a 5-byte stored-block header before raw rows,
     * ending in a 4-byte Adler-32: hence rows start 15 bytes past the length field (8 + 2 + 5),
     * and 11 bytes of the length are not row data.
     */
    public final byte[] fixPngData(final byte[] data,
    		int fw, boolean compressed) {
    	
        int[] dInfo = new int[6];
        dInfo[0] = ImageFilter.bytesToInt(new byte[]{data[16], 
        		data[17], data[18], data[19]}); //width
        		
        dInfo[1] = ImageFilter.bytesToInt(new byte[]{data[20], 
        		data[21], data[22], data[23]}); //height
        int idatIndex = -1;
        

        // idatIndex points at the chunk length, 4 bytes before the matched type. The search starts
        // at the type of the chunk after IHDR (byte 37). Without a match it stays -1, and the reads
        // below throw ArrayIndexOutOfBoundsException.
        for (int i = 37; i < data.length; ++i) {
            if (data[i] == 73 && data[i + 1] == 68 && data[i + 2] == 65 && data[i + 3] == 84) {
                idatIndex = i - 4;
                break;
            }
        }
        
        dInfo[2] = idatIndex; //IDATndx
        dInfo[3] = ImageFilter.bytesToInt(new byte[]{data[dInfo[2]], 
        		data[1 + dInfo[2]], data[2 + dInfo[2]], data[3 + dInfo[2]]});//idat length
        
        //where the row data starts
        dInfo[4] = dInfo[2] + 15;
        //IDAT data length without headers and checksum
        dInfo[5] = dInfo[3] - 11;
        
        final byte[] result = new byte[data.length];
        System.arraycopy(data, 0, result, 0, result.length);
        
        // reverse the bytes of each scanline
        for (int count = 0; count < dInfo[1]; ++count) {
            // Each row is a filter byte plus width pixels, and the +1 skips the filter byte; with
            // width 4 and rows from 48, row 0 copies bytes 52..49 into 49..52 and row 1 starts at
            // 54.
            for (int j = dInfo[4] + 1 + count * (dInfo[0] + 1), k = 0; k < dInfo[0]; ++k) {
            	result[j + k] = data[j + dInfo[0] - k - 1];
            }
        }
        
        int idatndx = dInfo[2];
        int idatlen = dInfo[3];
        int sum1 = 1;
        int sum2 = 0;
        
        
        for (int k2 = idatndx + 15; k2 < idatndx + 15 + idatlen - 11; ++k2) {
        	sum1 += result[k2] & 0xFF;
        	sum2 += sum1;
        	sum1 %= 65521;
        	sum2 %= 65521; //calculate adler32 
        }
        
        byte[] adler = ImageFilter.intToBytes(sum2 << 16 | sum1);
        // The payload starts at idatndx + 8, so its last four bytes, the Adler-32, begin at
        // idatndx + idatlen + 4; the chunk CRC then covers type and payload and lands right after
        // it.
        System.arraycopy(adler, 0, result, idatndx + idatlen + 4, 4);
        byte[] crc = this.checksum(result, dInfo[2] + 4, dInfo[3] + 4);
        System.arraycopy(crc, 0, result, dInfo[4] + dInfo[5] + 4, 4);

        return result;
    }
    
    private static int readPaletteSize(byte[] data) {
        // Bytes 35 and 36 are the low half of the length of the chunk after the 13-byte header
        // chunk; a length of 48 gives 16 entries.
        return ((data[35] & 0xFF) << 8 | data[36] & 0xFF) / 3;
    }
    
    private byte[] extractPalette(byte[] data) {
    	byte[] px = new byte[readPaletteSize(data) * 3];
    		System.arraycopy(data, 41, px, 0, px.length);
    			
        return px;
    }
    
    private byte[] writeBack(byte[] data, byte[] pixels) {
        int entries = ImageFilter.readPaletteSize(data);
        if (entries != pixels.length / 3) {
            return null;
        }
        System.arraycopy(pixels, 0, data, 41, pixels.length);
        // Recomputes the palette chunk CRC over its type at 37 plus its entries, then stores it
        // right after them.
        byte[] crc = this.checksum(data, 37, 4 + entries * 3);
        System.arraycopy(crc, 0, data, 41 + entries * 3, 4);
        return data;
    }
    
    public final byte[] brighten(byte[] data, int alpha) {
        
    	byte[] pixels = this.extractPalette(data);
        int level = alpha;
        
        if (level > 10) {
            level = 10;
        }
        if (level < -10) {
            level = -10;
        }
        for (int i = 0; i < pixels.length; ++i) {
            int px = (pixels[i] + 256) % 256;
            if (level > 0) {
                // Moves each channel a tenth of its distance to 255 per level, or towards 0 when
                // negative: level 5 turns 100 into 100 + 15 * 5 = 175, level -3 turns it into 70,
                // and integer division keeps results within 0..255.
                pixels[i] += (255 - px) / 10 * level;
            } else if (level < 0) {
                pixels[i] -= px / 10 * -level;
            }
        }
        
        byte[] mdata = new byte[data.length];
        System.arraycopy(data, 0, mdata, 0, mdata.length);
        return this.writeBack(mdata, pixels);
    }
    
    public final byte[] grayscale(byte[] data) {
        byte[] pixels = this.extractPalette(data);
        for (int i = 0; i < pixels.length / 3; ++i) {
            // The mean of the two maxima, read unsigned: (44, 40, 72) gives 58.
            int p = (Math.max(pixels[i * 3] & 0xFF, pixels[i * 3 + 1] & 0xFF) + Math.max(pixels[i * 3 + 1] & 0xFF, pixels[i * 3 + 2] & 0xFF)) / 2;
            pixels[i * 3] = (byte)p;
            pixels[i * 3 + 1] = (byte)p;
            pixels[i * 3 + 2] = (byte)p;
        }
        
        byte[] mdata = new byte[data.length];
        System.arraycopy(data, 0, mdata, 0, mdata.length);
        
        return this.writeBack(mdata, pixels);
    }
    
}
