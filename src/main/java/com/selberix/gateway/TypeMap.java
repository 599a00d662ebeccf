package com.selberix.gateway;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps Java types to the host's types and names, and back.
 */
public class TypeMap
{
  // Java data types and the host type each is sent as
  private static final String[][] DATA_TYPES = {
    {"int", "%Integer"}, {"java.lang.Integer", "%Integer"},
    {"short", "%SmallInt"}, {"java.lang.Short", "%SmallInt"},
    {"long", "%BigInt"}, {"java.lang.Long", "%BigInt"},
    {"double", "%Double"}, {"java.lang.Double", "%Double"},
    {"float", "%Float"}, {"java.lang.Float", "%Float"},
    {"boolean", "%Boolean"}, {"java.lang.Boolean", "%Boolean"},
    {"byte", "%Binary"}, {"char", "%Char"},
    {"java.lang.String", "%String"},
    {"java.sql.Date", "%Date"}, {"java.sql.Time", "%Time"}, {"java.sql.Timestamp", "%TimeStamp"},
  };

  // The host type names a host sends in typed argument pairs, and the Java class each stands for
  private static final Object[][] HOST_TYPES = {
    {"%Integer", Integer.TYPE}, {"%SmallInt", Short.TYPE}, {"%BigInt", Long.TYPE},
    {"%Double", Double.TYPE}, {"%Float", Float.TYPE}, {"%Boolean", Boolean.TYPE},
    {"%Char", Character.TYPE}, {"%String", String.class},
    {"%Date", java.sql.Date.class}, {"%Time", java.sql.Time.class}, {"%TimeStamp", java.sql.Timestamp.class},
  };

  private static final Map<String, String> cacheTypes = new ConcurrentHashMap<String, String>();

  static {
    for (String[] type : DATA_TYPES) {
      cacheTypes.put(type[0], type[1]);
    }
    // The array forms: bytes and chars go as streams, other data types as lists
    String[] arrays = {"[I", "[Ljava.lang.Integer;", "[S", "[Ljava.lang.Short;", "[J", "[Ljava.lang.Long;",
      "[D", "[Ljava.lang.Double;", "[F", "[Ljava.lang.Float;", "[Z", "[Ljava.lang.Boolean;",
      "[Ljava.lang.String;", "[Ljava.sql.Date;", "[Ljava.sql.Time;", "[Ljava.sql.Timestamp;"};
    for (String array : arrays) {
      cacheTypes.put(array, "%ListOfDataTypes");
    }
    cacheTypes.put("[B", "%GlobalBinaryStream");
    cacheTypes.put("[C", "%GlobalCharacterStream");
  }

  /** Java type name to host type name; shared, so types registered by the Generator stay known. */
  public static Map<String, String> getCacheTypes()
  {
    return cacheTypes;
  }

  public static boolean isJavaDataType(String javaType)
  {
    for (String[] type : DATA_TYPES) {
      if (type[0].equals(javaType))
        return true;
    }
    return false;
  }

  /** The Java class a host data type stands for; null for any other name. */
  public static Class getJavaClass(String hostType)
  {
    for (Object[] type : HOST_TYPES) {
      if (type[0].equals(hostType))
        return (Class)type[1];
    }
    return null;
  }

  /** The host's names hold no '_' or '$'. */
  public static String getCacheClassName(String javaName)
  {
    return javaName.replace("_", "").replace("$", "");
  }

  public static String getCachePropertyName(String javaName)
  {
    return javaName.replace("_", "").replace("$", "");
  }

  /** The name prefixes never turned into proxies. */
  public static List<String> getInitialExclusions()
  {
    return new ArrayList<String>(Arrays.asList("java.", "javax.", "jdk.", "sun.", "com.sun.", "org.w3c.", "org.xml.", "org.ietf."));
  }
}
