/*
 * Reads one framed message at a time from the host: a fixed-size header, then a body of the length
 * the header gives, which replaces wire as a new list reader.
 */
package com.selberix.jdbc;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads whole messages from the host: readMessage leaves the body in wire and returns the
 * function code's second byte less '0'.
 */
public class InStream
{
  public CacheBufferRO wire;
  private DataInputStream in;
  private String charset = "ISO-8859-1";

  public InStream(InputStream in, LogFileStream logFile)
  {
    this.in = new DataInputStream(in);
    wire = new CacheBufferRO(new byte[0], 0, 0, charset);
  }

  public void setLocale(String locale, boolean isUnicode)
  {
    // Applies from the next readMessage on, since each new wire is built with the charset current
    // then.
    charset = locale;
  }

  public int readMessage() throws IOException
  {
    byte[] header = new byte[SysList.HEADER_LENGTH];
    byte[] body;
    try {
      in.readFully(header);
      // Header bytes 0-3 hold the body length, little-endian.
      body = new byte[(int)CacheBufferRO.littleEndian(header, 0, 4)];
      in.readFully(body);
    } catch (EOFException e) {
      throw new IOException("Server closed communication device");
    }
    wire = new CacheBufferRO(body, 0, body.length, charset);
    wire.id = (int)CacheBufferRO.littleEndian(header, 8, 4);
    return header[13] - '0';
  }
}
