/*
 * Opens a JMS connection, session, queue, producer and consumer through gateway calls on an
 * in-memory ActiveMQ broker, then sends one text message and one bytes message. The tests then
 * receive the two messages, either by calling receive or with a YG request. The setup depends on
 * orefs being handed out in call order, so its calls must keep this sequence for the orefs 2 to 10
 * in the tests to line up.
 */
package com.selberix.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selberix.GatewayRun;
import com.selberix.jdbc.HostStandIn;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** JMS through the gateway on an ActiveMQ broker inside the gateway's JVM. */
class JmsTest
{
  static GatewayRun gateway;
  /**
   * Raised before each test, so every test gets its own queue and never sees messages an earlier
   * test left behind.
   */
  static int queue = 0;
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

  /** Connection, session, queue, producer and consumer: orefs 2 to 6. */
  @BeforeEach
  void connect() throws Exception
  {
    host = gateway.connect(null, GatewayRun.testOnlyJars(""));
    // The vm transport URL runs a non-persistent broker without JMX inside the gateway's JVM.
    host.send("Y3 0 \"1@cf\" \"org.apache.activemq.ActiveMQConnectionFactory\" 1 \"%String\" \"vm://localhost?broker.persistent=false&broker.useJmx=false\"");
    // The second reply line carries the connection's oref.
    assertEquals("Y1 \"javax.jms.Connection\" \"2@javax.jms.Connection\" u u", host.send("Y1 0 \"1@cf\" \"createConnection\" 0").get(1));
    host.send("Y1 0 \"2@javax.jms.Connection\" \"start\" -1");
    // false and 1 ask for a non-transacted session with automatic acknowledgement.
    host.send("Y1 0 \"2@javax.jms.Connection\" \"createSession\" 2 \"%Boolean\" 0 \"%Integer\" 1");
    host.send("Y1 0 \"3@javax.jms.Session\" \"createQueue\" -1 \"q" + (++queue) + "\"");
    // The queue oref is passed untyped here, while createConsumer below gives its type explicitly.
    host.send("Y1 0 \"3@javax.jms.Session\" \"createProducer\" -1 \"4@javax.jms.Queue\"");
    assertEquals("Y1 \"javax.jms.MessageConsumer\" \"6@javax.jms.MessageConsumer\" u u u",
        host.send("Y1 0 \"3@javax.jms.Session\" \"createConsumer\" 1 \"javax.jms.Queue\" \"4@javax.jms.Queue\"").get(1));
    // a text message (7) and a bytes message (8) are sent
    host.send("Y1 0 \"3@javax.jms.Session\" \"createTextMessage\" 1 \"%String\" \"hello\"");
    // The message is typed as javax.jms.Message so that the send taking a Message is chosen.
    host.send("Y1 0 \"5@javax.jms.MessageProducer\" \"send\" 1 \"javax.jms.Message\" \"7@javax.jms.TextMessage\"");
    host.send("Y1 0 \"3@javax.jms.Session\" \"createBytesMessage\" -1");
    host.send("Y1 0 \"8@javax.jms.BytesMessage\" \"writeUTF\" -1 \"bytes!\"");
    host.send("Y1 0 \"5@javax.jms.MessageProducer\" \"send\" 1 \"javax.jms.Message\" \"8@javax.jms.BytesMessage\"");
  }

  @Test
  void messagesAreReceivedByCall() throws Exception
  {
    // receive waits up to 5000 ms. Messages arrive in the order sent, so the text message comes
    // first.
    assertEquals(List.of("Y9 1 \"javax.jms.TextMessage\"", "Y1 \"javax.jms.TextMessage\" \"9@javax.jms.TextMessage\" u u u"),
        host.send("Y1 0 \"6@javax.jms.MessageConsumer\" \"receive\" 1 \"%BigInt\" 5000"));
    assertEquals(List.of("Y1 \"%String\" \"hello\" u u"), host.send("Y1 0 \"9@javax.jms.TextMessage\" \"getText\" -1"));
    assertEquals("Y1 \"javax.jms.BytesMessage\" \"10@javax.jms.BytesMessage\" u u u",
        host.send("Y1 0 \"6@javax.jms.MessageConsumer\" \"receive\" 1 \"%BigInt\" 5000").get(1));
    assertEquals(List.of("Y1 \"%String\" \"bytes!\" u u"), host.send("Y1 0 \"10@javax.jms.BytesMessage\" \"readUTF\" -1"));
  }

  @Test
  void messagesAreReceivedWithYG() throws Exception
  {
    assertEquals(List.of("Y9 1 \"javax.jms.TextMessage\"", "YG \"javax.jms.TextMessage\" \"9@javax.jms.TextMessage\""),
        host.send("YG \"6@javax.jms.MessageConsumer\" 5000"));
    assertEquals(List.of("Y1 \"%String\" \"hello\" u u"), host.send("Y1 0 \"9@javax.jms.TextMessage\" \"getText\" -1"));
    // get(1) skips the Y9 line that names the new type.
    assertEquals("YG \"javax.jms.BytesMessage\" \"10@javax.jms.BytesMessage\"", host.send("YG \"6@javax.jms.MessageConsumer\" 5000").get(1));
    long start = System.currentTimeMillis();
    // With the queue empty, YG waits out its 300 ms timeout and answers u. The check allows 50 ms
    // of slack.
    assertEquals(List.of("YG u"), host.send("YG \"6@javax.jms.MessageConsumer\" 300"));
    assertTrue(System.currentTimeMillis() - start >= 250);
    // An oref that was never created leaves nothing to call receive on, and the failure comes back
    // as Y5.
    assertTrue(host.send("YG \"99@javax.jms.MessageConsumer\" 300").get(0).startsWith("Y5 \"java.lang.NullPointerException"));
  }
}
