package com.selberix.jdbc;

/**
 * What the host told the gateway at CONNECT: the protocol version and the server's charset.
 */
public class ConnectionInfo
{
  int protocolVersion;
  String serverLocale;
  boolean isUnicodeServer;

  public ConnectionInfo(int protocolVersion, String serverLocale, boolean isUnicodeServer)
  {
    this.protocolVersion = protocolVersion;
    this.serverLocale = serverLocale;
    this.isUnicodeServer = isUnicodeServer;
  }
}
