package com.selberix.gateway;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Stands in for System.out or System.err during a connection and keeps what is printed,
 * so the gateway can send it back with the reply to a call.
 */
public class JGPrintStream extends PrintStream
{
  private ByteArrayOutputStream captured;

  public JGPrintStream()
  {
    this(new ByteArrayOutputStream());
  }

  private JGPrintStream(ByteArrayOutputStream captured)
  {
    super(captured, true);
    this.captured = captured;
  }

  public synchronized boolean wasWrittenTo()
  {
    flush();
    return captured.size() > 0;
  }

  /** The text captured since it was last read. */
  public synchronized String getWire()
  {
    flush();
    String text = captured.toString();
    captured.reset();
    return text;
  }
}
