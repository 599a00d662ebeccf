package com.selberix.jdbc;

import java.io.EOFException;
import java.io.IOException;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Reads a list in the host's item format: the body of a message, or an inner list.
 * Each item is a length byte (counting itself and the type byte), a type byte and the data;
 * a length byte of 0 is followed by a 4-byte little-endian data count and the type byte;
 * a length byte of 1 alone is the undefined item. The host's values are untyped, so every
 * getter converts whatever item stands at the current offset.
 */
public class CacheBufferRO
{
  static final int STRING = 1;
  static final int UNICODE_STRING = 2;
  static final int POSITIVE_INTEGER = 4;
  static final int NEGATIVE_INTEGER = 5;
  static final int DOUBLE = 8;

  byte[] buffer;
  int offset;
  int end;
  int id;
  String charset;

  // The item read last
  private int type;
  private int dataStart;
  private int dataLength;

  public CacheBufferRO(byte[] buffer, int start, int length, String charset)
  {
    this.buffer = buffer;
    this.offset = start;
    this.end = start + length;
    this.charset = charset;
  }

  /** The message's ID field (0 unless the sender gave one). */
  public int getID()
  {
    return id;
  }

  public boolean isEnd()
  {
    return offset >= end;
  }

  /** Returns where the current item starts and steps past it. */
  public int getOffsetThenNext() throws IOException
  {
    int start = offset;
    next();
    return start;
  }

  public void jump(int offset)
  {
    this.offset = offset;
  }

  /**
   * Steps past the current item and returns its value: null for the undefined item, a String,
   * a Long or a Double.
   */
  private Object next() throws IOException
  {
    if (offset >= end)
      throw new EOFException("Read past the end of the list");
    int length = buffer[offset] & 0xff;
    if (length == 1) {
      offset++;
      return null;
    }
    if (length == 0) {
      dataLength = (int)littleEndian(buffer, offset + 1, 4);
      type = buffer[offset + 5];
      dataStart = offset + 6;
    } else {
      dataLength = length - 2;
      type = buffer[offset + 1];
      dataStart = offset + 2;
    }
    if (dataStart + dataLength > end)
      throw new EOFException("Item runs past the end of the list");
    offset = dataStart + dataLength;
    switch (type) {
      case STRING:
        return new String(buffer, dataStart, dataLength, charset);
      case UNICODE_STRING:
        return new String(buffer, dataStart, dataLength, "UTF-16LE");
      case POSITIVE_INTEGER:
        return littleEndian(buffer, dataStart, dataLength);
      case NEGATIVE_INTEGER:
        return littleEndian(buffer, dataStart, dataLength) | (dataLength == 8 ? 0 : -1L << (8 * dataLength));
      case DOUBLE:
        return Double.longBitsToDouble(littleEndian(buffer, dataStart, 8));
      default:
        throw new IOException("Unknown item type: " + type);
    }
  }

  static long littleEndian(byte[] b, int start, int count)
  {
    long value = 0;
    for (int i = count - 1; i >= 0; i--)
      value = (value << 8) | (b[start + i] & 0xff);
    return value;
  }

  /** A number read from a string item is parsed from its text; the empty string is 0. */
  private static Number number(Object value)
  {
    if (value == null)
      return 0L;
    if (value instanceof Number)
      return (Number)value;
    String text = ((String)value).trim();
    if (text.length() == 0)
      return 0L;
    try {
      return Long.parseLong(text);
    } catch (NumberFormatException e) {
      return Double.parseDouble(text);
    }
  }

  public int getInt() throws IOException
  {
    return number(next()).intValue();
  }

  public long getLong() throws IOException
  {
    return number(next()).longValue();
  }

  public short getShort() throws IOException
  {
    return number(next()).shortValue();
  }

  public double getDouble() throws IOException
  {
    return number(next()).doubleValue();
  }

  public float getFloat() throws IOException
  {
    return number(next()).floatValue();
  }

  public boolean getBoolean() throws IOException
  {
    return number(next()).doubleValue() != 0;
  }

  public String getString() throws IOException
  {
    Object value = next();
    if (value instanceof Double) {
      double d = (Double)value;
      if (d == Math.rint(d) && Math.abs(d) < 1e15)
        return Long.toString((long)d);
    }
    return value == null ? null : value.toString();
  }

  /** The server's charset name, sent at CONNECT. */
  public String readServerEncoding() throws IOException
  {
    String encoding = getString();
    return (encoding == null || encoding.length() == 0) ? "ISO-8859-1" : encoding;
  }

  /** The bytes of a string item as sent, the decimal text of a number; null when undefined. */
  public byte[] getByteArray() throws IOException
  {
    Object value = next();
    if (value == null)
      return null;
    if (type == STRING || type == UNICODE_STRING) {
      byte[] bytes = new byte[dataLength];
      System.arraycopy(buffer, dataStart, bytes, 0, dataLength);
      return bytes;
    }
    return String.valueOf(value).getBytes(charset);
  }

  /** Bytes appended without item framing. */
  public byte[] getRawBytes(int count) throws IOException
  {
    if (offset + count > end)
      throw new EOFException("Read past the end of the list");
    byte[] bytes = new byte[count];
    System.arraycopy(buffer, offset, bytes, 0, count);
    offset += count;
    return bytes;
  }

  /** An item whose data is a whole list; null when undefined. */
  public CacheBufferRO getInnerList() throws IOException
  {
    if (next() == null)
      return null;
    return new CacheBufferRO(buffer, dataStart, dataLength, charset);
  }

  public Date getDate() throws IOException
  {
    String s = getString();
    return (s == null || s.length() == 0) ? null : Date.valueOf(s);
  }

  public Time getTime() throws IOException
  {
    String s = getString();
    return (s == null || s.length() == 0) ? null : Time.valueOf(s);
  }

  public Timestamp getTimestamp() throws IOException
  {
    String s = getString();
    return (s == null || s.length() == 0) ? null : Timestamp.valueOf(s);
  }

  /** The next value boxed as the named type ("Int", "Long", "Short", "Double", "Float", "Boolean"); null when undefined. */
  public Object GetParameter(String kind) throws IOException
  {
    Object value = next();
    if (value == null)
      return null;
    Number n = number(value);
    switch (kind) {
      case "Int": return n.intValue();
      case "Long": return n.longValue();
      case "Short": return n.shortValue();
      case "Double": return n.doubleValue();
      case "Float": return n.floatValue();
      case "Boolean": return n.doubleValue() != 0;
      default: throw new IllegalArgumentException("Unknown parameter type: " + kind);
    }
  }
}
