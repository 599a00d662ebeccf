package com.selberix.jdbc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN FOR THE HOST: no database server runs here, so this program plays its part over a
 * real socket. It connects to a running gateway, sends the messages of a script (one a line:
 * the two-character code, an optional #ID, then the items: 12, -3, 1.5, "text", u for
 * undefined, [ ... ] for an inner list, raw"..." for bytes without item framing, file"path" for
 * a file's bytes as one item), prints every message it gets back in the same notation, and
 * answers the gateway's own questions: new orefs it numbers (Y9), the timestamps of the class
 * definitions it was sent (YT, from the YL definitions it keeps and, given a folder, writes
 * there and reads back at start), XSLT callbacks (YX #4, the handle with the values) and
 * resolved documents (YX #5, read from href resolved against base).
 *
 * Usage: HostStandIn HOST PORT SCRIPT|- [DEFINITIONS_FOLDER]
 */
public class HostStandIn
{
  private static final Pattern TIMESTAMP = Pattern.compile("<Parameter name=\"IMPORTTIMESTAMP\">\\s*<Default>([^<]*)</Default>");

  private Socket socket;
  private InStream in;
  private OutStream out;
  private File folder;
  private int nextOref = 1;
  private boolean closed = false;
  private ConnectionInfo connectionInfo;
  public Map<String, String> timestamps = new HashMap<String, String>();
  public Map<String, String> definitions = new HashMap<String, String>();

  public HostStandIn(String host, int port, File folder) throws IOException
  {
    socket = new Socket(host, port);
    socket.setSoTimeout(60000);
    in = new InStream(socket.getInputStream(), null);
    out = new OutStream(socket.getOutputStream(), null);
    this.folder = folder;
    File[] saved = folder == null ? null : folder.listFiles();
    for (int i = 0; saved != null && i < saved.length; i++) {
      String text = new String(Files.readAllBytes(saved[i].toPath()), StandardCharsets.UTF_8);
      keepDefinition(saved[i].getName().replaceAll("\\.xml$", ""), text);
    }
  }

  public boolean isClosed()
  {
    return closed;
  }

  public void close() throws IOException
  {
    socket.close();
  }

  /** Sends one script line and returns the messages received until its reply, as text. */
  public List<String> send(String line) throws Exception
  {
    List<Object> items = new ArrayList<Object>();
    int[] at = {0};
    line = line.trim();
    String code = line.substring(0, 2);
    int id = 0;
    String rest = line.substring(2).trim();
    if (rest.startsWith("#")) {
      String[] parts = rest.substring(1).split("\\s+", 2);
      id = Integer.parseInt(parts[0]);
      rest = parts.length > 1 ? parts[1] : "";
    }
    parse(rest, at, items, false);
    // orefs the script names itself are not handed out again
    Matcher named = Pattern.compile("\"(\\d+)@").matcher(rest);
    while (named.find())
      nextOref = Math.max(nextOref, Integer.parseInt(named.group(1)) + 1);
    SysListProxy.writeHeader(out.wire, id, code.getBytes(StandardCharsets.ISO_8859_1));
    write(out.wire, items);
    out.send(0);
    if (code.equals("Y0")) {
      connectionInfo = new ConnectionInfo(0, (String)items.get(2), ((Long)items.get(1)) == 1);
      out.wire.setConnectionInfo(connectionInfo);
      in.setLocale((String)items.get(2), ((Long)items.get(1)) == 1);
    }
    List<String> received = new ArrayList<String>();
    while (!closed) {
      String message = receive();
      received.add(message);
      if (answer(message))
        continue;
      if (message.startsWith("YX #8")) {
        // a fatal error may be followed by the report of the exception that ended the request
        socket.setSoTimeout(500);
        try {
          while (!closed)
            received.add(receive());
        } catch (SocketTimeoutException e) {
        } finally {
          socket.setSoTimeout(60000);
        }
      }
      break;
    }
    return received;
  }

  // The items of the message received last
  private List<Object> values = new ArrayList<Object>();

  private String receive() throws IOException
  {
    int x;
    try {
      x = in.readMessage();
    } catch (IOException e) {
      if (e instanceof SocketTimeoutException)
        throw e;
      closed = true;
      return "closed";
    }
    CacheBufferRO wire = in.wire;
    String code = "Y" + (char)(x + '0');
    StringBuilder text = new StringBuilder(code);
    if (wire.getID() != 0)
      text.append(" #").append(wire.getID());
    values.clear();
    boolean streamReply = code.equals("YX") && (wire.getID() == 11 || wire.getID() == 12);
    while (!wire.isEnd()) {
      Object value = read(wire);
      values.add(value);
      text.append(' ').append(format(value));
      int size = values.size();
      // a stream's length is followed by its bytes, without item framing
      if (value instanceof Long && (streamReply && size == 1 || size > 1
          && ("%GlobalBinaryStream".equals(values.get(size - 2)) || "%GlobalCharacterStream".equals(values.get(size - 2))))) {
        byte[] raw = wire.getRawBytes(((Long)value).intValue());
        values.add(raw);
        text.append(' ').append(format(raw));
      }
    }
    return text.toString();
  }

  private static Object read(CacheBufferRO wire) throws IOException
  {
    int start = wire.offset;
    int length = wire.buffer[start] & 0xff;
    if (length == 1)
      return wire.getString();
    int type = wire.buffer[start + (length == 0 ? 5 : 1)];
    if (type == CacheBufferRO.POSITIVE_INTEGER || type == CacheBufferRO.NEGATIVE_INTEGER)
      return wire.getLong();
    if (type == CacheBufferRO.DOUBLE)
      return wire.getDouble();
    return wire.getString();
  }

  /** Answers the gateway's questions; returns false for the reply that ends the request. */
  private boolean answer(String message) throws Exception
  {
    String code = message.substring(0, 2);
    int id = message.startsWith("YX #") ? Integer.parseInt(message.split("[ #]+")[1]) : 0;
    if (code.equals("Y9")) {
      SysListProxy.writeHeader(out.wire, code.getBytes(StandardCharsets.ISO_8859_1));
      for (long i = 0; i < (Long)values.get(0); i++)
        SysListProxy.setString(out.wire, (nextOref++) + "@" + values.get(1));
    } else if (code.equals("YT")) {
      SysListProxy.writeHeader(out.wire, code.getBytes(StandardCharsets.ISO_8859_1));
      String timestamp = timestamps.get((String)values.get(0));
      SysListProxy.setString(out.wire, timestamp == null ? "" : timestamp);
    } else if (code.equals("YL")) {
      StringBuilder text = new StringBuilder();
      for (int i = 3; i < values.size(); i++)
        text.append(values.get(i));
      keepDefinition((String)values.get(1), text.toString());
      if (folder != null)
        Files.write(new File(folder, values.get(1) + ".xml").toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
      return true;
    } else if (code.equals("YX") && id == 4) {
      StringBuilder result = new StringBuilder((String)values.get(0)).append('(');
      for (int i = 2; i < values.size(); i++)
        result.append(i > 2 ? "," : "").append(values.get(i));
      SysListProxy.writeHeader(out.wire, id, code.getBytes(StandardCharsets.ISO_8859_1));
      SysListProxy.setString(out.wire, result.append(')').toString());
    } else if (code.equals("YX") && id == 5) {
      String base = (String)values.get(2);
      URI uri = (base == null || base.length() == 0) ? new File("").toURI() : URI.create(base);
      File document = new File(uri.resolve((String)values.get(1)));
      SysListProxy.writeHeader(out.wire, id, code.getBytes(StandardCharsets.ISO_8859_1));
      SysListProxy.setByte(out.wire, document.isFile() ? Files.readAllBytes(document.toPath()) : null);
    } else {
      return code.equals("YX") && (id == 6 || id == 7);
    }
    out.send(0);
    return true;
  }

  private void keepDefinition(String hostName, String text)
  {
    definitions.put(hostName, text);
    Matcher m = TIMESTAMP.matcher(text);
    if (m.find())
      timestamps.put(hostName, m.group(1));
  }

  private void write(SysList wire, List<Object> items) throws Exception
  {
    for (Object item : items) {
      if (item instanceof Long)
        SysListProxy.setLong(wire, (Long)item);
      else if (item instanceof Double)
        SysListProxy.setDouble(wire, (Double)item);
      else if (item instanceof byte[])
        SysListProxy.concatenate(wire, (byte[])item);
      else if (item instanceof List) {
        SysList inner = new SysList();
        inner.setConnectionInfo(connectionInfo);
        write(inner, (List<Object>)item);
        SysListProxy.setByte(wire, Arrays.copyOf(inner.buffer, inner.length));
      }
      else if (item instanceof File)
        SysListProxy.setByte(wire, Files.readAllBytes(((File)item).toPath()));
      else
        SysListProxy.setString(wire, (String)item);
    }
  }

  /** Parses the items of a script line, up to the end or to the ']' that closes an inner list. */
  private static void parse(String s, int[] at, List<Object> items, boolean inner)
  {
    while (true) {
      while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0])))
        at[0]++;
      if (at[0] >= s.length()) {
        if (inner)
          throw new IllegalArgumentException("Missing ] in: " + s);
        return;
      }
      char c = s.charAt(at[0]);
      if (c == ']' && inner) {
        at[0]++;
        return;
      }
      if (c == '[') {
        at[0]++;
        List<Object> list = new ArrayList<Object>();
        parse(s, at, list, true);
        items.add(list);
      } else if (c == '"') {
        items.add(quoted(s, at));
      } else if (s.startsWith("raw\"", at[0])) {
        at[0] += 3;
        items.add(quoted(s, at).getBytes(StandardCharsets.ISO_8859_1));
      } else if (s.startsWith("file\"", at[0])) {
        at[0] += 4;
        items.add(new File(quoted(s, at)));
      } else {
        int start = at[0];
        while (at[0] < s.length() && !Character.isWhitespace(s.charAt(at[0])) && s.charAt(at[0]) != ']')
          at[0]++;
        String token = s.substring(start, at[0]);
        if (token.equals("u"))
          items.add(null);
        else if (token.matches("-?\\d+"))
          items.add(Long.parseLong(token));
        else
          items.add(Double.parseDouble(token));
      }
    }
  }

  private static String quoted(String s, int[] at)
  {
    StringBuilder text = new StringBuilder();
    at[0]++;
    while (s.charAt(at[0]) != '"') {
      char c = s.charAt(at[0]++);
      if (c == '\\') {
        c = s.charAt(at[0]++);
        if (c == 'n') c = '\n';
        else if (c == 'r') c = '\r';
        else if (c == 't') c = '\t';
        else if (c == 'u') {
          c = (char)Integer.parseInt(s.substring(at[0], at[0] + 4), 16);
          at[0] += 4;
        }
      }
      text.append(c);
    }
    at[0]++;
    return text.toString();
  }

  static String format(Object value)
  {
    if (value == null)
      return "u";
    if (value instanceof Number)
      return value.toString();
    String prefix = "";
    if (value instanceof byte[]) {
      value = new String((byte[])value, StandardCharsets.ISO_8859_1);
      prefix = "raw";
    }
    String s = (String)value;
    return prefix + "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t") + "\"";
  }

  public static void main(String[] args) throws Exception
  {
    PrintStream stdout = new PrintStream(System.out, true, "UTF-8");
    HostStandIn host = new HostStandIn(args[0], Integer.parseInt(args[1]), args.length > 3 ? new File(args[3]) : null);
    BufferedReader script = new BufferedReader(new InputStreamReader(
        args[2].equals("-") ? System.in : new FileInputStream(args[2]), StandardCharsets.UTF_8));
    String line;
    while (!host.isClosed() && (line = script.readLine()) != null) {
      if (line.trim().length() == 0 || line.trim().startsWith("//"))
        continue;
      stdout.println("> " + line.trim());
      for (String message : host.send(line))
        stdout.println("< " + message);
    }
    host.close();
  }
}
