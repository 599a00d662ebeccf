package com.selberix.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selberix.GatewayRun;
import com.selberix.jdbc.HostStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Creating and calling Java objects through the running gateway. */
class JavaObjectsTest
{
  static GatewayRun gateway;
  static File classes;
  /**
   * A jar holding three classes compiled from the "jar" sources. It is built once and added by the
   * tests that need it.
   */
  static File jar;
  /**
   * A new connection for each test, set by connect and ended by disconnect.
   */
  HostStandIn host;

  @BeforeAll
  static void start() throws Exception
  {
    gateway = new GatewayRun();
    classes = GatewayRun.compile("objects");
    File jarClasses = GatewayRun.compile("jar");
    jar = File.createTempFile("svc", ".jar");
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
      for (String name : new String[] {"svc/Echo.class", "svc/Box.class", "svc/Driver.class"}) {
        out.putNextEntry(new JarEntry(name));
        out.write(Files.readAllBytes(new File(jarClasses, name).toPath()));
      }
    }
  }

  @AfterAll
  static void stop()
  {
    gateway.close();
  }

  @BeforeEach
  void connect() throws Exception
  {
    host = gateway.connect(null, classes.getPath());
    // -1 marks arguments sent without types. The typed form instead gives a count followed by a
    // type and value pair for each argument, as the tests below show.
    host.send("Y3 0 \"1@demo.Point\" \"demo.Point\" -1 3 4");
  }

  @AfterEach
  void disconnect() throws Exception
  {
    host.send("Y4");
  }

  private String send(String line) throws Exception
  {
    // Joins all reply lines with newlines, so one assertion covers a reply that begins with a Y9
    // line.
    return String.join("\n", host.send(line));
  }

  @Test
  void createsObjectsByDeclaredAndByTypedArguments() throws Exception
  {
    // The point made from 3 and 4 sums to 7.
    assertEquals("Y1 \"%Integer\" 7 u u", send("Y1 0 \"1@demo.Point\" \"sum\" -1"));
    // The jar must be added with YP before svc.Box can be created.
    host.send("YP 1 \"" + jar + "\"");
    assertEquals("Y3 u u", send("Y3 0 \"2@svc.Box\" \"svc.Box\" 1 \"%Integer\" 7"));
    assertEquals("Y1 \"%String\" \"n7\"", send("Y1 0 \"2@svc.Box\" \"getname\""));
    // Zero typed arguments choose the no-argument constructor, whose name reads "box", where the
    // one given 7 reads "n7".
    send("Y3 0 \"3@svc.Box\" \"svc.Box\" 0");
    assertEquals("Y1 \"%String\" \"box\"", send("Y1 0 \"3@svc.Box\" \"getname\""));
  }

  @Test
  void callsInstanceStaticAndOverloadedMethods() throws Exception
  {
    // twice is called on the class name with no oref, so it is a static call.
    assertEquals("Y1 \"%Integer\" 42 u u u", send("Y1 0 \"demo.Point\" \"twice\" -1 21"));
    // typed arguments for a method that is not overloaded
    assertEquals("Y1 \"%Integer\" 42 u u u", send("Y1 0 \"demo.Point\" \"twice\" 1 \"%Integer\" 21"));
    assertEquals("Y1 \"%String\" \"a5\" u u u u", send("Y1 0 \"1@demo.Point\" \"describe\" 2 \"%String\" \"a\" \"%Integer\" 5"));
    assertEquals("Y1 \"%String\" \"b3\" u u u", send("Y1 0 \"1@demo.Point\" \"describe\" 1 \"%String\" \"b\""));
    // an integer is recast to the one overload whose parameter takes it
    assertEquals("Y1 \"%Double\" 6.0 u u u", send("Y1 0 \"1@demo.Point\" \"scale\" 1 \"%Integer\" 2"));
    // An integer fits more than one overload of pick, so the call fails with Y5. A double fits
    // just one.
    assertTrue(send("Y1 0 \"1@demo.Point\" \"pick\" 1 \"%Integer\" 2").startsWith("Y5 \"java.lang.Exception: Multiple matches found for overloaded method: pick"));
    assertEquals("Y1 \"%String\" \"double\" u u u", send("Y1 0 \"1@demo.Point\" \"pick\" 1 \"%Double\" 2.5"));
  }

  @Test
  void returnedObjectsGetOrefsThatLaterCallsReach() throws Exception
  {
    List<String> replies = host.send("Y1 0 \"1@demo.Point\" \"copy\" -1");
    // A returned object of a type not seen before is preceded by a Y9 line naming that type, and
    // it takes the next oref, 2.
    assertEquals(List.of("Y9 1 \"demo.Point\"", "Y1 \"demo.Point\" \"2@demo.Point\" u u"), replies);
    assertEquals("Y1 \"%Integer\" 7 u u", send("Y1 0 \"2@demo.Point\" \"sum\" -1"));
    // an object the host already holds keeps its oref, its type and its place
    assertEquals("Y9 1 \"demo.Point\"\nY1 \"%ListOfObjects\" 2 \"3@demo.Point\" \"1@demo.Point\" u u", send("Y1 0 \"1@demo.Point\" \"pair\" -1"));
  }

  @Test
  void arraysGoBothWays() throws Exception
  {
    // An array comes back as its length followed by its elements. The null array from none comes
    // back as -1 with nothing after it.
    assertEquals("Y1 \"%ListOfDataTypes\" 2 3 4 u u", send("Y1 0 \"1@demo.Point\" \"coords\" -1"));
    assertEquals("Y1 \"%ListOfDataTypes\" 2 \"a\" \"b\" u u", send("Y1 0 \"1@demo.Point\" \"words\" -1"));
    assertEquals("Y1 \"%GlobalBinaryStream\" 2 raw\"hi\" u u", send("Y1 0 \"1@demo.Point\" \"bytes\" -1"));
    assertEquals("Y1 \"%ListOfDataTypes\" -1 u u", send("Y1 0 \"1@demo.Point\" \"none\" -1"));
    // the array the method changed comes back after the (void) result
    assertEquals("Y1 \"%ListOfDataTypes\" 3 2 3 4 u u", send("Y1 0 \"1@demo.Point\" \"bump\" -1 \"[I\" 3 1 2 3"));
  }

  @Test
  void outputFieldsAndExceptions() throws Exception
  {
    // Text the method printed comes back in the reply.
    assertEquals("Y1 \"hello 3\\n\" u", send("Y1 0 \"1@demo.Point\" \"hello\" -1"));
    // A setter's reply is just Y1. The label keeps its non-ASCII characters unchanged through the
    // round trip.
    assertEquals("Y1", send("Y1 0 \"1@demo.Point\" \"setlabel\" \"\u00e9\u20ac\""));
    assertEquals("Y1 \"%String\" \"\u00e9\u20ac\"", send("Y1 0 \"1@demo.Point\" \"getlabel\""));
    String failure = send("Y1 0 \"1@demo.Point\" \"fail\" -1");
    assertTrue(failure.startsWith("Y5 \"java.lang.IllegalStateException: boom\\n\\tat demo.Point.fail"), failure);
    assertTrue(send("Y1 0 \"1@demo.Point\" \"nothing\" -1").startsWith("Y5 \"com.selberix.gateway.GatewayException: Member not found: nothing"));
  }

  @Test
  void fieldsAreFetchedAndSent() throws Exception
  {
    send("Y3 0 \"2@demo.Point\" \"demo.Point\" -1 5 6");
    // One YS request sets two fields: next to the second point, and x to 10.
    assertEquals("YS", send("YS 0 \"1@demo.Point\" 2 \"next\" \"2@demo.Point\" \"x\" 10"));
    // Each field comes as its name, then 0 and a value, or 1 and an oref for an object field.
    assertEquals("YF 4 \"x\" 0 10 \"y\" 0 4 \"label\" 0 \"p\" \"next\" 1 \"2@demo.Point\"", send("YF 0 \"1@demo.Point\""));
    // an object field the host has not seen gets an oref that later calls reach
    send("Y1 0 \"2@demo.Point\" \"link\" -1");
    assertEquals("Y9 1 \"demo.Point\"\nYF 4 \"x\" 0 5 \"y\" 0 6 \"label\" 0 \"p\" \"next\" 1 \"3@demo.Point\"", send("YF 0 \"2@demo.Point\""));
    assertEquals("Y1 \"%Integer\" 33 u u", send("Y1 0 \"3@demo.Point\" \"sum\" -1"));
    // byte and char fields are values
    send("Y3 0 \"4@demo.Types\" \"demo.Types\" -1");
    assertEquals("YF 2 \"b\" 0 \"A\" \"c\" 0 \"z\"", send("YF 0 \"4@demo.Types\""));
  }

  @Test
  void releasedObjectsRunTheirDestructCallback() throws Exception
  {
    send("Y3 0 \"2@demo.Point\" \"demo.Point\" -1 5 6");
    // YR registers release as the destruct callback for 2@.
    assertEquals("YR", send("YR \"2@demo.Point\" \"release\""));
    // The leading 1 names one oref, 2@, given up with this call on 1@. The callback's printed text
    // arrives in the reply's last item, and the next call on 2@ fails.
    assertEquals("Y1 \"%Integer\" 7 u \"released 5\\n\"", send("Y1 1 \"2@demo.Point\" \"1@demo.Point\" \"sum\" -1"));
    assertTrue(send("Y1 0 \"2@demo.Point\" \"sum\" -1").contains("Corresponding Java object not found"));
    // Registering a callback for an oref that was never created fails.
    assertTrue(send("YR \"9@demo.Point\" \"release\"").startsWith("Y5 \"com.selberix.gateway.GatewayException: Unable to register destruct callback"));
    // a callback not yet run runs when its connection ends, by a disconnect or a dropped socket
    send("Y3 0 \"3@demo.Point\" \"demo.Point\" -1 7 8");
    send("YR \"3@demo.Point\" \"release\"");
    host.send("Y4");
    host = gateway.connect(null, classes.getPath());
    // Callbacks run after their connection ends, so the static count is polled up to 50 times, 100
    // ms apart. A count of 2 covers the release of 2@ above and of 3@ at Y4.
    String count = "";
    for (int i = 0; i < 50 && !(count = send("Y1 0 \"demo.Point\" \"released\" -1")).startsWith("Y1 \"%Integer\" 2 "); i++)
      Thread.sleep(100);
    assertTrue(count.startsWith("Y1 \"%Integer\" 2 "), count);
    send("Y3 0 \"4@demo.Point\" \"demo.Point\" -1 9 9");
    send("YR \"4@demo.Point\" \"release\"");
    // close drops the socket without sending Y4. The callback for 4@ still runs and brings the
    // count to 3.
    host.close();
    host = gateway.connect(null, classes.getPath());
    for (int i = 0; i < 50 && !(count = send("Y1 0 \"demo.Point\" \"released\" -1")).startsWith("Y1 \"%Integer\" 3 "); i++)
      Thread.sleep(100);
    assertTrue(count.startsWith("Y1 \"%Integer\" 3 "), count);
  }

  @Test
  void servicesJarsAndClassLoading() throws Exception
  {
    // YC lists the classes found in the jar, their count first.
    assertEquals("YC 3 \"svc.Echo\" \"svc.Box\" \"svc.Driver\"", send("YC \"" + jar + "\""));
    // Before YP adds the jar, its classes cannot be found.
    assertTrue(send("YK \"svc.Missing\" \"abc\"").startsWith("Y5 \"java.lang.ClassNotFoundException: svc.Missing"));
    assertEquals("YP", send("YP 1 \"" + jar + "\""));
    assertEquals("YK \"cba\"", send("YK \"svc.Echo\" \"abc\""));
    assertEquals("YZ", send("YZ \"svc.Box\""));
    // Until YW registers the jar's driver, DriverManager has none for this URL. After YW, the same
    // call returns a driver object.
    assertTrue(send("Y1 0 \"java.sql.DriverManager\" \"getDriver\" -1 \"jdbc:svc:x\"").startsWith("Y5 \"java.sql.SQLException: No suitable driver"));
    assertEquals("YW", send("YW \"svc.Driver\""));
    assertEquals("Y9 1 \"java.sql.Driver\"\nY1 \"java.sql.Driver\" \"2@java.sql.Driver\" u u u",
        send("Y1 0 \"java.sql.DriverManager\" \"getDriver\" -1 \"jdbc:svc:x\""));
  }

  @Test
  void hostTypesRoundTrip() throws Exception
  {
    // Each pair is a host type and a value written as the host sends it, and echo must return both
    // unchanged.
    String[][] values = {{"%Integer", "-7"}, {"%SmallInt", "300"}, {"%BigInt", "5000000000"}, {"%Double", "2.5"},
      {"%Float", "1.1"}, {"%Boolean", "1"}, {"%Char", "\"z\""}, {"%String", "\"s\""}, {"%Date", "\"2026-12-17\""},
      {"%Time", "\"10:11:12\""}, {"%TimeStamp", "\"2026-12-17 10:11:12.5\""}};
    for (String[] v : values) {
      assertEquals("Y1 \"" + v[0] + "\" " + v[1] + " u u u", send("Y1 0 \"demo.Types\" \"echo\" 1 \"" + v[0] + "\" " + v[1]));
    }
  }
}
