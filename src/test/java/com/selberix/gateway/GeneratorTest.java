package com.selberix.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selberix.GatewayRun;
import com.selberix.jdbc.HostStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Proxy class definitions generated for the host (GENERATE_CLASSES). */
class GeneratorTest
{
  /**
   * Shared by every test: created once before all of them and closed after all of them.
   */
  static GatewayRun gateway;
  /**
   * Folder of classes compiled from the "gen" sources; every generate request names it.
   */
  static File classes;

  @BeforeAll
  static void start() throws Exception
  {
    // The "3" given here is the value the circle's definition is later expected to carry in its
    // System element.
    gateway = new GatewayRun("3");
    classes = GatewayRun.compile("gen");
  }

  @AfterAll
  static void stop()
  {
    gateway.close();
  }

  private static List<String> generate(HostStandIn host, String name, String... exclusions) throws Exception
  {
    // The request holds the class name, a 1, the classes folder, the number of exclusions and then
    // the exclusions, quoted. With no exclusions the count is 0 and no names follow it.
    return host.send("Y2 \"" + name + "\" 1 \"" + classes + "\" " + exclusions.length + " " + GatewayRun.quoted(exclusions));
  }

  @Test
  void definitionsAreSentOnlyForClassesThatChanged() throws Exception
  {
    File folder = Files.createTempDirectory("definitions").toFile();
    // The same folder goes to every connection in this test, so each later connection starts from
    // what the earlier ones left there.
    HostStandIn host = gateway.connect(folder);
    List<String> replies = generate(host, "demo.My_Circle");
    // Each class is announced with a YT line, a YL line then carries a definition, and Y2 closes
    // the reply.
    assertEquals("YT \"demo.Base\"", replies.get(0));
    assertTrue(replies.get(1).startsWith("YL \"demo.Base\" \"demo.Base\" 1 "), replies.get(1));
    assertEquals("Y2", replies.get(replies.size() - 1));
    // Asking for one class also brings in both of its supertypes. The definition for
    // demo.My_Circle is keyed without its underscore.
    assertEquals(Set.of("demo.Base", "demo.Shape", "demo.MyCircle"), host.definitions.keySet());
    String circle = host.definitions.get("demo.MyCircle");
    assertTrue(circle.contains("<Class name=\"demo.MyCircle\">\r\n<Super>demo.Base,demo.Shape</Super>\r\n<ProcedureBlock>1</ProcedureBlock>\r\n<System>3</System>"), circle);
    assertTrue(host.definitions.get("demo.Base").contains("<Super>%Net.Remote.Proxy</Super>"));
    // a class in no package carries its file's time
    generate(host, "Plain");
    // The expected default is the class file's modification time written as a java.sql.Timestamp
    // string.
    String stamp = new Timestamp(new File(classes, "Plain.class").lastModified()).toString();
    assertTrue(host.definitions.get("Plain").contains("<Default>" + stamp + "</Default>"), host.definitions.get("Plain"));
    // Y4 ends this connection before the next one opens on the same folder.
    host.send("Y4");

    host = gateway.connect(folder);
    // No class file changed, so each class is only announced and no YL line carries a definition.
    assertEquals(List.of("YT \"demo.Base\"", "YT \"demo.Shape\"", "YT \"demo.MyCircle\"", "Y2"), generate(host, "demo.My_Circle"));
    host.send("Y4");

    File base = new File(classes, "demo/Base.class");
    // Moving the file time 5000 ms forward makes Base look changed while the other two classes do
    // not.
    base.setLastModified(base.lastModified() + 5000);
    host = gateway.connect(folder);
    replies = generate(host, "demo.My_Circle");
    // Three YT lines, one YL line for Base and the closing Y2 give 5.
    assertEquals(5, replies.size());
    assertTrue(replies.get(1).startsWith("YL \"demo.Base\""));
    host.send("Y4");

    // sent again, the class keeps the interface its host already holds up to date
    File circleClass = new File(classes, "demo/My_Circle.class");
    circleClass.setLastModified(circleClass.lastModified() + 5000);
    host = gateway.connect(folder);
    replies = generate(host, "demo.My_Circle");
    // Index 3 comes after the three YT lines, so it is the one YL line in this reply.
    assertTrue(replies.get(3).startsWith("YL \"demo.My_Circle\"") && replies.get(3).contains("<Super>demo.Base,demo.Shape</Super>"), replies.get(3));
    host.send("Y4");
  }

  @Test
  void aJarGivesEveryClassInIt() throws Exception
  {
    // Compiled on its own so the jar holds only the two classes written into it below.
    File jarClasses = GatewayRun.compile("genjar");
    File jar = File.createTempFile("gen", ".jar");
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
      for (String name : new String[] {"pkg/A.class", "pkg/B.class"}) {
        out.putNextEntry(new JarEntry(name));
        out.write(Files.readAllBytes(new File(jarClasses, name).toPath()));
      }
    }
    HostStandIn host = gateway.connect(null);
    // A jar path stands where a class name goes, with 0 and 0 where generate sends its 1 and its
    // exclusion count.
    List<String> replies = host.send("Y2 \"" + jar + "\" 0 0");
    assertEquals("Y2", replies.get(replies.size() - 1));
    assertEquals(Set.of("pkg.A", "pkg.B"), host.definitions.keySet());
    // Shows that method definitions are generated for classes read from a jar too.
    assertTrue(host.definitions.get("pkg.A").contains("<Method name=\"b\">"));
  }

  @Test
  void exclusionsKeepClassesOut() throws Exception
  {
    HostStandIn host = gateway.connect(null);
    // Excluding Base drops its definition and also removes it from the circle's super list.
    generate(host, "demo.My_Circle", "demo.Base");
    assertEquals(Set.of("demo.Shape", "demo.MyCircle"), host.definitions.keySet());
    assertTrue(host.definitions.get("demo.MyCircle").contains("<Super>demo.Shape</Super>"));
    // the initial exclusions hold java.: String and Object are never proxies
    assertEquals(List.of("Y2"), host.send("Y2 \"java.lang.String\" 0 0"));
    // The unknown class is tried on a fresh connection. The failure comes back as a Y5 line
    // carrying the exception text.
    HostStandIn other = gateway.connect(null);
    assertTrue(other.send("Y2 \"no.Such\" 0 0").get(0).startsWith("Y5 \"java.lang.ClassNotFoundException: no.Such"));
  }

  @Test
  void generatedMethodsFollowTheirRules() throws Exception
  {
    HostStandIn host = gateway.connect(null);
    generate(host, "demo.Rules");
    String rules = host.definitions.get("demo.Rules");
    String[] expected = {
      // overloads: instance void and returning, static, and more arguments than the templates take
      "\tIf $D(p3) Do ..%IOL(&quot;go&quot;,.p0,.p1,.p2,.p3) Quit\r\n\tIf $D(p2) Do ..%IOL(&quot;go&quot;,.p0,.p1,.p2) Quit\r\n"
        + "\tIf $D(p1) Do ..%IOL(&quot;go&quot;,.p0,.p1) Quit\r\n\tIf $D(p0) Do ..%IOL(&quot;go&quot;,.p0) Quit\r\n\tDo ..%IOL(&quot;go&quot;) Quit\r\n",
      "\tQuit:$D(p1) ..%IOLR(&quot;calc&quot;,.p0,.p1)\r\n\tQuit:$D(p0) ..%IOLR(&quot;calc&quot;,.p0)\r\n\tQuit ..%IOLR(&quot;calc&quot;)\r\n",
      "<ClassMethod>1</ClassMethod>\r\n<FormalSpec>&amp;p0:%ObjectHandle,&amp;p1:%ObjectHandle,&amp;p2:%ObjectHandle,&amp;p3:%ObjectHandle,&amp;p4:%ObjectHandle</FormalSpec>\r\n"
        + "<Implementation>\tIf $D(p4) Do ..%SOL(p0,&quot;st&quot;,&quot;demo.Rules&quot;,.p1,.p2,.p3,.p4) Quit\r\n",
      "\tQuit:$D(p2) ..%SOLR(p0,&quot;sr&quot;,&quot;demo.Rules&quot;,.p1,.p2)\r\n",
      "\tSet x=$zobjexport($D(p0)+$D(p1)+$D(p2)+$D(p3)+$D(p4),18)\r\n\tDo:$D(p0) ..%OverloadWrite(..Gateway,p0)\r\n",
      // single methods: templates, and the full body for an array argument
      "<Implementation>\tQuit ..%SR(p0,&quot;one&quot;,&quot;demo.Rules&quot;,.p1)\r\n",
      "<Implementation>\tDo ..%I(&quot;two&quot;,.p0,.p1)\r\n",
      "\tDo ..%WriteArray(..Gateway,&quot;[I&quot;,p0)\r\n",
      // the constructor switchboard
      "<Method name=\"%OnNew\">\r\n<FormalSpec>&amp;p0:%ObjectHandle,&amp;p1:%ObjectHandle,&amp;p2:%ObjectHandle</FormalSpec>\r\n<ReturnType>%Status</ReturnType>\r\n"
        + "<Implementation>\tQuit:'$D(p0) $$$OK\r\n\tQuit:$D(p2) ..%Constructor(p0,&quot;demo.Rules&quot;,2,p1,p2)\r\n",
      // getters and setters
      "<Method name=\"setcount\">\r\n<FormalSpec>p1:%ObjectHandle</FormalSpec>\r\n<Implementation>\tDo ..%Set(&quot;setcount&quot;,p1)\r\n",
      "<Method name=\"getcount\">\r\n<ReturnType>%Integer</ReturnType>\r\n<Implementation>\tQuit ..%Get(&quot;getcount&quot;)\r\n",
      "<Method name=\"setshared\">\r\n<ClassMethod>1</ClassMethod>\r\n<FormalSpec>p0:%ObjectHandle,p1:%ObjectHandle</FormalSpec>\r\n"
        + "<Implementation>\tDo ..%SetStatic(p0,&quot;setshared&quot;,p1,&quot;demo.Rules&quot;)\r\n",
      "\tDo ..%Set(&quot;settags&quot;,p1,&quot;[I&quot;)\r\n",
      "<Method name=\"gettags\">\r\n<ReturnType>%ListOfDataTypes</ReturnType>",
      // names are cut at 31 characters
      "<Method name=\"aMethodNameThatIsLongerThanThir\">",
      // constants of each type
      "<Parameter name=\"I\">\r\n<Default>1</Default>", "<Parameter name=\"S\">\r\n<Default>2</Default>",
      "<Parameter name=\"L\">\r\n<Default>3</Default>", "<Parameter name=\"B\">\r\n<Default>1</Default>",
      "<Parameter name=\"STR\">\r\n<Default>s&lt;&amp;</Default>", "<Parameter name=\"NONE\">\r\n</Parameter>",
      "<Parameter name=\"D\">\r\n<Default>1.5</Default>", "<Parameter name=\"C\">\r\n<Default>c</Default>",
    };
    // On failure the message shows the missing part followed by the whole definition.
    for (String part : expected)
      assertTrue(rules.contains(part), part + "\n--- in ---\n" + rules);
    // names that differ only in case, and constants over 31 characters, are left out
    for (String absent : new String[] {"name=\"Run\"", "name=\"run\"", "name=\"setClash\"", "name=\"setclash\"", "THISCONSTANT"})
      assertFalse(rules.contains(absent), absent);
  }
}
