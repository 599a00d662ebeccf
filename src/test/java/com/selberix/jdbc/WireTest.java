/*
 * Writes items with SysListProxy into SysList buffers and reads them back with CacheBufferRO,
 * checking byte layouts, type conversions and the end of the data. The helpers build a list whose
 * first HEADER_LENGTH bytes are a Y1 header, then hand only the bytes after that header to a
 * reader in the given charset. The last test adds OutStream and InStream, writing a whole message
 * to a byte stream and reading it back.
 */
package com.selberix.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The host's message and item format. */
class WireTest
{
  private static SysList list(ConnectionInfo info)
  {
    SysList list = new SysList();
    // The tests that don't depend on charset pass a null ConnectionInfo.
    list.setConnectionInfo(info);
    SysListProxy.writeHeader(list, new byte[] {'Y', '1'});
    return list;
  }

  private static byte[] body(SysList list)
  {
    // Takes only the bytes from the end of the header up to the list's length. The rest of the
    // buffer is spare room.
    return Arrays.copyOfRange(list.buffer, SysList.HEADER_LENGTH, list.length);
  }

  private static CacheBufferRO reader(SysList list, String charset)
  {
    byte[] body = body(list);
    return new CacheBufferRO(body, 0, body.length, charset);
  }

  @Test
  void integersTakeTheFewestBytesAndKeepTheirSign() throws Exception
  {
    // Values at the edges of one-byte and wider ranges, with both signs, so each width and sign
    // case is covered.
    long[] values = {0, 1, 255, 256, -1, -128, -129, Integer.MAX_VALUE, Integer.MIN_VALUE, Long.MAX_VALUE, Long.MIN_VALUE};
    SysList list = list(null);
    for (long v : values)
      SysListProxy.setLong(list, v);
    CacheBufferRO in = reader(list, "ISO-8859-1");
    for (long v : values)
      assertEquals(v, in.getLong());
    // isEnd after the last value shows that no byte was left unread.
    assertTrue(in.isEnd());
    // The first 22 bytes pin the exact encoding of the leading values.
    assertArrayEquals(new byte[] {2, 4, 3, 4, 1, 3, 4, -1, 4, 4, 0, 1, 3, 5, -1, 3, 5, -128, 4, 5, 127, -1}, Arrays.copyOf(body(list), 22));
  }

  @Test
  void longItemsCarryAFourByteCount() throws Exception
  {
    // 300 characters are too many for a short count, so the item carries a four-byte one.
    String text = "x".repeat(300);
    SysList list = list(null);
    SysListProxy.setString(list, text);
    SysListProxy.setInteger(list, 5);
    byte[] body = body(list);
    assertArrayEquals(new byte[] {0, 44, 1, 0, 0, 1}, Arrays.copyOf(body, 6));
    // After the header, the string takes 306 bytes and the integer 5 takes another 3.
    assertEquals(SysList.HEADER_LENGTH + 306 + 3, list.getLength());
    CacheBufferRO in = reader(list, "ISO-8859-1");
    assertEquals(text, in.getString());
    assertEquals(5, in.getInt());
  }

  @Test
  void stringsGoInTheServersCharsetOrAsUtf16ToAUnicodeServer() throws Exception
  {
    // The third argument marks a unicode server.
    SysList unicode = list(new ConnectionInfo(0, "UTF-8", true));
    SysListProxy.setString(unicode, "\u00e9");
    SysListProxy.setString(unicode, "\u20ac");
    // The expected bytes hold é in the server's charset and € as UTF-16.
    assertArrayEquals(new byte[] {4, 1, (byte)0xc3, (byte)0xa9, 4, 2, (byte)0xac, 0x20}, body(unicode));
    CacheBufferRO in = reader(unicode, "UTF-8");
    assertEquals("\u00e9", in.getString());
    assertEquals("\u20ac", in.getString());

    SysList latin = list(new ConnectionInfo(0, "ISO-8859-1", false));
    SysListProxy.setString(latin, "\u00e9\u20ac");
    // € has no ISO-8859-1 form, so it is written as '?'.
    assertArrayEquals(new byte[] {4, 1, (byte)0xe9, '?'}, body(latin));
  }

  @Test
  void undefinedReadsAsNullOrZero() throws Exception
  {
    SysList list = list(null);
    for (int i = 0; i < 7; i++)
      SysListProxy.setString(list, null);
    // Each null string is written as a single byte.
    assertArrayEquals(new byte[] {1, 1, 1, 1, 1, 1, 1}, body(list));
    CacheBufferRO in = reader(list, "ISO-8859-1");
    // Each getter below reads one of the seven undefined items and gives null, 0 or false. The
    // eighth read at the end runs past the data and throws IOException.
    assertNull(in.getString());
    assertEquals(0, in.getInt());
    assertFalse(in.getBoolean());
    assertNull(in.GetParameter("Int"));
    assertNull(in.getInnerList());
    assertNull(in.getByteArray());
    assertNull(in.getDate());
    assertThrows(IOException.class, () -> in.getString());
  }

  @Test
  void valuesConvertAsTheHostsUntypedValuesDo() throws Exception
  {
    SysList list = list(null);
    SysListProxy.setString(list, " 12");
    SysListProxy.setInteger(list, 42);
    SysListProxy.setString(list, "1.5");
    SysListProxy.setString(list, "");
    SysListProxy.setDouble(list, 2.0);
    SysListProxy.setFloat(list, 1.1f);
    SysListProxy.setBoolean(list, true);
    SysListProxy.setString(list, "7");
    SysListProxy.setSQLDate(list, java.sql.Date.valueOf("2026-12-17"));
    SysListProxy.setNull(list);
    CacheBufferRO in = reader(list, "ISO-8859-1");
    // In the order written: " 12" reads as 12 despite its space, 42 as "42", "" as 0L, 2.0 as "2",
    // 1.1f as 1.1, "7" as a short, and the null item as "".
    assertEquals(12, in.getInt());
    assertEquals("42", in.getString());
    assertEquals(1.5, in.getDouble());
    assertEquals(0L, in.GetParameter("Long"));
    assertEquals("2", in.getString());
    assertEquals(1.1, in.getDouble());
    assertEquals(Boolean.TRUE, in.GetParameter("Boolean"));
    assertEquals((short)7, in.GetParameter("Short"));
    assertEquals(java.sql.Date.valueOf("2026-12-17"), in.getDate());
    assertEquals("", in.getString());
  }

  @Test
  void innerListsOffsetsAndRawBytes() throws Exception
  {
    SysList inner = new SysList();
    SysListProxy.setString(inner, "a");
    SysListProxy.setInteger(inner, -3);
    SysList list = list(null);
    // The inner list has no header, so its whole buffer up to its length becomes one byte item.
    SysListProxy.setByte(list, Arrays.copyOf(inner.buffer, inner.length));
    SysListProxy.setString(list, "value");
    SysListProxy.setInteger(list, 12);
    SysListProxy.concatenate(list, new byte[] {9, 8});
    CacheBufferRO in = reader(list, "ISO-8859-1");
    CacheBufferRO sub = in.getInnerList();
    assertEquals("a", sub.getString());
    assertEquals(-3, sub.getInt());
    assertTrue(sub.isEnd());
    // getOffsetThenNext returns where the current item starts and moves past it. jump then goes
    // back there, so the string is read after the integer that follows it.
    int value = in.getOffsetThenNext();
    assertEquals(12, in.getInt());
    in.jump(value);
    assertEquals("value", in.getString());
    in.getOffsetThenNext();
    // concatenate appended 9 and 8 as bare bytes, so they are read raw rather than as an item.
    assertArrayEquals(new byte[] {9, 8}, in.getRawBytes(2));
    assertTrue(in.isEnd());
  }

  @Test
  void messagesCarryLengthNumberIdAndCode() throws Exception
  {
    ByteArrayOutputStream socket = new ByteArrayOutputStream();
    OutStream out = new OutStream(socket, null);
    SysListProxy.writeHeader(out.wire, 12, new byte[] {'Y', 'X'});
    SysListProxy.setString(out.wire, "dropped");
    // This second writeHeader starts the message over, so "dropped" never reaches the socket, as
    // the byte check shows.
    SysListProxy.writeHeader(out.wire, 12, new byte[] {'Y', 'X'});
    SysListProxy.setInteger(out.wire, 7);
    out.send(3);
    assertArrayEquals(new byte[] {3, 0, 0, 0, 3, 0, 0, 0, 12, 0, 0, 0, 'Y', 'X', 3, 4, 7}, socket.toByteArray());
    // send writes the whole message to the socket and leaves the wire buffer empty.
    assertEquals(0, out.wire.getLength());

    InStream in = new InStream(new ByteArrayInputStream(socket.toByteArray()), null);
    // readMessage returns the code's second character minus '0'. The id and the body are then read
    // from in.wire.
    assertEquals('X' - '0', in.readMessage());
    assertEquals(12, in.wire.getID());
    assertEquals(7, in.wire.getInt());
    // With no bytes left, a further read fails with this message.
    IOException end = assertThrows(IOException.class, () -> in.readMessage());
    assertEquals("Server closed communication device", end.getMessage());
  }
}
