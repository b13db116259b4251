package de.zenredor.support;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 *         <p>
 *         Static functions to convert between different kinds of objects and split
 *         strings.
 *         </p>
 */
public final class DataUtil {

	/**
	 * Splits a string into parts as delimited by the tilde (~) character. The
	 * delim argument is not used.
	 */
	public static String[] split(String str, char delim) {
		// The tilde is always the separator, whatever delim holds. With no tilde the result is
		// empty, and a trailing empty part after a final tilde is dropped: "a~b~" gives ["a",
		// "b"].
		int startIndex = 0;
		Vector v = new Vector();
		do {
			int endIndex = str.indexOf('~', startIndex);
			if (endIndex > -1) {
				String part = str.substring(startIndex, endIndex);
				startIndex = endIndex + 1; // +1 skip the delimiter itself
				v.addElement(part);
			}
		} while (str.indexOf('~', startIndex) > -1);
		// Keeps the text after the last tilde; the startIndex > 0 test is why a string without any
		// tilde yields no parts.
		if (startIndex > 0 && startIndex < str.length()) {
			v.addElement(str.substring(startIndex));
		}
		String[] array = new String[v.size()];
		v.copyInto(array);
		return array;
	}

	/**
	 * Formats a timestamp in Sqlite compatible format. Used for logging.
	 */
	public static String formatTimestamp(long timestamp) {
		StringBuffer buffer = new StringBuffer();
		Calendar timestampCalendar = Calendar.getInstance(TimeZone.getDefault());
		timestampCalendar.setTime(new Date(timestamp));
		// Output looks like "2009-03-07 14:05:09" in the device's default time zone.
		buffer.append(padLeft("" + timestampCalendar.get(Calendar.YEAR), 4, '0'));
		buffer.append("-");
		// Calendar months start at 0, so one is added to get 1 to 12.
		buffer.append(padLeft("" + (1 + timestampCalendar.get(Calendar.MONTH)),
				2, '0'));
		buffer.append("-");
		buffer.append(padLeft("" + timestampCalendar.get(Calendar.DAY_OF_MONTH),
				2, '0'));
		buffer.append(" ");
		buffer.append(padLeft("" + timestampCalendar.get(Calendar.HOUR_OF_DAY),
				2, '0'));
		buffer.append(":");
		buffer.append(padLeft("" + timestampCalendar.get(Calendar.MINUTE), 2,
				'0'));
		buffer.append(":");
		buffer.append(padLeft("" + timestampCalendar.get(Calendar.SECOND), 2,
				'0'));
		return buffer.toString();
	}

	/**
	 * The pad argument is ignored and spaces are always used. Shorter input is right-aligned,
	 * longer input is cut: ("12345", 3) gives "123".
	 */
	public static String fixLength(String num, int maxBytes, char pad) {
		if (num.length() < maxBytes) {
			return padLeft(num, maxBytes, ' ');
		}
		return num.substring(0, maxBytes);
	}

	/**
	 * Pads the left (prefix) part of a string until it is long enough to
	 * achieve maxBytes characters length.
	 */
	public static String padLeft(String num, int maxBytes, char pad) {
		StringBuffer buffer = new StringBuffer();
		// Input already at or beyond maxBytes comes back unchanged, never cut.
		while (buffer.length() + num.length() < maxBytes) {
			buffer.append(pad);
		}
		buffer.append(num);
		return buffer.toString();
	}


	/**
	 * Escapes ampersands for use in XML documents/fragments.
	 */
	public static String escapeXml(String source) {
		StringBuffer buffer = new StringBuffer();
		for(int i=0; i<source.length(); i++) {
			char ch = source.charAt(i);
			// Only the ampersand is escaped; angle brackets and quotes pass through as they are.
			switch (ch) {
			case '&':
				buffer.append("&amp;");
				break;
			default:
				buffer.append(ch);
			}
		}
		return buffer.toString();
	}

	/**
	 * Writes the given string to the given output stream with UTF-8 encoding.
	 * A null value can be stored by writing MAX_INT as the length and not
	 * writing any actual data to the stream.
	 */
	public static void writeString(String str, OutputStream out) {
		try {
			if (str == null) {
				// Integer.MAX_VALUE is the null marker, so a real string of exactly that many
				// bytes could not be told apart from null.
				writeInt(Integer.MAX_VALUE, out);
			} else {
				byte[] bytes = str.getBytes("UTF-8");
				writeInt(bytes.length, out);
				out.write(bytes, 0, bytes.length);
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

    /**
     * Reads a string from an input stream. If the value stored is null you
     * will get null back.
     */
	public static String readString(InputStream in) throws IOException {
		// A truncated stream makes each missing byte read as -1, which corrupts the length.
		int len = readInt(in);
		if (len == Integer.MAX_VALUE) {
			return null;
		}
		byte[] buf = new byte[len];
		// A single read may return fewer than len bytes; the rest of buf then stays zero.
		in.read(buf, 0, len);
		String str = new String(buf, "UTF-8");
		return str;
	}

    /**
     * Writes a single int integer value to the output stream using Little
     * Endian ordering.
     */
	public static void writeInt(int num, OutputStream out) {
		try {
			// Low byte first: 0x01020304 is written as 04 03 02 01.
			out.write(num & 0xFF);
			out.write((num >> 8) & 0xFF);
			out.write((num >> 16) & 0xFF);
			// OutputStream.write keeps only the low 8 bits, so no mask is needed here.
			out.write(num >> 24);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

    /**
     * Reads four bytes from the input stream and returns an int value. These
     * bytes must be layed out using Little Endian.
     */
	public static int readInt(InputStream in) throws IOException {
		// Addition is evaluated left to right, so the four reads happen in little-endian order.
		// Reading at end of stream returns -1 and corrupts the value.
		return in.read() + (in.read() << 8) + (in.read() << 16)
				+ (in.read() << 24);
	}

    /**
     * Writes a single byte of 0/1 to the output stream.
     */
	public static void writeBoolean(boolean b, OutputStream out)
			throws IOException {
		out.write(b ? 1 : 0);
	}

	/**
	 * Reads one byte from the input stream and returns false if it is 0 and
	 * true otherwise.
	 */
	public static boolean readBoolean(InputStream in) throws IOException {
		int v = in.read();
		if (v != 0) {
			return true;
		} else {
			return false;
		}
	}

    /**
     * Writes a double to the output stream as a String
     */
	public static void writeDouble(double val, OutputStream out) {
		// Stored as decimal text through writeString, so it must be read back with readString and
		// parsed.
		writeString(val + "", out);
	}

	/**
	 * Converts a small long into a string and writes it using UTF-8.
	 */
	public static void writeLong(long val, OutputStream out) {
		writeString(val + "", out);
	}


	/**
	 * Formats meters as ft/m. Really basic.
	 */
	public static String formatDistance(float distM, boolean useMetric) {

		String str = Float.toString(distM);
		if (useMetric == false) {
			// 3.28084 converts meters to feet.
			str = Float.toString(distM * 3.28084f);
		}
		// Float.toString uses exponent notation for very large or very small values; these are
		// shown as "~".
		if (str.toLowerCase().indexOf("e") > 0) {
			str = "~";
		} else if (str.indexOf(".") > 0) {
			// Truncates toward zero instead of rounding: 12.9 gives "12".
			str = str.substring(0, str.indexOf("."));
		}

		if (useMetric) {
			return str + "m";
		} else {
			return str + "ft";
		}
	}

	/**
	 * Scales an image to the target width and height.
	 */
	public static Image scaleImage(Image img, int w, int h) {
		long start = System.currentTimeMillis();
		int srcWidth = img.getWidth();
		int srcHeight = img.getHeight();
		int[] srcRgb = new int[srcWidth * srcHeight];
		img.getRGB(srcRgb, 0, srcWidth, 0, 0, srcWidth, srcHeight);
		int[] destRgb = new int[w*h];
		for (int y=0; y<h; y++) {
			int yStart = y * w;
			// Nearest-neighbour sampling. Dividing before multiplying by the row width snaps to
			// whole source rows: scaling 100 rows to 50 reads source row 2*y.
			int yOffset = y * srcHeight / h * srcWidth;
			for (int x=0; x<w; x++) {
				destRgb[yStart + x] = srcRgb[yOffset + x * srcWidth / w];
			}
		}
		Image img2 = Image.createRGBImage(destRgb, w, h, true);
		long end = System.currentTimeMillis();
		Log.trace("Scaled " + img.getWidth() + "x" + img.getHeight() + " in "
				+ (end-start)/1000 + " seconds");
		return img2;
	}

	/**
	 * Rethrows the given throwable unchanged without declaring it.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast is erased, so checked exceptions escape without being declared or
		// wrapped.
		throw (T) thrown;
	}

}
