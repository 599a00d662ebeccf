/*
 * Checked exception that carries only a message text.
 */
package com.selberix.gateway;

public class GatewayException extends Exception
{
  public GatewayException(String message)
  {
    super(message);
  }
}
