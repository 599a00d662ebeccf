package com.selberix.jdbc;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Sends the message written on wire to the host.
 */
public class OutStream
{
  public SysList wire = new SysList();
  private OutputStream out;

  public OutStream(OutputStream out, LogFileStream logFile)
  {
    this.out = out;
  }

  /** Writes header and body with the given message number; the wire is then empty. */
  public void send(int messageNumber) throws IOException
  {
    if (wire.length < SysList.HEADER_LENGTH)
      throw new IOException("No message header written");
    wire.putInt(0, wire.length - SysList.HEADER_LENGTH);
    wire.putInt(4, messageNumber);
    out.write(wire.buffer, 0, wire.length);
    out.flush();
    wire.length = 0;
  }
}
