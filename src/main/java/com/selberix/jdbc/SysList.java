package com.selberix.jdbc;

import java.io.UnsupportedEncodingException;

/**
 * A message being written: the 14-byte header (body length, message number, ID, function code)
 * followed by a list of items in the host's format. SysListProxy writes it, OutStream sends it.
 */
public class SysList
{
  static final int HEADER_LENGTH = 14;

  byte[] buffer = new byte[256];
  int length = 0;
  // Each connection is served by its own thread: a list created later on it keeps the charset
  private static ThreadLocal<ConnectionInfo> threadConnectionInfo = new ThreadLocal<ConnectionInfo>();
  ConnectionInfo connectionInfo = threadConnectionInfo.get();

  public void setConnectionInfo(ConnectionInfo connectionInfo)
  {
    this.connectionInfo = connectionInfo;
    threadConnectionInfo.set(connectionInfo);
  }

  /** The whole length of the message, header included; 0 when no header was written. */
  public int getLength()
  {
    return length;
  }

  /** Starts a new message: whatever was written before is dropped. */
  void header(int id, byte[] code)
  {
    length = 0;
    ensure(HEADER_LENGTH);
    for (int i = 0; i < 12; i++)
      buffer[i] = 0;
    putInt(8, id);
    buffer[12] = code[0];
    buffer[13] = code[1];
    length = HEADER_LENGTH;
  }

  void putInt(int at, int value)
  {
    for (int i = 0; i < 4; i++)
      buffer[at + i] = (byte)(value >>> (8 * i));
  }

  private void ensure(int more)
  {
    if (length + more > buffer.length) {
      byte[] larger = new byte[Math.max(buffer.length * 2, length + more)];
      System.arraycopy(buffer, 0, larger, 0, length);
      buffer = larger;
    }
  }

  void append(byte[] bytes, int start, int count)
  {
    ensure(count);
    System.arraycopy(bytes, start, buffer, length, count);
    length += count;
  }

  void addItem(int type, byte[] data, int count)
  {
    ensure(count + 6);
    if (count + 2 <= 255) {
      buffer[length++] = (byte)(count + 2);
    } else {
      buffer[length++] = 0;
      putInt(length, count);
      length += 4;
    }
    buffer[length++] = (byte)type;
    append(data, 0, count);
  }

  void addUndefined()
  {
    ensure(1);
    buffer[length++] = 1;
  }

  /** An integer in the fewest little-endian bytes: type 4 when not negative, else type 5. */
  void addInteger(long value)
  {
    int count = 0;
    if (value >= 0) {
      while (count < 8 && (value >>> (8 * count)) != 0)
        count++;
    } else {
      count = 1;
      while (count < 8 && value < -(1L << (8 * count - 1)))
        count++;
    }
    byte[] data = new byte[count];
    for (int i = 0; i < count; i++)
      data[i] = (byte)(value >>> (8 * i));
    addItem(value >= 0 ? CacheBufferRO.POSITIVE_INTEGER : CacheBufferRO.NEGATIVE_INTEGER, data, count);
  }

  void addDouble(double value)
  {
    long bits = Double.doubleToLongBits(value);
    byte[] data = new byte[8];
    for (int i = 0; i < 8; i++)
      data[i] = (byte)(bits >>> (8 * i));
    addItem(CacheBufferRO.DOUBLE, data, 8);
  }

  /** A string in the server's charset, or UTF-16LE when it needs it and the server is Unicode. */
  void addString(String value) throws UnsupportedEncodingException
  {
    String charset = connectionInfo == null ? "ISO-8859-1" : connectionInfo.serverLocale;
    if (connectionInfo != null && connectionInfo.isUnicodeServer) {
      for (int i = 0; i < value.length(); i++) {
        if (value.charAt(i) > 255) {
          byte[] data = value.getBytes("UTF-16LE");
          addItem(CacheBufferRO.UNICODE_STRING, data, data.length);
          return;
        }
      }
    }
    byte[] data = value.getBytes(charset);
    addItem(CacheBufferRO.STRING, data, data.length);
  }
}
