/*
 * Static helpers used across the game: random numbers, overlap tests, image loading, reading
 * big-endian short tables from resource files, and access to one shared RMS record store. State
 * lives in static fields, so each image load or record read replaces what the previous call left
 * there. Record reads and writes go through recordStore, so openRecordStore must succeed before
 * them. Most failures are printed or ignored, and the caller gets null or 0 instead of an
 * exception.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameUtil {
	
	/**
	 * Scratch references reassigned on every load; returned objects stay valid, but these fields
	 * always point to the latest load.
	 */
	private static Image image;
	private static Image[] images;
    // Shared PRNG used by the random helpers below.
    public static final Random random = new Random(System.currentTimeMillis());
    
    /**
     * Set by openRecordStore; every record read and write uses it.
     */
    public static RecordStore recordStore;
	/**
	 * Left holding the most recently loaded record by loadRecord.
	 */
	public static ByteArrayInputStream recordInput;
	public static DataInputStream recordData;
	public static byte[] recordBytes;
	
	public static InputStream openResource(String path) {
	       // Resolves the path through Object's class, so a name without a leading slash would be
	       // taken relative to the java.lang package.
	       return new Object().getClass().getResourceAsStream(path);
	}
	
	/**
	 * Masking the sign bit keeps the value non-negative, so the result is 0..range-1; a range of 0
	 * throws ArithmeticException.
	 */
	public final static int randomInt(int range) {
		int value = random.nextInt();
		value = value & 0x7fffffff;
		return value % range;
	}

	/**
	 * Both ends are inclusive: min 3, max 5 gives 3 + v % 3, so 3..5. max must be at least min.
	 */
	public final static int randomRange(int min, int max) {
		int value = random.nextInt();
		value = value & 0x7fffffff;
		return min + (value % (max - min + 1));
	}

	/**
	 * The comparisons are strict, so boxes that only share an edge, such as ax2 == bx1, do not
	 * intersect.
	 */
	public final static boolean intersects(int ax1,int ay1,int ax2,int ay2,int bx1,int by1,int bx2,int by2){
    	if(ax1 < bx2 && ax2 > bx1 && ay1 < by2 && ay2 > by1){return true;}
    	
    	return false;
    }
	public final static boolean overlaps1D(int min1, int max1, int min2, int max2) {
		if(min1 < max2 && max1 > min2){return true;}

		return false;
    }
	
	public final static Image loadImage(String resource) {
		    try {
		    	image = null;
		    	image = Image.createImage(resource);
		    } catch (IOException e) {
		    	e.printStackTrace();
		    	return null;
		    }	    
		    return image;
	}
	
	/**
	 * Files are named path/0.png to path/(count-1).png. A failed load leaves a null slot.
	 */
	public final static Image[] loadImages(String path, int count) {
		images = null;
		images = new Image[count];
		for (int i = 0; i < count; i++) {
			images[i] = loadImage(path + "/" + pngName(i));
		}		
		return images;
	}
	
	/**
	 * Example: 3 gives "3.png".
	 */
	private static String pngName(int num) {
		return String.valueOf(num) + ".png";
	}	
	public final static void gc() {
		System.gc();
	}
	
    /**
     * The buffer holds 4 bytes per cell, but only 2 bytes (one big-endian short) per cell are
     * read. On any error the result is null.
     */
    public static short[][] readShortGrid(int rows, int cols, String resource) {
    	short[][] ret = null;        
        try {
        	// Example: rows 2, cols 3 reads 24 bytes, and the six shorts come from the first 12 in
        	// row-major order.
        	byte[] buf = new byte[rows * cols * 4];
        	InputStream in = GameUtil.openResource(resource);
    		readAll(in, buf);
    		ByteArrayInputStream bais = new ByteArrayInputStream(buf);
    		DataInputStream dis = new DataInputStream(bais);
    		ret = new short[rows][cols];
    		for (int i = 0; i < rows; i++) {
    			for (int j = 0; j < cols; j++) {
    				ret[i][j] = dis.readShort();
    			}
    		}
    		dis.close();
    		bais.close();
    		in.close();
    	} catch (Exception err) {
    		err.printStackTrace();
    	} 	 
        return ret;
     }
    
    /**
     * Reads until the buffer is full or the stream ends, as one read() may return only a part.
     */
    private static void readAll(InputStream in, byte[] buf) throws IOException {
    	int n = 0;
    	int got;
    	// Stops at a full buffer or when read returns 0 or -1; unread bytes stay zero and read
    	// back as 0.
    	while (n < buf.length && (got = in.read(buf, n, buf.length - n)) > 0) {
    		n += got;
    	}
    }
    
    /**
     * The first resource gives each row's entry count, and the second gives cols shorts per entry.
     * Example: counts 3 and 1 with cols 2 read 32 bytes and give ret[0] as 3x2 and ret[1] as 1x2.
     * Rows not reached after an error stay null.
     */
    public static short[][][] readShortGrid3(int rows, int cols, String resource1, String resource2) {
    	short[][][] ret = new short[rows][][];
        try {
        	// read row lengths
        	InputStream in1 = GameUtil.openResource(resource1);
        	// Four bytes are reserved per count, but only the first two of the buffer are read per
        	// row, as one short.
        	byte[] buf1 = new byte[rows * 4];
        	readAll(in1, buf1);
        	ByteArrayInputStream bais1 = new ByteArrayInputStream(buf1);
    		DataInputStream dis1 = new DataInputStream(bais1);
    		int total = 0;
    		short[] rowLength = new short[rows];
    		for (int i = 0; i < rows; i++) {
    			rowLength[i] = dis1.readShort();
    			total += rowLength[i];
    		}
    		dis1.close();
    		bais1.close();
    		in1.close();    		
        	// read the values
    		byte[] buf2 = new byte[total * 4 * cols];
        	InputStream in2 = GameUtil.openResource(resource2);
    		readAll(in2, buf2);
    		ByteArrayInputStream bais2 = new ByteArrayInputStream(buf2);
    		DataInputStream dis2 = new DataInputStream(bais2);
    		for (int i = 0; i < ret.length; i++) {
    			ret[i] = new short[rowLength[i]][cols];
    			for (int j = 0; j < rowLength[i]; j++) {
    				for (int k = 0; k < cols; k++) {
    					ret[i][j][k] = dis2.readShort();
    				}
    			}
    		}
    		dis2.close();
    		bais2.close();
    		in2.close();    		
        } catch (Exception e) {
        	e.printStackTrace();
        }        
        return ret;
    }
    
    /**
     * Returns 0 when the store already exists. Returns 1 when it is created with records one-byte
     * zero records, given IDs 1..records because RMS numbers new records from 1. Returns 2 when
     * creation fails.
     */
    public static byte openRecordStore(String name, int records) {
    	try {
	   		recordStore = RecordStore.openRecordStore(name, false);
	   		return 0;
	   	} catch (RecordStoreException err) {
	   		try {
		   		recordStore = RecordStore.openRecordStore(name, true);
		   		recordBytes = new byte[1];
		   		recordBytes[0] = 0;
		   		for (int i = 0; i < records; i++) {
	   				recordStore.addRecord(recordBytes, 0, recordBytes.length);
	   			}
		   		System.out.println("Creat a new store");
		   		return 1;
	   		} catch (Exception e) {
	   			System.out.println("Creat new store error");
	   			return 2;
	   		}
	   	}
    }
	
	/**
	 * Close errors are ignored, and the static reference is kept.
	 */
	public static void closeRecordStore() {
		try {
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch (RecordStoreException rse) {
		}
	}
	
	/**
	 * A failed read leaves recordBytes and recordData null.
	 */
	private static void loadRecord(int record) {
		try {
			// Clearing first makes a failed getRecord leave both fields null for the callers.
			recordBytes = null;
			recordData = null;
			recordBytes = recordStore.getRecord(record);
			recordInput = new ByteArrayInputStream(recordBytes);
			recordData = new DataInputStream(recordInput);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Returns 0 when the record is missing or holds fewer than 4 bytes.
	 */
	public static int readRecordInt(int record) {		
		loadRecord(record);
		try {
			return recordData.readInt();
		} catch (Exception e) {
		}
		return 0;
	}
	
	/**
	 * Returns 0 when the record is missing.
	 */
	public static byte readRecordByte(int record) {		
		loadRecord(record);
		return recordBytes == null ? 0 : recordBytes[0];
	}
	
	public static byte[] readRecord(int record) {		
		loadRecord(record);
		return recordBytes;
	}
	
	/**
	 * setRecord replaces an existing record with four big-endian bytes; it cannot create a record,
	 * so a missing ID only prints the error.
	 */
	public static void writeRecordInt(int value, int record) {		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	DataOutputStream dos = new DataOutputStream(baos);
    	try {
    		dos.writeInt(value);
    		dos.flush();
    		recordStore.setRecord(record, baos.toByteArray(), 0, baos.toByteArray().length);
    	} catch (Exception e) {
    		System.out.println("write int error");
    	}
	}
	
	public static void writeRecordByte(byte value, int record) {		
		byte[] buf = new byte[1];
		buf[0] = value;
    	try {
    		recordStore.setRecord(record, buf, 0, 1);
    	} catch (Exception e) {
    		System.out.println("write byte error");
    	}
	}
	
	public static void writeRecord(byte[] bytes, int record) {		
    	try {
    		recordStore.setRecord(record, bytes, 0, bytes.length);
    	} catch (Exception e) {
    		System.out.println("write bytes error");
    	}
	}
	
	/**
	 * Copies into an array one longer with what at the end; array must not be null.
	 */
	public static byte[] appendByte(byte what, byte[] array) {
		byte[] result = new byte[array.length + 1];
		System.arraycopy(array, 0, result, 0, array.length);
		result[result.length - 1] = what;
		return result;
	}
	
	/**
	 * The byte counter limits searches to the first 128 entries. Returns -1 for null or not found.
	 */
	public static byte indexOfByte(byte what, byte[] source) {
		if (source != null) {
			// After 127 the byte counter wraps to -128, and the i >= 0 test ends the loop.
			for (byte i = 0; i >= 0 && i < source.length; i++) {
				if (what == source[i]) {
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Example: 7 and 2 give 3, 6 and 2 give 3; a divisor of zero or less gives 0.
	 */
	public static int ceilDiv(int dividend, int divisor) {
		if (divisor <= 0) {
			return 0;
		}
		if (dividend % divisor == 0) {
			return dividend / divisor;
		}
		
		return (dividend / divisor + 1);
	}

	/**
	 * True for base through base + 9, so base 20 accepts 20-29.
	 */
	public static boolean inRange10(int value, int base) {
		if (value < base || value >= base + 10) {
			return false;
		}
		
		return true;
	}
}
