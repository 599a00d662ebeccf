package com.selberix.xsltgateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selberix.GatewayRun;
import com.selberix.jdbc.HostStandIn;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** XSLT through the gateway (YX): the request type rides in the message ID. */
class XsltTest
{
  /**
   * The path is absolute and ends with a slash, so request paths can be joined to file names, and
   * the base the gateway reports for an included stylesheet starts with file: followed by this
   * folder.
   */
  static final String DIR = new File("src/test/resources/fixtures/xslt").getAbsolutePath() + "/";
  static GatewayRun gateway;
  HostStandIn host;

  @BeforeAll
  static void start() throws Exception
  {
    gateway = new GatewayRun();
  }

  @AfterAll
  static void stop()
  {
    gateway.close();
  }

  @BeforeEach
  void connect() throws Exception
  {
    host = gateway.connect(null);
  }

  private String yx(String request) throws Exception
  {
    return String.join("\n", host.send("YX #" + request));
  }

  /** A stream result: its length, then its bytes. */
  private static String stream(String xml)
  {
    return xml.length() + " raw\"" + xml.replace("\"", "\\\"") + "\"";
  }

  /** The arguments every transform ends with: callback handle, resolver, parameters, error handler. */
  private static String args(String parameters)
  {
    return " \"cb\" \"res\" " + parameters + " \"eh\"";
  }

  @Test
  void compiledStylesheetsTransformFilesStreamsAndStrings() throws Exception
  {
    File target = File.createTempFile("out", ".xml");
    assertEquals("YX #1", yx("2 \"" + DIR + "list.xsl\" \"A\" \"eh\""));
    assertEquals("YX #1", yx("3 file\"" + DIR + "list.xsl\" \"B\" \"eh\""));
    assertEquals("YX #10", yx("10 \"" + DIR + "doc.xml\" \"A\" \"" + target + "\"" + args("[\"who\" \"me\"]")));
    assertEquals("<out who=\"me\"><v>1</v><v>2</v></out>", new String(Files.readAllBytes(target.toPath())));
    assertEquals("YX #12 " + stream("<out who=\"you\"><v>7</v></out>"), yx("12 \"<d><i>7</i></d>\" \"B\"" + args("[\"who\" \"you\"]")));
    // Request 13 answers with a plain quoted string rather than a length followed by bytes, and an
    // empty parameter list leaves who at nobody.
    assertEquals("YX #13 \"<out who=\\\"nobody\\\"><v>8</v><v>9</v></out>\"", yx("13 \"<d><i>8</i><i>9</i></d>\" \"A\"" + args("[]")));
    assertEquals("YX #1", yx("14 \"A\" \"rel\""));
    assertTrue(yx("13 \"<d/>\" \"A\"" + args("u")).startsWith("YX #8 \"eh\" \"java.lang.NullPointerException"));
    // a stream request names a compiled stylesheet that is not there
    assertTrue(yx("12 \"<d/>\" \"Z\"" + args("u")).startsWith("YX #8 \"eh\" \"javax.xml.transform.TransformerException: Compiled style sheet not found."));
    assertEquals("YX #12 " + stream("<out who=\"nobody\"><v/></out>"), yx("12 \"<d><i/></d>\" \"B\"" + args("u")));
  }

  @Test
  void uncompiledStylesheetsTakeParameters() throws Exception
  {
    File target = File.createTempFile("out", ".xml");
    // A parameter the stylesheet does not use (other) leaves no trace in the output.
    assertEquals("YX #9", yx("9 \"" + DIR + "doc.xml\" \"" + DIR + "list.xsl\" \"" + target + "\"" + args("[\"who\" \"x\" \"other\" \"y\"]")));
    assertEquals("<out who=\"x\"><v>1</v><v>2</v></out>", new String(Files.readAllBytes(target.toPath())));
    assertEquals("YX #11 " + stream("<out who=\"z\"><v>5</v></out>"), yx("11 \"<d><i>5</i></d>\" file\"" + DIR + "list.xsl\"" + args("[\"who\" \"z\"]")));
    // parameters belong to the request that sent them
    assertEquals("YX #11 " + stream("<out who=\"nobody\"><v>5</v></out>"), yx("11 \"<d><i>5</i></d>\" file\"" + DIR + "list.xsl\"" + args("u")));
  }

  @Test
  void extensionFunctionsCallTheHost() throws Exception
  {
    assertEquals("YX #4 \"cb\" 2 \"5\" \"two\"\nYX #11 " + stream("<r>cb(5,two)</r>"),
        yx("11 \"<d><i>5</i></d>\" file\"" + DIR + "callback.xsl\"" + args("u")));
  }

  @Test
  void includesAreResolvedByTheHost() throws Exception
  {
    // a compile request names no resolver: the last one sent stands
    assertTrue(yx("2 \"" + DIR + "include.xsl\" \"I\" \"eh\"").matches("YX #5 \\S+ \"part.xsl\" \"file:" + DIR + "include.xsl\"\nYX #1"));
    assertEquals("YX #12 " + stream("<r><included/></r>"), yx("12 \"<d/>\" \"I\"" + args("u")));
    // a stylesheet read from a stream has no base
    List<String> replies = host.send("YX #11 \"<d/>\" file\"" + DIR + "include.xsl\"" + args("u"));
    assertEquals("YX #5 \"res\" \"part.xsl\" \"\"", replies.get(0));
  }

  @Test
  void messagesWarningsErrorsAndEntities() throws Exception
  {
    assertEquals("YX #6 \"eh\" \"note this\\r\\n\"\nYX #11 4 raw\"<r/>\"", yx("11 \"<d/>\" file\"" + DIR + "message.xsl\"" + args("u")));
    String ambiguous = yx("11 \"<d><i/></d>\" file\"" + DIR + "ambiguous.xsl\"" + args("u"));
    assertTrue(ambiguous.startsWith("YX #7 \"eh\" \"net.sf.saxon.trans.XPathException: Ambiguous rule match for /d/i[1]"), ambiguous);
    assertTrue(ambiguous.endsWith("YX #11 " + stream("b")), ambiguous);
    List<String> malformed = host.send("YX #11 \"<d/>\" file\"" + DIR + "malformed.xsl\"" + args("u"));
    assertTrue(malformed.size() >= 2 && malformed.stream().allMatch(m -> m.startsWith("YX #8 \"eh\" ")), malformed.toString());
    // a compile that draws a warning still answers
    assertEquals("YX #6 \"eh\" \"The child axis starting at an attribute node will never select anything\\r\\n\"\nYX #1", yx("2 \"" + DIR + "warn.xsl\" \"W\" \"eh\""));
    assertEquals(List.of("YQ"), host.send("YQ"));
    // external entities are not loaded
    assertEquals("YX #11 " + stream("<out who=\"nobody\"><v/></out>"), yx("11 file\"" + DIR + "entity.xml\" file\"" + DIR + "list.xsl\"" + args("u")));
  }

  @Test
  void mainTransformsItsFixedPaths() throws Exception
  {
    File folder = Files.createTempDirectory("xslt").toFile();
    // The program reads and writes fixed paths, so they are laid out beneath the temporary folder,
    // which becomes the program's working directory.
    File hs = new File(folder, "C:/Projects/XSLT/HS");
    hs.mkdirs();
    Files.copy(Paths.get(DIR, "list.xsl"), new File(hs, "HITSP_C32-compiled.xsl").toPath());
    Files.copy(Paths.get(DIR, "doc.xml"), new File(hs, "sample, patient.xml").toPath());
    Process main = new ProcessBuilder("java", "-cp", GatewayRun.runtimeClassPath(), "com.selberix.xsltgateway.XSLTGateway").directory(folder).inheritIO().start();
    assertEquals(0, main.waitFor());
    assertEquals("<out who=\"nobody\"><v>1</v><v>2</v></out>", new String(Files.readAllBytes(new File(hs, "target.xml").toPath())));
  }
}
