/*
 * Maps Java value types to dBase field descriptors and converts single field values between Java
 * objects and the fixed-width text of a dBase record. Writing goes through getFieldDescriptor,
 * which fixes each field's type code, width and decimal count, then write, which puts a value at
 * the field's byte offset in the record buffer. Reading goes the other way through getJavaType and
 * read, which pick the Java type from the type code, width and decimal count. All offsets index
 * the buffer's backing array, so buffers must be array-backed, and blank numeric, date and logical
 * fields read as null.
 */
package com.esri.arcgis.st.io.shapefile;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.Date;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DBaseDataType {

	/**
	 * Write widths leave room for a sign and the widest value, e.g. -128 needs 4 characters and
	 * Integer.MIN_VALUE 11; read widths are the largest digit counts that always fit the type,
	 * e.g. any 4-digit number fits a short. So an INT field written 11 wide is read back as LONG,
	 * since 11 exceeds INT_READ_LENGTH.
	 */
	static final short BYTE_WRITE_LENGTH = 4;
	static final short BYTE_READ_LENGTH = 2;
	static final short SHORT_WRITE_LENGTH = 6;
	static final short SHORT_READ_LENGTH = 4;
	static final short INT_WRITE_LENGTH = 11;
	static final short INT_READ_LENGTH = 9;
	static final short LONG_WRITE_LENGTH = 20;
	static final short LONG_READ_LENGTH = 18;
	static final short FLOAT_LENGTH = 13;
	static final short DOUBLE_LENGTH = 20;

	/**
	 * Single-byte dBase field type codes, stored in byte 11 of each field descriptor.
	 */
	static final char CHAR = 'C';
	static final char DATE = 'D';
	static final char NUMERIC = 'N';
	static final char FLOAT = 'F';
	static final char LOGICAL = 'L';

	public enum JavaType {BYTE, SHORT, INT, LONG, FLOAT, DOUBLE, STRING, TIMESTAMP, BOOLEAN }

	/**
	 * The plain formats keep up to 10 or 11 fraction digits; write falls back to the exponent
	 * forms when the plain text exceeds the field width.
	 */
	private static DecimalFormat floatFormat = new DecimalFormat("0.##########");
	private static DecimalFormat floatExponentFormat = new DecimalFormat("0.#######E0");
	private static DecimalFormat doubleFormat = new DecimalFormat("0.###########");
	private static DecimalFormat doubleExponentFormat = new DecimalFormat("0.###########E0");
	/**
	 * Dates are eight digits, year month day, read and printed in UTC so no local offset shifts
	 * the day.
	 */
	private static DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyyMMdd").withZoneUTC();

	/**
	 * Only STRING uses length: a negative length, as passed by the two-argument addField, gives
	 * 254. Every other type gets a fixed width, and FLOAT and DOUBLE both get 11 decimals.
	 */
	static DBaseFileHeader.FieldDescriptor getFieldDescriptor(String name, JavaType type, int length) {
		DBaseFileHeader.FieldDescriptor desc = new DBaseFileHeader.FieldDescriptor();
		desc.name = name;
		switch (type) {
		case BYTE:
			desc.type  = NUMERIC;
			desc.length = BYTE_WRITE_LENGTH;
			desc.decimalCount = 0;
			break;
		case SHORT:
			desc.type  = NUMERIC;
			desc.length = SHORT_WRITE_LENGTH;
			desc.decimalCount = 0;
			break;
		case INT:
			desc.type  = NUMERIC;
			desc.length = INT_WRITE_LENGTH;
			desc.decimalCount = 0;
			break;
		case LONG:
			desc.type  = NUMERIC;
			desc.length = LONG_WRITE_LENGTH;
			desc.decimalCount = 0;
			break;
		case FLOAT:
			desc.type  = FLOAT;
			desc.length = FLOAT_LENGTH;
			desc.decimalCount = 11;
			break;
		case DOUBLE:
			desc.type  = FLOAT;
			desc.length = DOUBLE_LENGTH;
			desc.decimalCount = 11;
			break;
		case STRING:
			desc.type  = CHAR;
			desc.length = (short)(length < 0 ? 254 : length);
			desc.decimalCount = 0;
			break;
		case TIMESTAMP:
			desc.type  = DATE;
			desc.length = 8;
			desc.decimalCount = 0;
			break;
		case BOOLEAN:
			desc.type  = LOGICAL;
			desc.length = 1;
			desc.decimalCount = 0;
			break;
		}
		return desc;
	}

	/**
	 * Unknown type codes fall back to STRING. For N fields the width decides: with decimals 0,
	 * width 3 gives SHORT and width 10 gives LONG; with decimals, a width up to 13 gives FLOAT.
	 */
	public static JavaType getJavaType(char type, short length, int decimalCount) {
		switch (type) {
		case CHAR:
			return JavaType.STRING;
		case DATE:
			return JavaType.TIMESTAMP;
		case FLOAT:
			if (length <= FLOAT_LENGTH) return JavaType.FLOAT; else return JavaType.DOUBLE;
		case LOGICAL:
			return JavaType.BOOLEAN;
		case NUMERIC:
			if (decimalCount == 0) {
				if (length <= BYTE_READ_LENGTH) return JavaType.BYTE;
				if (length <= SHORT_READ_LENGTH) return JavaType.SHORT;
				if (length <= INT_READ_LENGTH) return JavaType.INT;
				return JavaType.LONG;
			} else {
				if (length <= FLOAT_LENGTH) return JavaType.FLOAT; else return JavaType.DOUBLE;
			}
		default:
			return JavaType.STRING;
		}
	}

	
	/**
	 * Strips only space bytes at both ends and returns null when every byte is a space, e.g. ' 42
	 * ' gives 42. The bytes are decoded with the platform default charset.
	 */
	static String getTrimmedString(byte[] bytes, int offset, int length) {
		int newStart = -1, newEnd = 0;
		for (int i=offset; i < offset+length; i++) {
			if (bytes[i] != ' ') {
				if (newStart == -1) newStart = i;
				newEnd=i+1;
			}
		}
		if (newStart == -1) {
			return null;
		} else {
			return new String(bytes, newStart, newEnd-newStart);
		}
	}


	/**
	 * The value ends at the first zero byte or at the field width, whichever comes first, and
	 * surrounding whitespace is trimmed; a blank field gives an empty string, not null.
	 */
	public static String readNullTerminatedString(ByteBuffer bb, int offset, int length, Charset charset) {
		int adjustedLength = length;
		for (int i=offset; i < offset+length; i++) {
			if (bb.array()[i] == 0) {
				adjustedLength = i-offset;
				break;
			}
		}
		return new String(bb.array(), offset, adjustedLength, charset).trim();
	}

	/**
	 * A blank field, or one whose text begins with '*', reads as null; otherwise the width picks
	 * Float up to 13 characters and Double beyond. Text that is not a number throws
	 * NumberFormatException.
	 */
	static Number readFloat(ByteBuffer bb, int offset, int length, int decimalCount) {
		String str = new String(bb.array(), offset, length).trim();
		if (str.isEmpty() || str.charAt(0) == '*') {
			return null;
		} else {
			if (length <= FLOAT_LENGTH) {
				return Float.parseFloat(str);
			} else {
				return Double.parseDouble(str);
			}
		}
	}


	static Number readNumeric(ByteBuffer bb, int offset, int length, int decimalCount) {
		byte[] bytes = bb.array();
		// Only the very first byte is checked for the star, before any trimming.
		if (bytes[offset] == (byte)'*') {
			// indicates invalid value, field not read
			return null;
		}
		String str = getTrimmedString(bytes, offset, length);
		if (str == null || str.isEmpty()) {
			return null;
		} else {
			try {
				// Widths follow getJavaType, so a field reads as the type that method reports for
				// it; a value too large for that type, or malformed text, reads as null through
				// the catch below.
				if (decimalCount == 0) {
					if (length <= BYTE_READ_LENGTH) {
						return Byte.parseByte(str); 
					} else if (length <= SHORT_READ_LENGTH) {
						return Short.parseShort(str);
					} else if (length <= INT_READ_LENGTH) {
						return Integer.parseInt(str);
					} else {
						return Long.parseLong(str);
					} 
				} else {
					if (length <= FLOAT_LENGTH) {
						return Float.parseFloat(str);
					} else {
						return Double.parseDouble(str);
					}
				}
			} catch (NumberFormatException nfe) {
				return null;
			}
		}
	}

	/**
	 * Returns a Timestamp, a Date subclass, at UTC midnight; a blank field or text that is not a
	 * valid yyyyMMdd date gives null.
	 */
	public static Date readDate(ByteBuffer bb, int offset) {
		String str = new String(bb.array(), offset, 8).trim();
		if (str.isEmpty()) {
			return null;
		} else {
			try {
				return new Timestamp(dateFormat.parseMillis(str));
			} catch (IllegalArgumentException e) {
				// invalid date format ignored
				return null;
			}
		}
	}

	/**
	 * Dispatches on the field's type code; unlike getJavaType, an unknown code throws
	 * UnsupportedOperationException instead of falling back to a string.
	 */
	static Object read(ByteBuffer bb, char type, int offset, int length, int decimalCount, Charset charset) {
		switch (type) {
		case CHAR:		
			return readNullTerminatedString(bb,offset,length, charset);
		case NUMERIC:
			return readNumeric(bb, offset, length, decimalCount);
		case FLOAT:		
			return readFloat(bb, offset, length, decimalCount);
		case LOGICAL:
			return readLogical(bb,offset);
		case DATE:
			return readDate(bb,offset);
		default:
			throw new UnsupportedOperationException("Type not supported: " + type);
		}
	}

	static void write(ByteBuffer bb, char type, int offset, int length, int decimalCount, Object value, Charset charset) {
		// Positioning happens before the null check, so a null value writes nothing and leaves
		// whatever the buffer already held, which the writer fills with spaces.
		bb.position(offset);
		if (value == null)
			return;
		String strValue;
		switch (type) {
		case CHAR:		
			strValue = (String) value;
			// Only the whole characters that fit the field's width in bytes are written, so the value
			// never spills into the next field nor ends in a cut character.
			charset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE)
				.encode(CharBuffer.wrap(strValue), bb.slice().limit(length), true);
			break;
		case NUMERIC:
			if (decimalCount == 0) {
				// Integers are written in full with no padding, left-aligned from the field's
				// offset.
				long longValue = ((Number)value).longValue();
				bb.put(Long.toString(longValue).getBytes(StandardCharsets.US_ASCII));
				break;
			}
			// numeric values with decimals are written like FLOAT
		case FLOAT:
			// Only a Float takes the float format; any other Number, Integer included, takes the
			// double format. E.g. 1e20f formats plainly as 21 digits, over 13, so the exponent
			// form 1E20 is used.
			if (value instanceof Float) {
				String str = floatFormat.format(value);
				if (str.length() > FLOAT_LENGTH) {
					str = floatExponentFormat.format(value);
				}
				putString(bb, str, FLOAT_LENGTH);
			} else {
				String str = doubleFormat.format(value);
				if (str.length() > DOUBLE_LENGTH) {
					str = doubleExponentFormat.format(value);
				}
				putString(bb, str, DOUBLE_LENGTH);
			}
			break;
		case LOGICAL:
			Boolean boolValue = (Boolean)value;
			// Stored as the single character T or F.
			bb.put((byte)(boolValue ? 'T' : 'F'));
			break;
		case DATE:
			// Printed in UTC from the Date's millisecond time, giving eight ASCII digits.
			String dateValue = dateFormat.print(((Date)value).getTime());
			bb.put(dateValue.getBytes(StandardCharsets.US_ASCII));
			break;
		}
	}

	/**
	 * Accepts true and false in both T/F and Y/N forms, in either case; anything else, such as a
	 * space or '?', gives null.
	 */
	static Boolean readLogical(ByteBuffer bb, int offset) {
		switch (bb.get(offset)) {
		case 'T':
		case 't':
		case 'Y':
		case 'y':
			return true;
		case 'F':
		case 'f':
		case 'N':
		case 'n':
			return false;
		default:
			return null;
		}
	}

	/**
	 * Cuts the text to maxLength characters from the left, so trailing digits are dropped rather
	 * than rounded.
	 */
	static void putString(ByteBuffer bb, String chars, int maxLength) {
		if (chars.length() > maxLength) {
			bb.put(chars.substring(0, maxLength).getBytes(StandardCharsets.US_ASCII));
		} else {
			bb.put(chars.getBytes(StandardCharsets.US_ASCII));
		}
	}

}
