/*
 * Runs the gateway in its own JVM through GatewayRun and drives it with HostStandIn, whose send
 * returns the replies as a list, or "closed" once the gateway has dropped the connection. Each
 * test closes its GatewayRun with try-with-resources, so the process is destroyed even when an
 * assertion fails.
 */
package com.selberix.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selberix.GatewayRun;
import com.selberix.jdbc.HostStandIn;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Starting the gateway, connecting, and the connection's own messages. */
class GatewayTest
{
  @Test
  void withoutAPortTheGatewayStops()
  {
    // main is called in the test JVM itself; empty arguments must throw with exactly this message.
    GatewayException e = assertThrows(GatewayException.class, () -> JavaGateway.main(new String[0]));
    assertEquals("Port number must be supplied as the first command line argument", e.getMessage());
  }

  @Test
  void connectionsAreServedAndLogged() throws Exception
  {
    try (GatewayRun gateway = new GatewayRun()) {
      File classes = GatewayRun.compile("objects");
      HostStandIn first = gateway.connect(null, classes.getPath());
      // No class path entries are given, so this CONNECT lists a count of 0.
      HostStandIn second = gateway.connect(null);
      // each connection has its own thread: the second answers while the first stays open
      assertEquals(List.of("YQ"), second.send("YQ"));
      // with no BINDHOST only the loopback address 127.0.0.1 is served
      assertThrows(ConnectException.class, () -> new Socket("127.0.0.2", gateway.port).close());
      // a class on the path sent with CONNECT loads by name
      assertEquals(List.of("YZ"), first.send("YZ \"demo.Point\""));
      assertEquals(List.of("YQ"), first.send("YQ"));
      assertEquals(List.of("Y4"), first.send("Y4"));
      // After Y4 the same connection answers nothing more, and the log must then show DISCONNECT.
      assertEquals(List.of("closed"), first.send("YQ"));
      // The log can be read while the gateway still runs because LogFileStream prints with
      // autoflush.
      String log = new String(Files.readAllBytes(gateway.log.toPath()));
      assertTrue(log.contains(">> CONNECT") && log.contains(">> LOAD_JAVA_CLASS: demo.Point") && log.contains("<< DISCONNECT"), log);
    }
  }

  @Test
  void aFailedRequestAnswersY5AndTheConnectionGoesOn() throws Exception
  {
    try (GatewayRun gateway = new GatewayRun()) {
      HostStandIn host = gateway.connect(null);
      // An unknown class must come back as a Y5 reply holding the exception and its stack trace,
      // with newline and tab escaped.
      String reply = host.send("Y3 0 \"1@no.Such\" \"no.Such\" -1").get(0);
      assertTrue(reply.startsWith("Y5 \"java.lang.ClassNotFoundException: no.Such\\n\\tat "), reply);
      assertEquals(List.of("YQ"), host.send("YQ"));
    }
  }

  @Test
  void shutdownEndsTheProcess() throws Exception
  {
    try (GatewayRun gateway = new GatewayRun()) {
      HostStandIn host = gateway.connect(null);
      // Y6 must end the whole process with exit code 0 within ten seconds.
      assertEquals(List.of("closed"), host.send("Y6"));
      assertTrue(gateway.process.waitFor(10, TimeUnit.SECONDS));
      assertEquals(0, gateway.process.exitValue());
    }
  }
}
