package com.selberix.jdbc;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.Timestamp;

/**
 * The gateway's log file: one line for each logApi call, shared by all connections.
 */
public class LogFileStream
{
  private PrintStream out;

  public LogFileStream(String fileName) throws IOException
  {
    out = new PrintStream(new FileOutputStream(fileName, true), true, "UTF-8");
  }

  public synchronized void logApi(String text)
  {
    out.println(new Timestamp(System.currentTimeMillis()) + " [" + Thread.currentThread().getName() + "]" + text);
  }
}
