/*
 * Static helpers that take the wire as a plain Object and cast it to SysList, so passing any other
 * object fails with ClassCastException. Each setter picks an item kind for one Java type: ints,
 * longs, shorts and booleans become integer items, doubles and floats double items, dates and
 * times their text, and byte arrays 8-bit string items.
 */
package com.selberix.jdbc;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Writes messages onto a SysList: writeHeader starts one, the setters append items.
 * A null value is written as the undefined item.
 */
public class SysListProxy
{
  /**
   * The new list takes its charset from the last ConnectionInfo set on the calling thread.
   */
  public static Object createSysList()
  {
    return new SysList();
  }

  /**
   * Uses ID 0 and drops anything written on the wire before.
   */
  public static void writeHeader(Object wire, byte[] code)
  {
    ((SysList)wire).header(0, code);
  }

  public static void writeHeader(Object wire, int id, byte[] code)
  {
    ((SysList)wire).header(id, code);
  }

  public static void setUndefined(Object wire)
  {
    ((SysList)wire).addUndefined();
  }

  /** The empty string. */
  public static void setNull(Object wire) throws Exception
  {
    ((SysList)wire).addString("");
  }

  public static void setString(Object wire, String value) throws Exception
  {
    // Null becomes the undefined item, whereas setNull sends the empty string.
    if (value == null)
      setUndefined(wire);
    else
      ((SysList)wire).addString(value);
  }

  /**
   * Integers take the fewest bytes: -1 goes as a type-5 item with the single byte 0xff.
   */
  public static void setInteger(Object wire, int value)
  {
    ((SysList)wire).addInteger(value);
  }

  public static void setLong(Object wire, long value)
  {
    ((SysList)wire).addInteger(value);
  }

  public static void setShort(Object wire, short value)
  {
    ((SysList)wire).addInteger(value);
  }

  /**
   * false is a type-4 item with no data bytes, and true is one with the single byte 1.
   */
  public static void setBoolean(Object wire, boolean value)
  {
    ((SysList)wire).addInteger(value ? 1 : 0);
  }

  public static void setDouble(Object wire, double value)
  {
    ((SysList)wire).addDouble(value);
  }

  /** Floats go as doubles of the same decimal text. */
  public static void setFloat(Object wire, float value)
  {
    ((SysList)wire).addDouble(Double.parseDouble(Float.toString(value)));
  }

  /**
   * Each wrapper setter sends null as undefined and unboxes anything else into the primitive
   * setter.
   */
  public static void setIntegerWrapper(Object wire, Integer value)
  {
    if (value == null) setUndefined(wire); else setInteger(wire, value);
  }

  public static void setLongWrapper(Object wire, Long value)
  {
    if (value == null) setUndefined(wire); else setLong(wire, value);
  }

  public static void setShortWrapper(Object wire, Short value)
  {
    if (value == null) setUndefined(wire); else setShort(wire, value);
  }

  public static void setBooleanWrapper(Object wire, Boolean value)
  {
    if (value == null) setUndefined(wire); else setBoolean(wire, value);
  }

  public static void setDoubleWrapper(Object wire, Double value)
  {
    if (value == null) setUndefined(wire); else setDouble(wire, value);
  }

  public static void setFloatWrapper(Object wire, Float value)
  {
    if (value == null) setUndefined(wire); else setFloat(wire, value);
  }

  /**
   * Sent as yyyy-mm-dd text, which CacheBufferRO.getDate reads back through Date.valueOf.
   */
  public static void setSQLDate(Object wire, Date value) throws Exception
  {
    setString(wire, value == null ? null : value.toString());
  }

  public static void setSQLTime(Object wire, Time value) throws Exception
  {
    setString(wire, value == null ? null : value.toString());
  }

  public static void setSQLTimestamp(Object wire, Timestamp value) throws Exception
  {
    setString(wire, value == null ? null : value.toString());
  }

  /** Raw bytes as an 8-bit string item. */
  public static void setByte(Object wire, byte[] value)
  {
    // The bytes go as they are, with no charset applied.
    if (value == null)
      setUndefined(wire);
    else
      ((SysList)wire).addItem(CacheBufferRO.STRING, value, value.length);
  }

  /** Appends bytes with no item framing. */
  public static void concatenate(Object wire, byte[] bytes)
  {
    ((SysList)wire).append(bytes, 0, bytes.length);
  }

  public static void setRawBytes(Object wire, byte[] bytes)
  {
    // Nothing marks where these bytes end, so a reader must take them with getRawBytes and the
    // exact count.
    concatenate(wire, bytes);
  }
}
