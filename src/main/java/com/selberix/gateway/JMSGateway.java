package com.selberix.gateway;

import com.selberix.jdbc.LogFileStream;
import com.selberix.jdbc.SysListProxy;

import java.net.Socket;

import javax.jms.BytesMessage;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

/**
 * The gateway's connection thread with the JMS messages.
 */
public class JMSGateway extends JavaGateway
{
  JMSGateway(Socket sock, int portNumber, LogFileStream log) throws Exception
  {
    super(sock, portNumber, log);
  }

  /** Receives one message from a consumer: its oref and a timeout in milliseconds. */
  void getJMSMessage() throws Exception
  {
    try
    {
      String oref = inMessage.wire.getString();
      long timeout = inMessage.wire.getLong();
      if (logFile != null)
        logFile.logApi(" >> JMS_GET_MESSAGE: " + oref);
      Message message = ((MessageConsumer)orefRegistry.get(oref)).receive(timeout);
      // A new message is registered first: asking the host for its oref starts a new reply
      if (message != null)
        marshalReturnValue(Message.class, message);
      SysListProxy.writeHeader(outMessage.wire, MESSAGE_JMS_GET_MESSAGE);
      if (message == null)
        SysListProxy.setUndefined(outMessage.wire);
      else
        marshalReturnValue(Message.class, message);
      outMessage.send(0);
      if (logFile != null)
        logFile.logApi(" << JMS_GET_MESSAGE");
    }
    catch (Throwable e)
    {
      this.processException(e);
    }
  }

  /** The JMS interface a message class implements. */
  static String getSpecificMessageType(Class messageClass)
  {
    Class[] types = {TextMessage.class, BytesMessage.class, MapMessage.class, ObjectMessage.class, StreamMessage.class};
    for (Class type : types) {
      if (type.isAssignableFrom(messageClass))
        return type.getName();
    }
    return Message.class.getName();
  }
}
