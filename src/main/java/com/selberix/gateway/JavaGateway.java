/*
 * Serves a binary request/reply protocol over TCP through which a remote server creates Java
 * objects, calls their methods and constructors, reads and writes public fields, loads classes and
 * reaches JDBC, XSLT and service handlers. main starts one thread per accepted socket. run reads
 * message numbers, and processMessage hands each to a handler that reads arguments from
 * inMessage.wire, works by reflection and sends a reply headed by a two-byte code. Java objects
 * are named by oref strings the server chooses and are kept in per-connection maps, while member
 * lookups are cached in static maps shared by all threads. CONNECT sets up locale, class path and
 * output capture, and cleanUp undoes them.
 */
package com.selberix.gateway;

import com.selberix.jdbc.ConnectionInfo;
import com.selberix.jdbc.InStream;
import com.selberix.jdbc.LogFileStream;
import com.selberix.jdbc.OutStream;
import com.selberix.jdbc.SysList;
import com.selberix.jdbc.SysListProxy;
import com.selberix.jdbcgateway.JDBCGateway;
import com.selberix.jdbcgateway.JDBCGatewayHelper;
import com.selberix.xsltgateway.XSLTGateway;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * Each instance owns one socket and runs on its own thread. Its instance fields hold that
 * connection's streams, object registry and redirect state. The static caches are reached by every
 * connection thread and are ConcurrentHashMaps.
 */
public class JavaGateway extends Thread
{
  // Cache Version of protocol
  static final int PROTOCOL_VERSION      =  0;

  // The following 2 character sequences identify which of the listed messages was sent.
  static final byte[] MESSAGE_CONNECT                     =  new byte[]{'Y','0'};
  static final byte[] MESSAGE_EXECUTE_METHOD              =  new byte[]{'Y','1'};
  static final byte[] MESSAGE_GENERATE_CLASSES            =  new byte[]{'Y','2'};
  static final byte[] MESSAGE_GET_JAVA_PROXY              =  new byte[]{'Y','3'};
  static final byte[] MESSAGE_DISCONNECT                  =  new byte[]{'Y','4'};
  static final byte[] MESSAGE_EXCEPTION_RAISED            =  new byte[]{'Y','5'};
  static final byte[] MESSAGE_SHUTDOWN                    =  new byte[]{'Y','6'};
  static final byte[] MESSAGE_JAVA_OBJECT_CREATED         =  new byte[]{'Y','9'};
  static final byte[] MESSAGE_GET_AVAILABLE_CLASSES       =  new byte[]{'Y','C'};
  static final byte[] MESSAGE_JMS_GET_MESSAGE             =  new byte[]{'Y','G'};
  static final byte[] MESSAGE_LOAD_COS_CLASS              =  new byte[]{'Y','L'};
  static final byte[] MESSAGE_JMS_MESSAGE_ALERT           =  new byte[]{'Y','N'};
  static final byte[] MESSAGE_GET_TIMESTAMP               =  new byte[]{'Y','T'};
  static final byte[] MESSAGE_LOAD_JAVA_CLASS             =  new byte[]{'Y','Z'};
  static final byte[] MESSAGE_LOAD_JAVA_CLASS_SYNCH       =  new byte[]{'Y','W'};
  static final byte[] MESSAGE_ADD_TO_CURRENT_CLASSPATH    =  new byte[]{'Y','P'};
  static final byte[] MESSAGE_PING                        =  new byte[]{'Y','Q'};
  static final byte[] MESSAGE_FETCH_OBJECT                =  new byte[]{'Y','F'};
  static final byte[] MESSAGE_SEND_OBJECT                 =  new byte[]{'Y','S'};
  static final byte[] MESSAGE_SERVICE_CALL                =  new byte[]{'Y','K'};
  static final byte[] MESSAGE_REGISTER_ON_DESTRUCT_CALLBACK =  new byte[]{'Y','R'};

  public static final byte[] MESSAGE_JDBC_GATEWAY           =  new byte[]{'Y','M'};
  public static final byte[] MESSAGE_XSLT                   =  new byte[]{'Y','X'};

  /**
   * Message numbers returned by inMessage.readMessage and switched on in processMessage. They are
   * separate from the two-byte reply codes above. For example, an incoming GET_JAVA_PROXY (3) is
   * answered under MESSAGE_GET_JAVA_PROXY, and GET_TIMESTAMP (36) is the number expected back
   * after upToDate sends MESSAGE_GET_TIMESTAMP.
   */
  static final int CONNECT              = 0;
  static final int EXECUTE_METHOD       = 1;
  static final int GENERATE_CLASSES     = 2;
  static final int GET_JAVA_PROXY       = 3;
  static final int DISCONNECT           = 4;
  static final int EXCEPTION_RAISED     = 5;
  static final int SHUTDOWN             = 6;

  static final int JAVA_OBJECT_CREATED  = 9;

  static final int GET_AVAILABLE_CLASSES= 19;

  static final int FETCH_OBJECT         = 22;
  static final int JMS_GET_MESSAGE      = 23;

  static final int GET_TIMESTAMP        = 36;
  static final int XSLT_REQUEST         = 40;

  static final int LOAD_JAVA_CLASS      = 42;
  static final int LOAD_JAVA_CLASS_SYNCH= 39;
  static final int ADD_TO_CURRENT_CLASSPATH = 32;
  static final int PING                 = 33;
  static final int SERVICE_CALL         = 27;

  static final int LOAD_COS_CLASS       = 28;
  static final int JDBC_GATEWAY_MESSAGE = 29;

  static final int REGISTER_ON_DESTRUCT_CALLBACK = 34;
  static final int SEND_OBJECT          = 35;

  /**
   * Selectors for findMember. FIND_CONSTRUCTOR forces the constructor search. FIND_ANY searches
   * methods and fields, unless the member name equals the class name, which also selects
   * constructors.
   */
  static final int FIND_ANY = 0;
  static final int FIND_CONSTRUCTOR = 1;

  /**
   * Maps a Java type name to the server-side type name that is written ahead of marshalled return
   * values; built once by TypeMap in the static initializer.
   */
  static Map<String, String> cacheTypes;
  /**
   * Per class name, a map from member name to whatever findMember resolved: a Method, a List of
   * overloaded Methods, a Field for get/set names, a Constructor or a List of Constructors. All
   * connections share it.
   */
  static Map<String, Map<String, Object>> calledCache;

  /**
   * Caches of getMethods() and getConstructors() results keyed by class name, filled on first use
   * by findMember, findMethod and findConstructor.
   */
  static Map<String, Method[]> allMethods;
  static Map<String, Constructor[]> allConstructors;

  // Inclusion level for classes in the "java." package,
  // set from the third command line argument.
  static int systemClassLevel = 0;

  /**
   * Objects whose no-argument method must run when the server releases their oref or when the
   * connection is cleaned up. It is created lazily by registerOnDestructCallback and holds one
   * method per object.
   */
  Map<Object, Method> onDestructRegistry;

  static { 
    calledCache = new ConcurrentHashMap<String, Map<String, Object>>();
    cacheTypes = TypeMap.getCacheTypes();  // Build cacheTypes
    allMethods = new ConcurrentHashMap<String, Method[]>();
    allConstructors = new ConcurrentHashMap<String, Constructor[]>();
  }

  /**
   * Capturing streams that setRedirect installs as System.out and System.err. The streams they
   * replaced are kept so cleanUp can restore them.
   */
  private JGPrintStream outputRedirect;
  private JGPrintStream errorRedirect;
  private PrintStream originalOutputStream;
  private PrintStream originalErrorStream;
  /**
   * Set from the CONNECT message. When true, System.out and System.err are left alone and
   * redirectOutput writes two undefined slots.
   */
  private boolean disableOutputRedirect;
  /**
   * Set by findMethod when any overload of the name returns a value, so that
   * executeOverloadedMethod can write an undefined slot for a void overload and keep the reply
   * layout the same.
   */
  private boolean overloadHasReturnValue = false;

  /**
   * Name prefixes that isExcluded and exclude match against: TypeMap's initial list plus those
   * sent with GENERATE_CLASSES.
   */
  private List<String> exclusions;
  /**
   * Job number the server sends in CONNECT. It stays "-1" until then, and disconnect uses that
   * value to tell whether a session was set up.
   */
  String cacheJobNumber = "-1";
  LogFileStream logFile = null;
  InStream inMessage = null;
  OutStream outMessage = null;
  Socket socket = null;
  int protocolVersion;
  int port;

  Map<String, String> alreadyGenerated;
  /**
   * Maps an oref string to the Java object it names. Entries are added when constructors run and
   * when new objects are returned, removed one by one by updateOrefRegistry, and all cleared on
   * CONNECT.
   */
  Map<String, Object> orefRegistry;
  /**
   * Maps an oref to the Java class name that executeMethod uses to look up members. When an oref
   * has no entry, the oref itself is treated as a class name, as for static calls.
   */
  Map<String, String> orefToClassMap;
  /**
   * Per-connection caches for serviceCall: the execute(byte[]) method and the single instance
   * created for each service class name.
   */
  Map<String, Method> serviceMethods = new HashMap<String, Method>();
  Map<String, Object> services = new HashMap<String, Object>();

  /**
   * Created on the first JDBC message and closed by cleanUp.
   */
  private JDBCGateway jdbcGateway = null;
  /**
   * Static, so the first XSLT request on any connection creates the one instance that every
   * connection thread then uses.
   */
  private static XSLTGateway xsltGateway = null;

  /**
   * Wraps the socket's streams, together with the optional log, in InStream and OutStream. The
   * redirect flag starts false until CONNECT reads the real value.
   */
  JavaGateway(Socket sock, int portNumber, LogFileStream log) throws Exception
  {
    socket = sock;
    port = portNumber;
    alreadyGenerated = new HashMap<String, String>();
    orefRegistry = new HashMap<String, Object>();
    orefToClassMap = new HashMap<String, String>();
    logFile = log;
    outMessage = new OutStream(socket.getOutputStream(), logFile);
    inMessage = new InStream(socket.getInputStream(), logFile);

    disableOutputRedirect = false;
  }

  /**
   * Creates only the three registries; the socket, streams and log stay null.
   */
  JavaGateway() throws Exception
  {
    alreadyGenerated = new HashMap<String, String>();
    orefRegistry = new HashMap<String, Object>();
    orefToClassMap = new HashMap<String, String>();
  }

  /**
   * Runs when the connection ends. It closes JDBC resources, fires pending destruct callbacks,
   * drops the registries and puts back the original System.out and System.err. A callback that
   * throws ends cleanUp at that point, because invoke exceptions propagate out of
   * clearDestructRegistry.
   */
  private void cleanUp() throws Exception {
 
	if (jdbcGateway != null) {
		jdbcGateway.closeAll();
	}
    inMessage = null;
    outMessage = null;
    if(onDestructRegistry != null && onDestructRegistry.size()>0) clearDestructRegistry();
    
    if (orefRegistry != null) {
      orefRegistry.clear();
      orefRegistry = null;
    }
    
    if (orefToClassMap != null) {
      orefToClassMap.clear();
      orefToClassMap = null;
    }
    
    if (alreadyGenerated != null) {
      alreadyGenerated.clear();
      alreadyGenerated = null;
    }
    
    if (exclusions != null) {
      exclusions.clear();
      exclusions = null;
    }
    
    // The saved streams are non-null only when setRedirect ran with redirection enabled; the null
    // checks cover a session that never reached CONNECT.
    if(!disableOutputRedirect) {
      if(originalOutputStream != null)
        System.setOut(originalOutputStream);
      if(originalErrorStream != null)
        System.setErr(originalErrorStream);
    }

    if(outputRedirect != null) {
      outputRedirect.close();
      outputRedirect = null;
    }
    
    if(errorRedirect != null) {
      errorRedirect.close();
      errorRedirect = null;
    }
    
  }

  public static void main(String[] args) throws Exception {
    int          port = getPortNumber(args);
    LogFileStream logFile = getLogFile(args);
    setSystemClassLevel(args);
    String       host = getHost(args);
    try {
      ServerSocket serverSocket = new ServerSocket();

      // Address reuse is disabled on Windows and enabled elsewhere.
      if (System.getProperty("os.name").startsWith("Windows")) {
        serverSocket.setReuseAddress(false);
      } else {
        serverSocket.setReuseAddress(true);
      }

      // Calling a static method initializes the DriverManager class here, on the main thread,
      // before any connection thread starts.
      DriverManager.getLoginTimeout();

      //Set the bind address to the interface the client wants 
      //to connect to
      InetAddress bindAddr = InetAddress.getByName(host);
      
      // Allows up to 50 pending connections in the backlog.
      serverSocket.bind(new InetSocketAddress(bindAddr, port), 50);
      
      //This will keep listening forever
      for (;;) {
        Socket sock = serverSocket.accept();
        // Disables Nagle's algorithm so that the small request and reply messages go out without
        // delay.
        sock.setTcpNoDelay(true);
        new JMSGateway(sock, port, logFile).start();
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      throw new GatewayException("[Java Gateway] Communication link failure: " + e.getMessage());
    }
  }

  /**
   * A non-numeric first argument makes parseInt throw NumberFormatException.
   */
  static int getPortNumber(String [] args) throws GatewayException {
  if (args.length == 0)
    throw new GatewayException("Port number must be supplied as the first command line argument");

  return(Integer.parseInt(args[0]));
  }

  /**
   * Without a second argument there is no log, which is why every logApi call below is guarded by
   * a null check.
   */
  static LogFileStream getLogFile(String [] args) throws Exception {
    if (args.length > 1) {
      return new LogFileStream(args[1]);
    }
    return null;
  }

  /**
   * A non-numeric third argument is ignored, and the level stays 0.
   */
  static void setSystemClassLevel(String [] args) {
    if (args.length > 2)
      try {
        systemClassLevel = Integer.parseInt(args[2]);
      } catch (Exception ex) {}
  }

  private static String getHost(String[] args) {
    if (args.length > 3) {
      return args[3];
    } else {
      return "127.0.0.1";
    }
  }

  /**
   * Thread entry point; here an unknown message number is treated as an error.
   */
  public synchronized void run() {
    run(false);
  }

  /**
   * Reads and dispatches messages until the link drops, a DISCONNECT arrives, or an unrecognised
   * number is read while allowUnknownMessage is true. In the last two cases the method returns
   * without calling cleanUp itself; disconnect does its own. Any other failure reaches the outer
   * catch, which closes the socket and runs cleanUp.
   */
  public synchronized void run(boolean allowUnknownMessage) {
    int           x;

    try {
      while (true) {
        try {
          x = inMessage.readMessage();
        }
        catch (Exception e)
        {
          String message = e.getMessage();
          // Only these two read-failure messages count as a normal end of the link. Any other
          // message is logged and rethrown to the outer catch.
          if (message.equals("Server closed communication device") || message.equals("Connection reset")) {
            // Cache has gone away - force this thread to close
            if (logFile != null)
              logFile.logApi(" <<Closing socket/Exiting thread: " + message + " >>");
            socket.close();
            cleanUp();
            break;
          }
          else
          {
            if (logFile != null)
              logFile.logApi(" <<GatewayException: " + e.getMessage() + " >>");
            throw new GatewayException(e.getMessage());
          }
        }

        // A true result stops the loop: after DISCONNECT, or after an unknown message when the
        // caller allows it.
        if (processMessage(x, allowUnknownMessage))
          return;
      }
    }
    catch (Throwable t) {
      t.printStackTrace();
      // the thread ends: close its connection and undo what it set up
      try {
        socket.close();
        cleanUp();
      } catch (Exception e) {}
    }
  }

  /**
   * Maps a message number to its handler. It returns true only for DISCONNECT, and for an unknown
   * number when allowUnknownMessage is set. Most handlers catch their own errors and reply with
   * MESSAGE_EXCEPTION_RAISED through processException, so the loop keeps running after a failed
   * call.
   */
  boolean processMessage(int x, boolean allowUnknownMessage) throws Throwable {
    switch (x) {
      case SHUTDOWN: {
        shutdown();
        break;
      }
      case DISCONNECT: {
        disconnect();
        return true;
      }
      case CONNECT: {
        connect();
        break;
      }
      case GENERATE_CLASSES: {
        generateClasses();
        break;
      }
      case EXECUTE_METHOD: {
        executeMethod();
        break;
      }
      case GET_JAVA_PROXY: {
        callConstructor();
        break;
      }

      case PING: {
        ping();
        break;
      }

      case ADD_TO_CURRENT_CLASSPATH:{
        addToCurrentClasspath();
        break;
      }

      case GET_AVAILABLE_CLASSES: {
        getAvailableClasses();
        break;
      }
      case LOAD_JAVA_CLASS_SYNCH: {
        loadJavaClassSynch();
        break;
      }
      case FETCH_OBJECT: {
        fetchObject();
        break;
      }
      case SEND_OBJECT: {
        sendObject();
        break;
      }
      // Works only when this instance is a JMSGateway, as the instances main creates are;
      // otherwise the cast throws.
      case JMS_GET_MESSAGE: {
        ((JMSGateway)this).getJMSMessage();
        break;
      }
      case LOAD_JAVA_CLASS: {
    	    loadJavaClass();
    	    break;
      }
      case XSLT_REQUEST: {
        xsltRequest();
        break;
      }
      case SERVICE_CALL: {
        serviceCall();
        break;
      }
      case JDBC_GATEWAY_MESSAGE:{
        getJDBCGatewayMessage();
        break;
      }
      case REGISTER_ON_DESTRUCT_CALLBACK: {
    	  registerOnDestructCallback();
      	  break;
      }

      default: {
        if(allowUnknownMessage)
          return true;
        else
          throw new GatewayException("Unknown Message: " + x );
      }
    }
    return false;
  }

  /**
   * System.exit ends the whole JVM, so every other connection thread stops as well, without
   * cleanUp.
   */
  private void shutdown() throws Exception {
    if (logFile != null)
      logFile.logApi(" >> SHUTDOWN << ");
    socket.close();
    System.exit(0);
  }

  /**
   * While cacheJobNumber is still "-1" no session was set up, so only the reply is sent and the
   * socket closed. Otherwise the stream restore and cleanUp run as well. The reply goes out before
   * the socket closes, and run returns afterwards because processMessage reports true.
   */
  private void disconnect() throws Exception {
    if (!"-1".equals(cacheJobNumber))
    {
      if (logFile != null)
        logFile.logApi(" >> DISCONNECT");
      if(!disableOutputRedirect) {
	System.setOut(System.out);
	System.setErr(System.err);
      }
    }
    SysListProxy.writeHeader(outMessage.wire, MESSAGE_DISCONNECT);
    outMessage.send(0);
    if (!"-1".equals(cacheJobNumber) && logFile != null)
      logFile.logApi(" << DISCONNECT");
    socket.close();
    if (!"-1".equals(cacheJobNumber))
      cleanUp();
  }

  /**
   * Reads the CONNECT fields in wire order: protocol version, unicode flag, server encoding, job
   * number, an unused string, class path entries, the redirect-disable flag, an unused flag and
   * the dbSrv protocol version. Reordering these reads would shift every later field. Both oref
   * maps are emptied first, so a reconnect on the same socket starts with no known objects.
   */
  private void connect() throws Exception {
    try
    {
      orefRegistry.clear();
      orefToClassMap.clear();

      protocolVersion = inMessage.wire.getInt();
      
      //determine if client (Cache)/db server is running unicode enabled
      boolean isUnicodeServer = inMessage.wire.getInt() == 1? true : false;
      String serverLocale = inMessage.wire.readServerEncoding();

      cacheJobNumber = inMessage.wire.getString();  // Cache

      inMessage.wire.getString();  // unused
      // Consumes the class path count and paths that follow in the message and adds each path to
      // the system class loader.
      setAdditionalClassPath(null);
      disableOutputRedirect = inMessage.wire.getBoolean();
      // Must come after the flag is read, since setRedirect checks disableOutputRedirect.
      setRedirect();

      // unused flag
      inMessage.wire.getBoolean(); 

      // dbSrv protocol version, echoed back in the reply
      int dbsrvProtocolVersion = inMessage.wire.getInt();

      if (logFile != null)
        logFile.logApi(" >> CONNECT");
      // A negative version is clamped to 0 before it is stored in ConnectionInfo and echoed back.
      if(protocolVersion < 0)
        protocolVersion = 0;

      // Pass connection information on to the streams.
      ConnectionInfo connectionInfo = new ConnectionInfo(protocolVersion, serverLocale, isUnicodeServer);
      inMessage.setLocale(serverLocale, isUnicodeServer);
      outMessage.wire.setConnectionInfo(connectionInfo);

      // The reply echoes the clamped protocol version and the dbSrv version the server sent.
      SysListProxy.writeHeader(outMessage.wire, MESSAGE_CONNECT);
      SysListProxy.setInteger(outMessage.wire, protocolVersion);
      SysListProxy.setInteger(outMessage.wire, dbsrvProtocolVersion);
      outMessage.send(0);
      if (logFile != null)
        logFile.logApi(" << CONNECT");
    }
    catch (Throwable e)
    {
      this.processException(e);
    }
  }
  
  /**
   * Reads an oref and a method name. It records that the object's public method of that name,
   * called with no arguments, runs when the oref is released in updateOrefRegistry or when the
   * connection is cleaned up. getMethod treats the null type array as no parameters. A second
   * registration for the same object replaces the first. An unknown oref or a missing method is
   * reported through processException.
   */
  private void registerOnDestructCallback() throws Exception{
	  try{
		  /*Inputs:
		   * OREF (string)
		   * method name (string)
		   */
		  String oref = inMessage.wire.getString();
		  String methodName = inMessage.wire.getString();
		  if (logFile != null)
		        logFile.logApi(" >> REGISTER_ON_DESTRUCT_CALLBACK");

		  
	      //find object from oref registry
		  Object jo = orefRegistry.get(oref);
		  if(jo==null) throw new GatewayException("Unable to register destruct callback - no matching object was found");
		  
		  //Find the method with the methodName parameter - for now, taking no args.
		  Method method = jo.getClass().getMethod(methodName, (Class[])null);
		  
		  //now enter jo and method into register
		  if(onDestructRegistry == null) onDestructRegistry = new HashMap<Object, Method>();
		  
		  onDestructRegistry.put(jo, method);
		  
	      SysListProxy.writeHeader(outMessage.wire, MESSAGE_REGISTER_ON_DESTRUCT_CALLBACK);
	      outMessage.send(0);
	      
	      if (logFile != null)
	        logFile.logApi(" << REGISTER_ON_DESTRUCT_CALLBACK");
	    }
	    catch (Throwable e)
	    {
	      this.processException(e);
	    }
	  
  }
  
  /**
   * Invokes every registered callback and leaves the entries in the map; the first callback that
   * throws stops the loop.
   */
  private void clearDestructRegistry() throws Exception{
	  //Iterate over the onDestructRegistry and call its corresponding method
	  for(Object object:onDestructRegistry.keySet()){
			Method method = onDestructRegistry.get(object);
			
			method.invoke(object, (Object[])null);
			
	  }
  }

  /**
   * Reads a path count and that many path strings from the wire, and appends each path to the
   * system class loader's search path, plus currentJarFile when one is given. The count is always
   * read, so every caller's message must carry it, even when it is 0. When there is anything to
   * add, the loader's appendToClassPathForInstrumentation method is found by reflection.
   */
  private void setAdditionalClassPath(String currentJarFile) throws Exception
  {
    int pathCount = inMessage.wire.getInt();
    if (pathCount == 0 && currentJarFile == null)
      return;
    URL[] classPath = new URL[pathCount];
    ClassLoader systemLoader = ClassLoader.getSystemClassLoader();
    // getDeclaredMethod searches only the loader's own class, not its superclasses, and throws
    // NoSuchMethodException when that class does not declare the method.
    Method addToPath = systemLoader.getClass().getDeclaredMethod("appendToClassPathForInstrumentation", new Class[] { String.class });
    addToPath.setAccessible(true);
    for(int i = 0; i < pathCount; i++) {
      String pathName = inMessage.wire.getString();
      classPath[i] = new File(pathName).toURI().toURL();
      addToPath.invoke(systemLoader, new Object[]{ pathName });
    }
    if(currentJarFile != null) {
      URL[] currentJarPath = new URL[1];
      currentJarPath[0]= new File(currentJarFile).toURI().toURL();
      addToPath.invoke(systemLoader, new Object[]{ currentJarFile });
    }
  }

  /**
   * Replies with the count and names of the classes in the named jar. A null or empty name gives a
   * count of 0.
   */
  private synchronized void getAvailableClasses() throws Exception
  {
    try
    {
      String name = inMessage.wire.getString();
      if (logFile != null)
        logFile.logApi(" >> GET_AVAILABLE_CLASSES: " + name);

      String[] classes = new String[0];
      if(name != null && !name.equals("")) {
        classes = getClassNamesFromJar(name);
      }
      SysListProxy.writeHeader(outMessage.wire, MESSAGE_GET_AVAILABLE_CLASSES);
      SysListProxy.setInteger(outMessage.wire, classes.length);
      for(int i = 0; i < classes.length; i++) {
        SysListProxy.setString(outMessage.wire, classes[i]);
      }
      outMessage.send(0);
      if (logFile != null)
        logFile.logApi(" << GET_AVAILABLE_CLASSES");
    }
    catch (Throwable e)
    {
      this.processException(e);
    }
  }

  /**
   * Reads a class or jar name, class path entries and extra exclusion prefixes. It then describes
   * the class, or every class in the jar, through Generator and sends an empty reply. A name
   * ending in ".jar" is also put on the class path so that its classes can be loaded. exclusions
   * is replaced on each call with TypeMap's initial list plus the prefixes sent.
   */
  private synchronized void generateClasses() throws Exception
  {
    try
    {
      String className = inMessage.wire.getString();

      if (className.endsWith(".jar")) {
        setAdditionalClassPath(className);
      } else {
        setAdditionalClassPath(null);
      }

      exclusions = TypeMap.getInitialExclusions();
      int ceCount = inMessage.wire.getInt();
      for(int i = 0; i < ceCount; i++) {
        exclusions.add(inMessage.wire.getString());
      }

      if (logFile!=null)
        logFile.logApi(" >> GENERATE_CLASSES: " + className);

      if (className.endsWith(".jar")) {
        generateJar(className);
      } else {
        (new Generator(this)).generate(className);
      }

      SysListProxy.writeHeader(outMessage.wire, MESSAGE_GENERATE_CLASSES);
      outMessage.send(0);

      if (logFile != null)
        logFile.logApi(" << GENERATE_CLASSES");
    }
    catch (Throwable e)
    {
      this.processException(e);
    }
  }

  /**
   * One Generator handles every class in the jar, in the jar's entry order.
   */
  private void generateJar(String jarFileName) throws Throwable {
    String[] classes = getClassNamesFromJar(jarFileName);
    Generator generator = new Generator(this);
    for (int i = 0; i < classes.length; i++) {
      generator.generate(classes[i]);
    }
  }
  
  /**
   * Reads count orefs that the server has released. Each one is removed from orefRegistry after
   * any destruct callback registered for its object has been removed and invoked.
   */
  void updateOrefRegistry(int count) throws Throwable{
	  
	  for (int i = 0; i < count; i++)
      {
		String oref = inMessage.wire.getString();
		
		//Check to see if there's a method registered for this oref object:
		if(onDestructRegistry != null && onDestructRegistry.size()>0){
			// An unknown oref yields a null object, and no callback is ever registered under null,
			// because registerOnDestructCallback rejects it.
			Object obj = orefRegistry.get(oref);
			
			Method method = onDestructRegistry.remove(obj);
			
			if (method != null)
				method.invoke(obj,(Object[])null);
		}
        orefRegistry.remove(oref);
      }
	  
  }

  /**
   * Resolves a member name on a class, trying calledCache first. The result is a Method when
   * exactly one public method has the name, or a List of Methods when several do; the overload is
   * picked later from the argument types. A "getX" or "setX" name with no such method resolves to
   * the public Field "X". When looking for a constructor, the result is a Constructor or a List of
   * Constructors. Every resolved result is cached, and any other case throws GatewayException.
   */
  private Object findMember(String className, String methodName, int whatToLookFor) throws Throwable{
    //Check hashmap cache for a member corresponding to the correct class and method name
    //If method is overloaded, the cached entry holds the list of matching methods
    Map<String, Object> methodMap = calledCache.get(className);

    if (methodMap != null) {
      Object member = methodMap.get(methodName);
      if (member != null)
        return member;
    }
    else {
      methodMap = new ConcurrentHashMap<String, Object>();
      calledCache.put(className, methodMap);
    }
    Class clazz = loadClass(className);
    
    if(clazz == null)
      throw new GatewayException("Class not found: " + className);

    // A member name equal to the class name also selects the constructor path.
    if (whatToLookFor != FIND_CONSTRUCTOR && !className.equals(methodName))
    {
      //Return list of methods if more than one method of the same name (the correct match is found later)
      Method[] methods = allMethods.get(className);
      // getMethods includes inherited public methods, so name matches cover the whole hierarchy.
      if (methods == null)
      {
        methods = clazz.getMethods();
        allMethods.put(className, methods);
      }

      List<Method> methodArray = new ArrayList<Method>();
      for(int i = 0; i < methods.length; i++) {
    	  if(methods[i].getName().equals(methodName)) {
    		  methodArray.add(methods[i]);
    	  }
      }

      int size = methodArray.size();

      //if the number of matched methods = 1, return that one
      if (size == 1)
      {
        methodMap.put(methodName, methodArray.get(0));
        return methodArray.get(0);
      }
      // Overloaded method - return list of methods
      else if (size > 1)
      {
        methodMap.put(methodName, methodArray);
        return methodArray;
      }

      // Next check to see if it's a Field method call
      else if (methodName.startsWith("get") || methodName.startsWith("set"))
      {
        // For example, "getTotal" with no public method of that name looks up the public field
        // "Total". getField throws NoSuchFieldException when no such field exists, and the Field
        // is cached under the full name "getTotal".
        Field field = clazz.getField(methodName.substring(3, methodName.length()));
        methodMap.put(methodName, field);
        return field;
      }
      
      //throw error - cannot find.
      else throw new GatewayException("Member not found: " + methodName);
    }
    else
    //looking for constructor
    {
      Constructor[] constructors = allConstructors.get(className);
      if (constructors == null)
      {
        constructors = clazz.getConstructors();
        allConstructors.put(className, constructors);
      }

      if (constructors != null) {
        if (constructors.length != 0)
	  {
	      // A single constructor is cached directly. Several are cached as a List, and
	      // executeOverloadedMethod later chooses among them by argument types.
	      if (constructors.length == 1)
	      {
	        methodMap.put(methodName, constructors[0]);
	        return constructors[0];
	      }

	      List<Constructor> constructorList = new ArrayList<Constructor>(constructors.length);
	      for(int i = 0; i < constructors.length; i++) {
	        constructorList.add(constructors[i]);
	      }
	      methodMap.put(methodName, constructorList);
	      return constructorList;
	  }
      	}
      // Reached when the class has no public constructor.
      throw new GatewayException("Constructor not found: " + className);
    }
  }

  /**
   * Handles EXECUTE_METHOD. It first releases the orefs the server closed, then reads the target
   * oref and member name, resolves the member and dispatches on its kind. The branch taken builds
   * the reply, which is sent once at the end. Any failure, including one thrown by the invoked
   * Java code, is returned through processException instead.
   */
  private void executeMethod() throws Throwable {
    try
    {
      int closedProxyCount= inMessage.wire.getInt();
      if(closedProxyCount >0)
    	  updateOrefRegistry(closedProxyCount);

      String oref = inMessage.wire.getString();
      String methodName = inMessage.wire.getString();
      if (logFile!=null)
        logFile.logApi(" >> EXECUTE_METHOD: " + methodName);

      // For a static call the server sends the class name in place of an oref, so a miss in
      // orefToClassMap makes the oref the class name.
      String className = orefToClassMap.get(oref);
      if (className == null)
      {
        className = oref;  // Use objectScript reflection - skip lookup
      }

      Object jo = orefRegistry.get(oref);

      Class<?> loadedClass = loadClass(className);

      Class<?> joClass = null;
      String joClassName = null;
	      if(jo != null)
	      {
	    	  joClass = jo.getClass();
	      	  joClassName =  joClass.getName();
	      }

      //Look the member up on the object's own class when it is a public,
      //non-nested class unrelated to the registered class.
      Object member;
      // For example, orefToClassMap names class A but the object is an instance of an unrelated
      // public class B: members are then looked up on B. If B is a subclass of A, or is nested
      // ("$" in its name), the registered name A is used.
      if (jo != null && !className.equals(joClassName) && joClassName.indexOf("$") == -1
          && Modifier.isPublic(joClass.getModifiers())
          && !joClass.isAssignableFrom(loadedClass)
          && !loadedClass.isAssignableFrom(joClass))
      {
        member = findMember(joClassName, methodName, FIND_ANY);
      }
      else
      {
        member = findMember(className, methodName, FIND_ANY);
      }

      if (member instanceof Method) {
        executeInstanceMethod((Method)member, methodName, oref, jo);
      }
      else if (member instanceof Constructor) {
        executeConstructor((Constructor)member, oref);
      }
      else if (member instanceof Field) {
        // Field access works on the registered object. A null object only works for static fields,
        // since Field.get and Field.set throw NullPointerException for an instance field with a
        // null target.
        Object javaObject = orefRegistry.get(oref);
        SysListProxy.writeHeader(outMessage.wire, MESSAGE_EXECUTE_METHOD);
        // A getter reply carries the field's type and value; a setter reply carries only the
        // header. Neither adds the captured-output slots that method and constructor replies
        // carry.
        if (methodName.startsWith("get")){
        	marshalReturnValue(((Field)member).getType(), ((Field)member).get(javaObject));
        }
        else if (methodName.startsWith("set")) {
          executeSetter((Field)member, javaObject);
        }
      }
      else if (member instanceof ArrayList) {
        // For overloaded members, the argument types sent with the call select the method; see
        // executeOverloadedMethod.
        executeOverloadedMethod(methodName, oref);
      }

      outMessage.send(0);
      if (logFile!=null)
        logFile.logApi(" << EXECUTE_METHOD");
    }
    catch (Throwable e)
    {
      this.processException(e);
    }
  }

  /**
   * Invokes one resolved method. A cardinality of -1 means the arguments follow in the method's
   * declared parameter order without type tags. Any other count means each argument is preceded by
   * its type name and is read by unmarshalOverloadParameters. Exceptions thrown by the method are
   * unwrapped from InvocationTargetException, so the server sees the original. The reply holds the
   * header, the return value unless it is void, one slot per argument and then the two
   * captured-output slots.
   */
  void executeInstanceMethod(Method method, String methodName, String oref, Object javaObject) throws Throwable
  {
    if (javaObject == null && !Modifier.isStatic(method.getModifiers()))
      throw new Exception("Corresponding Java object not found: make sure you called a constructor");

      int cardinality = inMessage.wire.getInt();
      Class[] parameterTypes = null;
      if (cardinality == -1)
      {
        parameterTypes = method.getParameterTypes();
        cardinality = parameterTypes.length;
      }
      Object ret;
      Object[] args = null;
      if (cardinality == 0) {
        try {
          ret = method.invoke(javaObject, (Object[])null);
        } catch (InvocationTargetException e) {
          throw e.getCause();
		}
      }
      else
      {
        if (parameterTypes == null)
          args = unmarshalOverloadParameters(cardinality, new Class[cardinality]);
        else
          args = unmarshalParameters(cardinality, parameterTypes);
        try {
       	  ret = method.invoke(javaObject, args);
        } catch (InvocationTargetException e) {
          throw e.getCause();
        }
      }

      SysListProxy.writeHeader(outMessage.wire, MESSAGE_EXECUTE_METHOD);
      Class returnType = method.getReturnType();

      //Use the runtime class when the declared return type is Object
      if (ret != null && returnType == Object.class && !(Proxy.isProxyClass(ret.getClass())))
        returnType = ret.getClass();

      if (returnType.getName().equals("void") == false) {		
        marshalReturnValue(returnType, ret);
      }

      // Sending the arguments back lets the server see changes the method made to array arguments
      // of simple types.
      if (args != null)
      {
        marshalArguments(args);
      }
      redirectOutput();
  }

  /**
   * Writes one slot per argument: the contents for arrays of TypeMap data types, and undefined for
   * everything else, so the server can match slots to argument positions.
   */
  private void marshalArguments(Object[] args) throws Throwable
  {
    for (int i = 0; i < args.length; i++)
    {
      if (args[i] == null || !args[i].getClass().isArray()){
        SysListProxy.setUndefined(outMessage.wire);
        continue;
      }

      String componentType = args[i].getClass().getComponentType().getName();
      if (TypeMap.isJavaDataType(componentType))
        marshalArray(outMessage.wire, args[i], args[i].getClass().getComponentType().getName());
      else
        SysListProxy.setUndefined(outMessage.wire);  // arrays of objects or arrays of arrays are not supported here
    }
  }

  /**
   * Handles a call whose name matched several members. The server must send typed arguments (a
   * cardinality of -1 is rejected), and those types pick the member. When the name equals the
   * class name, a constructor is chosen, run and registered under the oref, with a GET_JAVA_PROXY
   * header. Otherwise a method is chosen and invoked, and the reply follows
   * executeInstanceMethod's layout. Both paths end with the two captured-output slots.
   */
  private void executeOverloadedMethod(String methodName, String oref) throws Throwable {
    Object javaObject = orefRegistry.get(oref);
    String className = orefToClassMap.get(oref);
    if (className == null)
    {
      className = oref;  // Use objectScript reflection - skip lookup
    }
    Class clazz = loadClass(className);
    int cardinality = inMessage.wire.getInt();
    Object[] args = null;

    if (cardinality == -1)
      throw new Exception("Method not found: " + methodName);

    Class[] parameterTypes;
    // With zero arguments, parameterTypes stays null, which findConstructor and findMethod read as
    // a no-argument lookup.
    if (cardinality == 0)
    {
      parameterTypes = null;
    }
    else
    {
      parameterTypes = new Class[cardinality];
      args = unmarshalOverloadParameters(cardinality, parameterTypes);
    }

    Object ret;
    if (methodName.equals(className))       //Constructor
    {
      Constructor constructor = findConstructor(clazz, parameterTypes, args);
      if (constructor == null)
      {
        // Without arguments, the class is instantiated through newInstance. With arguments, having
        // no match is an error.
        if (parameterTypes == null)
          try {
    	  	javaObject = clazz.newInstance();
    	  } catch (InstantiationException e) {
  		    throw e.getCause();
          }
        else
          throw new Exception("No mathching constructor found");
      }
      else
        try {
    	  	javaObject = constructor.newInstance(args);
    	} catch (InvocationTargetException e) {
    	  throw e.getCause();
        }

      // Orefs containing "@%Library" are never stored, here or in the other methods that write to
      // the registry.
      if ((oref != null) && !oref.contains("@%Library"))
        orefRegistry.put(oref, javaObject);
      SysListProxy.writeHeader(outMessage.wire, MESSAGE_GET_JAVA_PROXY);
    }
    else  //Method
    {
      SysListProxy.writeHeader(outMessage.wire, MESSAGE_EXECUTE_METHOD);
      // Reset before findMethod, so that a value set by an earlier call cannot leak into this
      // reply.
      overloadHasReturnValue = false;

      Method method = findMethod(clazz, methodName, parameterTypes, args);
      
      if (method == null)
      {
        throw new Exception("Method not found: " + methodName);
      }

      if (javaObject == null && !Modifier.isStatic(method.getModifiers()))
        throw new Exception("Corresponding Java object not found: make sure you called a constructor");

      try {
        ret = method.invoke(javaObject, args);
      } catch (InvocationTargetException e) {
        throw e.getCause();
      }

      Class returnType = method.getReturnType();
      if (ret != null && returnType == Object.class && !(Proxy.isProxyClass(ret.getClass()))) {
        returnType = ret.getClass();
      }
      if (returnType.getName().equals("void") == false) {
        marshalReturnValue(returnType, ret);
      }
      else if (overloadHasReturnValue) {
        // A void overload still fills the return slot when a sibling overload returns a value. For
        // example, with void foo(int) and String foo(String), a call that resolves to foo(int)
        // writes undefined.
        SysListProxy.setUndefined(outMessage.wire);
      }
      if (args != null)
      {
        marshalArguments(args);
      }
    }
    redirectOutput();
  }

  /**
   * Chooses the public constructor for the guessed argument types. With no types, it returns the
   * no-argument constructor, or null if there is none. Otherwise it tries an exact getConstructor
   * match, then scans all public constructors with the same parameter count and keeps those where
   * every guessed type passes compareTypes. Exactly one survivor is returned after args are recast
   * in place to its parameter types; none gives null, and several throw.
   */
  private Constructor findConstructor(Class<?> clazz, Class[] parameterTypes, Object[] args) throws Exception {
    // No parameters: only the default constructor can match
    try {
      if (parameterTypes == null) {
        return clazz.getConstructor();
      }
    }
    catch(NoSuchMethodException e) { return null; }

    // Try to look up simple case first (unambiguous parameter type)
    try {
      return clazz.getConstructor(parameterTypes);
    }
    // Parse through constructors list, and only match up constructors that have the types that we want
    catch (NoSuchMethodException e) {
      Constructor[] constructors = allConstructors.get(clazz.getName());
      if (constructors == null) {
        constructors = clazz.getConstructors();
        allConstructors.put(clazz.getName(), constructors);
      }

      List<Constructor> allMatchingConstructors = new ArrayList<Constructor>();
      int matches;
      int i;
      for (i = 0; i < constructors.length; i++) {
        matches = 0;
        Class[] types = constructors[i].getParameterTypes();
        if (types.length != parameterTypes.length)
          continue;
        for (int j = 0; j < parameterTypes.length; j++) {
          if (compareTypes(parameterTypes[j], types[j])) {
            matches++;
          }
        }
        if (matches == parameterTypes.length) {
          allMatchingConstructors.add(constructors[i]);
        }
      }
      if (allMatchingConstructors.isEmpty())
        return null;
      if (allMatchingConstructors.size() == 1) {
        Constructor constructor = allMatchingConstructors.get(0);

        // Convert the arguments to the constructor's parameter types
        Class[] types = constructor.getParameterTypes();
        for (i = 0; i < types.length; i++) {
          // recastArgument returns an argument unchanged when it is already assignable, for
          // example to an Object parameter.
          if (args[i].getClass() != types[i]) {
            args[i] = recastArgument(args[i], types[i]);
          }
        }
        return constructor;
      }
      throw new Exception("Constructor not found: ambiguous parameter types");
    }
  }

  /**
   * Chooses a public method by name and guessed types, preferring an exact getMethod hit.
   * Otherwise it keeps the candidates with the same name and parameter count for which every
   * guessed type passes compareTypes. One survivor is returned with args recast in place; none
   * gives null, and several throw. For example, an Integer sent for foo finds no foo(int), but
   * foo(long) survives and 5 is recast to 5L.
   */
  private Method findMethod(Class<?> clazz, String methodName, Class[] parameterTypes, Object[] args) throws Exception {
    Method method = null;
    List<Method> allMatchingMethods;

    // Try to look up simple case first (unambiguous parameter type)
    try {
      method = clazz.getMethod(methodName, parameterTypes);
    }
    catch(NoSuchMethodException e) {}

    int parameterCount = 0;
    if (parameterTypes != null)
      parameterCount = parameterTypes.length;

    Method[] methods = allMethods.get(clazz.getName());
    if (methods == null) {
      methods = clazz.getMethods();
      allMethods.put(clazz.getName(), methods);
    }

    // This scan runs even when the exact lookup succeeded, because it also sets
    // overloadHasReturnValue for executeOverloadedMethod.
    List<Method> possibleMatches = new ArrayList<Method>();
	  int i;
    for (i = 0; i < methods.length; i++) {
      if (methods[i].getName().equals(methodName)) {
        if (methods[i].getReturnType().getName().equals("void") == false)
          overloadHasReturnValue = true;
        if (methods[i].getParameterTypes().length == parameterCount) {
          possibleMatches.add(methods[i]);
        }
      }
    }

    if (method != null)
      return method;
    if (possibleMatches.isEmpty())
      return null;

    // Only keep methods whose parameter types are compatible with the ones we have
    allMatchingMethods = new ArrayList<Method>();
    int matches;
    for (i = 0; i < possibleMatches.size(); i++) {
      matches = 0;
      Class[] types = possibleMatches.get(i).getParameterTypes();
      for (int j = 0; j < parameterCount; j++) {
        if (compareTypes(parameterTypes[j], types[j])) {
          matches++;
        }
      }
      if (matches == parameterCount) {
        allMatchingMethods.add(possibleMatches.get(i));
      }
    }
    possibleMatches.clear();
    if (allMatchingMethods.isEmpty())
      return null;
    if (allMatchingMethods.size() == 1) {
      method = allMatchingMethods.get(0);

      // Convert the arguments to the method's parameter types
      Class[] types = method.getParameterTypes();
      for (i = 0; i < types.length; i++) {
        // Object parameters accept any argument, so they are skipped.
        if ((types[i] != Object.class) && (args[i].getClass() != types[i])) {
          args[i] = recastArgument(args[i], types[i]);
        }
      }

      return method;
    }
    throw new Exception("Multiple matches found for overloaded method: " + methodName);
  }

  /**
   * Converts an Integer argument to the numeric, String or boolean type a chosen overload expects,
   * and converts a String to the Class it names. For example, 5 becomes 5L for long, "5" for
   * String, and true for boolean because it is non-zero. Narrowing wraps, so 70000 becomes 4464
   * for short. Any other combination returns the argument unchanged and leaves the mismatch to
   * invoke.
   */
  private Object recastArgument(Object arg, Class<?> type) throws Exception {

    Class<?> argClass = arg.getClass();

    if (type.isAssignableFrom(argClass))
      return arg;
    else if (arg.getClass() == Integer.class)
    {
      int i = (Integer) arg;
      if (type == Short.class || type == Short.TYPE)
        return (short)i;
      else if (type == Long.class || type == Long.TYPE)
        return (long)i;
      else if (type == Float.class || type == Float.TYPE)
        return (float)i;
      else if (type == Double.class || type == Double.TYPE)
        return (double)i;
      else if (type == String.class)
        return arg.toString();
      else if (type == Boolean.class || type == Boolean.TYPE)
        return i != 0;
    }
    else if (type == Class.class)
    {
      return loadClass((String)arg);
    }
    return arg;
  }

  /**
   * Decides whether a type guessed from the wire can feed a parameter. Assignable types match. An
   * int guess matches the numeric, wrapper, String, boolean and Object types that recastArgument
   * can supply. A String guess matches a Class parameter.
   */
  private boolean compareTypes(Class guessedType, Class<?> actualType) {

    if (actualType.isAssignableFrom(guessedType))
      return true;

    else if (guessedType == Integer.TYPE)
    {
      if (actualType == Long.TYPE || actualType == Float.TYPE || actualType == Double.TYPE || actualType == Integer.class ||
            actualType == Short.TYPE || actualType == Short.class || actualType == Long.class || actualType == Float.class ||
            actualType == Double.class || actualType == String.class || actualType == Boolean.TYPE || actualType == Boolean.class ||
            actualType == Object.class)
      {
        return true;
      }
    }
    else if (guessedType == String.class && actualType == Class.class)
      return true;

    return false;
  }

  /**
   * Builds an object with one constructor, reading arguments untyped in declared order when
   * cardinality is -1 and typed otherwise, then registers the object under the oref. The reply
   * holds the GET_JAVA_PROXY header and the captured-output slots. The new object stays on the
   * Java side, named by the oref the server supplied.
   */
  private void executeConstructor(Constructor constructor, String oref) throws Throwable {
    int cardinality = inMessage.wire.getInt();
    Object javaObject;
    Object[] args;
    if (cardinality == -1)
    {
      Class[] parameterTypes = constructor.getParameterTypes();
      cardinality = parameterTypes.length;
      args = unmarshalParameters(cardinality, parameterTypes);
    }
    else
    {
      Class[] parameterTypes = new Class[cardinality];
      args = unmarshalOverloadParameters(cardinality, parameterTypes);
    }


    try {
      javaObject = constructor.newInstance(args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
    
    SysListProxy.writeHeader(outMessage.wire, MESSAGE_GET_JAVA_PROXY);
    if((oref != null) && !oref.contains("@%Library"))
    	orefRegistry.put(oref, javaObject);
    
    redirectOutput();
  }

  /**
   * The field's declared type decides how the value is read from the wire.
   */
  private void executeSetter(Field field, Object javaObject) throws Exception
  {
    field.set(javaObject, unmarshalParameter(field.getType()));
  }

  /**
   * Handles GET_JAVA_PROXY. It releases closed orefs, reads the oref the server chose and the
   * class name, records the oref-to-class entry before construction, and runs the single or
   * overloaded constructor. The chosen executor writes the header, and this method sends the
   * reply.
   */
  private void callConstructor() throws Throwable
  {
  	//CALL JAVA_CONSTRUCTOR

    try
    {
      int closedProxyCount= inMessage.wire.getInt();
      if(closedProxyCount >0)
    	  updateOrefRegistry(closedProxyCount);

      String oref = inMessage.wire.getString();
      String className = inMessage.wire.getString();
    if (logFile != null)
      logFile.logApi(" >> CALL_JAVA_CONSTRUCTOR");
    Object member = findMember(className, className, FIND_CONSTRUCTOR);

    //puts the oref class link into the orefToClassMap table. 
    orefToClassMap.put(oref, className);
    if (member instanceof Constructor)
    {
      executeConstructor((Constructor)member, oref); //return Proxy
    }
    else if (member instanceof ArrayList) {
      // Overloaded constructor
      executeOverloadedMethod(className, oref);  // Takes care of writeHeader
    }
    else
    {
      throw new GatewayException("Constructor not found");
    }

    outMessage.send(0);

    if (logFile != null)
      logFile.logApi(" << CALL_JAVA_CONSTRUCTOR");
    }
    catch (Throwable e)
    {
      this.processException(e);
    }
  }

  /**
   * Loads a class by name with two fallbacks. The two global stream class names map to byte[]
   * ("[B") and char[] ("[C"). A dotted name is retried with its last dot replaced by "$" to reach
   * a nested class, so "a.b.Outer.Inner" becomes "a.b.Outer$Inner". If the retry also fails, the
   * first exception is rethrown.
   */
  Class loadClass(String className) throws ClassNotFoundException
  {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException ex) {
      // Special checks for GlobalStream definitions
      if (className.equals("%GlobalBinaryStream") || className.equals("%Library.GlobalBinaryStream")) {
        return Class.forName("[B");
      } else if (className.equals("%GlobalCharacterStream") || className.equals("%Library.GlobalCharacterStream")) {
        return Class.forName("[C");
      }

      // Retry with the last segment as a nested class name
      ClassNotFoundException cnfe = ex;
      int i = className.lastIndexOf('.');
      if (i == -1)
        throw cnfe;

      className = className.substring(0, i) + "$" + className.substring(i+1, className.length());

      try
      {
        return Class.forName(className);
      }
      catch(ClassNotFoundException e)
      {
        throw cnfe;
      }
    }
  }

  /**
   * Replies with the PING header only.
   */
  private void ping() throws Throwable
  {

    try
    {
      SysListProxy.writeHeader(outMessage.wire, MESSAGE_PING);
      outMessage.send(0);
    }
    catch (Throwable e)
    {
      this.processException(e);
    }
  }

  /**
   * Reads class path entries from the wire, adds them to the system class loader, and then
   * confirms.
   */
  private void addToCurrentClasspath() throws Throwable
  {

    try
    {
      if (logFile!=null)
        logFile.logApi( " >> ADD_TO_CURRENT_CLASSPATH");

      setAdditionalClassPath(null);
      SysListProxy.writeHeader(outMessage.wire, MESSAGE_ADD_TO_CURRENT_CLASSPATH);
      outMessage.send(0);

      if (logFile != null)
        logFile.logApi(" << ADD_TO_CURRENT_CLASSPATH");
    }
    catch (Throwable e)
    {
      this.processException(e);
    }
  }

  // Loads the class while holding the DriverManager class lock.
  private void loadJavaClassSynch() throws Throwable
  {
    try
    {
      String className = inMessage.wire.getString();
      if (logFile != null)
        logFile.logApi( " >> LOAD_JAVA_CLASS_SYNCH: " + className);

      synchronized(DriverManager.class) {
        Class.forName(className);
      }

      SysListProxy.writeHeader(outMessage.wire, MESSAGE_LOAD_JAVA_CLASS_SYNCH);
      outMessage.send(0);

      if (logFile != null)
        logFile.logApi(" << LOAD_JAVA_CLASS_SYNCH");
    }
    catch (Throwable e)
    {
      this.processException(e);
    }
  }

  /**
   * Class.forName runs the class's static initializers, so the class is loaded and initialized,
   * here without holding the DriverManager lock.
   */
  private void loadJavaClass() throws Throwable
  {
	  try
	  {
		  String className = inMessage.wire.getString();
		  if (logFile != null)
			  logFile.logApi( " >> LOAD_JAVA_CLASS: " + className);
		  
		  Class.forName(className);

		  SysListProxy.writeHeader(outMessage.wire, MESSAGE_LOAD_JAVA_CLASS);
		  outMessage.send(0);

		  if (logFile != null)
			  logFile.logApi(" << LOAD_JAVA_CLASS");
	  }
	  catch (Throwable e)
	  {
		  this.processException(e);
	  }
  }


  /**
   * Writes an array. For TypeMap data types it writes a type tag ("%GlobalBinaryStream" for byte,
   * "%GlobalCharacterStream" for char, "%ListOfDataTypes" otherwise), the length, and then the
   * elements; byte and char arrays go as raw bytes. Arrays of other objects become
   * "%ListOfObjects" with one oref per element. A null array is sent as "%ListOfDataTypes" with
   * length -1.
   */
  private void marshalArray(Object wire, Object ret, String javaType) throws Exception {
    if (ret == null)
    {
      SysListProxy.setString(wire, "%ListOfDataTypes");
      SysListProxy.setInteger(wire, -1);
      return;
    }

    int length = Array.getLength(ret);

      // The actual component type overrides javaType unless it is java.lang.Object
      String componentType = ret.getClass().getComponentType().getName();

      // For example, a caller that passes "[I" for an int[] ends up with "int", so the elements
      // are written as int values.
      if (!componentType.equals("java.lang.Object"))
        javaType = componentType;

      if (TypeMap.isJavaDataType(javaType))
      {
      if (javaType.equals("byte"))
        SysListProxy.setString(wire, "%GlobalBinaryStream");
      else if (javaType.equals("char"))
        SysListProxy.setString(wire, "%GlobalCharacterStream");
      else
        SysListProxy.setString(wire, "%ListOfDataTypes");
      SysListProxy.setInteger(wire, length);
    }

    if (javaType.equals("java.lang.String"))
    {
      for (int i = 0; i < length; i++) {
        SysListProxy.setString(wire, ((String[])ret)[i]);
    }
    }
    else if (javaType.equals("int"))
    {
      for (int i = 0; i < length; i++) {
        SysListProxy.setInteger(wire, ((int[])ret)[i]);
    }
    }
    else if (javaType.equals("java.lang.Integer"))
    {
      for (int i = 0; i < length; i++) {
        SysListProxy.setIntegerWrapper(wire, ((Integer[])ret)[i]);
    }
    }
    else if (javaType.equals("double"))
    {
      for (int i = 0; i < length; i++) {
        SysListProxy.setDouble(wire, ((double[])ret)[i]);
    }
    }
    else if (javaType.equals("java.lang.Double"))
    {
      for (int i = 0; i < length; i++) {
        SysListProxy.setDoubleWrapper(wire, ((Double[])ret)[i]);
    }
    }
    else if (javaType.equals("float"))
    {
      for (int i = 0; i < length; i++) {
        SysListProxy.setFloat(wire, ((float[])ret)[i]);
    }
    }
    else if (javaType.equals("java.lang.Float"))
    {
      for (int i = 0; i < length; i++) {
        SysListProxy.setFloatWrapper(wire, ((Float[])ret)[i]);
    }
    }
    else if (javaType.equals("boolean"))
    {
      for (int i = 0; i < length; i++) {
        SysListProxy.setBoolean(wire, ((boolean[])ret)[i]);
    }
    }
    else if (javaType.equals("java.lang.Boolean"))
    {
      for (int i = 0; i < length; i++) {
        SysListProxy.setBooleanWrapper(wire, ((Boolean[])ret)[i]);
      }
    }
    else if (javaType.equals("long"))
    {
      for (int i = 0; i < length; i++) {
        SysListProxy.setLong(wire, ((long[])ret)[i]);
      }
    }
    else if (javaType.equals("java.lang.Long"))
    {
      for (int i = 0; i < length; i++) {
        SysListProxy.setLongWrapper(wire, ((Long[])ret)[i]);
      }
    }
    else if (javaType.equals("short"))
    {
      for (int i = 0; i < length; i++) {
        SysListProxy.setShort(wire, ((short[])ret)[i]);
      }
    }
    else if (javaType.equals("java.lang.Short"))
    {
      for (int i = 0; i < length; i++) {
        SysListProxy.setShortWrapper(wire, ((Short[])ret)[i]);
      }
    }
    else if (javaType.equals("java.sql.Date"))
    {
      for (int i = 0; i < length; i++) {
        SysListProxy.setSQLDate(wire, ((Date[])ret)[i]);
      }
    }
    else if (javaType.equals("java.sql.Time"))
    {
      for (int i = 0; i < length; i++) {
        SysListProxy.setSQLTime(wire, ((Time[])ret)[i]);
      }
    }
    else if (javaType.equals("java.sql.Timestamp"))
    {
      for (int i = 0; i < length; i++) {
        SysListProxy.setSQLTimestamp(wire, ((Timestamp[])ret)[i]);
      }
    }
    else if (javaType.equals("byte"))
    {
      SysListProxy.concatenate(wire, (byte[])ret);
    }
    else if (javaType.equals("char"))
    {
      // The characters are encoded with the platform default charset.
      SysListProxy.concatenate(wire, new String((char[])ret).getBytes());
    }
    else
    {
      if (TypeMap.isJavaDataType(javaType)) {
        throw new GatewayException("Unsupported base array type: " + javaType);
      }
      // getOrefs may first exchange an object-created message with the server through outMessage,
      // so the object list gets its own EXECUTE_METHOD header.
      String[] orefs = getOrefs(javaType, ret, length);

      SysListProxy.writeHeader(wire, MESSAGE_EXECUTE_METHOD);
      SysListProxy.setString(wire, "%ListOfObjects");
      SysListProxy.setInteger(wire, length);
      for (int i = 0; i < length; i++)
      {
        SysListProxy.setString(wire, orefs[i]);
      }
    }
  }

  /**
   * Reads an array sent by the server and converts it into a Java array.
   * 
   * @param baseClass the expected array class, used when the server sends the type "other".
   * @return the Java array.
   * @throws Exception
   */
  private Object unmarshalArray(Class baseClass) throws Exception {
    // The wire layout is the type name, the length (-1 for null), and then the elements. The type
    // "other" takes the expected class name; for an int[] parameter that is "[I", and loadClass on
    // that descriptor gives the component name "int". Byte and char arrays are read as raw bytes
    // and come back null when empty. Object arrays are filled from orefRegistry, and unknown orefs
    // give null elements.
    String javaType = inMessage.wire.getString();
    if (javaType.equals("other"))
      javaType = baseClass.getName();
    int len = inMessage.wire.getInt();
    if (len == -1)
      return null;
    // Class.forName cannot load the bare names "byte" and "char", so these two skip the
    // descriptor-to-component conversion.
    if (javaType.equals("byte") == false && javaType.equals("char") == false)
      javaType = loadClass(javaType).getComponentType().getName();

    if (javaType.equals("java.lang.String"))
    {
      String[] x = new String[len];
      for (int i = 0; i < len; i++) {
        x[i] = inMessage.wire.getString();
      }
      return x;
    }
    else if (javaType.equals("int"))
    {
      int[] x = new int[len];
      for (int i = 0; i < len; i++) {
        x[i] = inMessage.wire.getInt();
      }
      return x;
    }
    else if (javaType.equals("java.lang.Integer"))
    {
      Integer[] x = new Integer[len];
      for (int i = 0; i < len; i++) {
        x[i] = inMessage.wire.getInt();
      }
      return x;
    }
    else if (javaType.equals("double"))
    {
      double[] x = new double[len];
      for (int i = 0; i < len; i++) {
        x[i] = inMessage.wire.getDouble();
      }
      return x;
    }
    else if (javaType.equals("java.lang.Double"))
    {
      Double[] x = new Double[len];
      for (int i = 0; i < len; i++) {
        x[i] = inMessage.wire.getDouble();
      }
      return x;
    }
    else if (javaType.equals("float"))
    {
      float[] x = new float[len];
      for (int i = 0; i < len; i++) {
        x[i] = inMessage.wire.getFloat();
      }
      return x;
    }
    else if (javaType.equals("java.lang.Float"))
    {
      Float[] x = new Float[len];
      for (int i = 0; i < len; i++) {
        x[i] = inMessage.wire.getFloat();
      }
      return x;
    }
    else if (javaType.equals("boolean"))
    {
      boolean[] x = new boolean[len];
      for (int i = 0; i < len; i++) {
        x[i] = inMessage.wire.getBoolean();
      }
      return x;
    }
    else if (javaType.equals("java.lang.Boolean"))
    {
      Boolean[] x = new Boolean[len];
      for (int i = 0; i < len; i++) {
        x[i] = inMessage.wire.getBoolean();
      }
      return x;
    }
    else if (javaType.equals("long"))
    {
      long[] x = new long[len];
      for (int i = 0; i < len; i++) {
        x[i] = inMessage.wire.getLong();
      }
      return x;
    }
    else if (javaType.equals("java.lang.Long"))
    {
      Long[] x = new Long[len];
      for (int i = 0; i < len; i++) {
        x[i] = inMessage.wire.getLong();
      }
      return x;
    }
    else if (javaType.equals("short"))
    {
      short[] x = new short[len];
      for (int i = 0; i < len; i++) {
        x[i] = inMessage.wire.getShort();
      }
      return x;
    }
    else if (javaType.equals("java.lang.Short"))
    {
      Short[] x = new Short[len];
      for (int i = 0; i < len; i++) {
        x[i] = inMessage.wire.getShort();
      }
      return x;
    }
    else if (javaType.equals("java.sql.Date"))
    {
      Date[] x = new Date[len];
      for (int i = 0; i < len; i++) {
        x[i] = inMessage.wire.getDate();
      }
      return x;
    }
    else if (javaType.equals("java.sql.Time"))
    {
      Time[] x = new Time[len];
      for (int i = 0; i < len; i++) {
        x[i] = inMessage.wire.getTime();
      }
      return x;
    }
    else if (javaType.equals("java.sql.Timestamp"))
    {
      Timestamp[] x = new Timestamp[len];
      for (int i = 0; i < len; i++) {
        x[i] = inMessage.wire.getTimestamp();
      }
      return x;
    }
    else if (javaType.equals("byte"))
    {
      if (len == 0)
        return null;
      return inMessage.wire.getRawBytes(len);
    }
    else if (javaType.equals("char"))
    {
      if (len == 0)
        return null;
      // The bytes are decoded with the platform default charset.
      return new String(inMessage.wire.getRawBytes(len)).toCharArray();
    }
    else
    {
      if (TypeMap.isJavaDataType(javaType)) {
        throw new GatewayException("Unsupported base array type: " + javaType);
      }
      Object x = Array.newInstance(loadClass(javaType), len);
      for (int i = 0; i < len; i++) {
        Array.set(x, i, orefRegistry.get(inMessage.wire.getString()));
      }
      return x;
    }
  }

  /**
   * Searches by identity (==), so an equal but distinct object is not found; the cost grows with
   * the number of registered objects.
   */
  private String orefRegistryLookup(Object javaObject) {
    for (String key : orefRegistry.keySet())
    {
      if (orefRegistry.get(key) == javaObject)
      {
        return key;
      }
    }
    return null;
  }

  /**
   * Returns an oref for each array element. Known objects reuse their oref. Unknown ones are
   * announced together in one MESSAGE_JAVA_OBJECT_CREATED request with their count and server
   * class name, and the orefs read back are stored and fill the empty positions in order. For
   * example, with elements [a, x, b, y] where a and b are known, one request covers 2 objects and
   * the returned orefs fill positions 1 and 3. A returned oref that is null or contains
   * "@%Library" is not stored and leaves its position null.
   */
  private String[] getOrefs(String javaType, Object ret, int length) throws Exception
  {
    int j = 0;
    String[] orefs = new String[length];
    List<Object> tempList = new ArrayList<Object>();
    int i;

    for (i = 0; i < length; i++)
    {
      Object javaObject = Array.get(ret, i);
      String oref = orefRegistryLookup(javaObject);
      if (oref != null)
      {
        orefs[i] = oref;
      }
      else
        tempList.add(javaObject);
    }

    if (tempList.isEmpty())
      return orefs;

    SysListProxy.writeHeader(outMessage.wire, MESSAGE_JAVA_OBJECT_CREATED);
    SysListProxy.setInteger(outMessage.wire, tempList.size());
    SysListProxy.setString(outMessage.wire, TypeMap.getCacheClassName(javaType));
    outMessage.send(0);

    // The server's reply must carry one oref per announced object, in announcement order.
    inMessage.readMessage();
    for (i = 0; i < tempList.size(); i++)
    {
      String oref = inMessage.wire.getString();
      // each new object takes the next position that no known object holds
      while (orefs[j] != null)
        j++;
      if ((oref != null) && !(oref.contains("@%Library")))
      {
        orefRegistry.put(oref, tempList.get(i));
        orefToClassMap.put(oref, javaType);
        orefs[j] = oref;
      }
      j++;
    }
    return orefs;
  }

  /**
   * Single-object form of getOrefs: it returns a known oref or requests a new one. After a new
   * oref is obtained, it writes an EXECUTE_METHOD header and the type name, and the caller then
   * writes the oref after them.
   */
  private String getOref(String javaType, Object javaObject) throws Exception
  {
    String oref = orefRegistryLookup(javaObject);
    if (oref != null)
      return oref;
    SysListProxy.writeHeader(outMessage.wire, MESSAGE_JAVA_OBJECT_CREATED);
    SysListProxy.setInteger(outMessage.wire, 1);
    SysListProxy.setString(outMessage.wire, TypeMap.getCacheClassName(javaType));
    outMessage.send(0);

    inMessage.readMessage();
    oref = inMessage.wire.getString();
    if ((oref != null) && !(oref.contains("@%Library")))
    {
      orefRegistry.put(oref, javaObject);
      orefToClassMap.put(oref, javaType);
    }
    SysListProxy.writeHeader(outMessage.wire, MESSAGE_EXECUTE_METHOD);
    SysListProxy.setString(outMessage.wire, javaType);
    return oref;
  }

  /**
   * Sends the full stack trace of e as a string under MESSAGE_EXCEPTION_RAISED. If that send
   * itself fails, only e's message is kept, in the thrown GatewayException.
   */
  void processException(Throwable e) throws Exception
  {
    try
    {
      ByteArrayOutputStream bs = new ByteArrayOutputStream();
      PrintStream ps = new PrintStream(bs);
      e.printStackTrace(ps);

      SysListProxy.writeHeader(outMessage.wire, MESSAGE_EXCEPTION_RAISED);
      SysListProxy.setString(outMessage.wire, bs.toString());
      outMessage.send(0);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      throw new GatewayException(e.getMessage());
    }
  }

  /**
   * Collects the distinct type names that the public methods of cls use as return or parameter
   * types. Array levels are stripped, and primitive, wrapper, String, SQL date/time, void and
   * excluded types are dropped. exclusions must already be set, as generateClasses does, because
   * isExcluded reads it.
   */
  List<String> getDependencies(Class cls) {
    List<String> types = new ArrayList<String>();
    Method[] methods = cls.getMethods();
    for (int i = 0; i < methods.length; i++) {
      Method m = methods[i];
      if (Modifier.isPublic(m.getModifiers())) {
	      addType(m.getReturnType(), types);
        Class[] args = m.getParameterTypes();
        for (int j = 0; j < args.length; j++) {
          addType(args[j], types);
        }
      }
    }
    return types;
  }

  private void addType(Class clazz, List<String> types)
  {
    // For example, String[][] reduces to String, which is then dropped as a simple type.
    while (clazz.isArray())
    {
      clazz = clazz.getComponentType();
    }
    if (isPrimitiveOrWrapper(clazz) || clazz == Void.TYPE) {
      return;
    }


    String typeName = clazz.getName();
    if (isExcluded(typeName)) {
      return;
    }
    if (!types.contains(typeName)) {
      types.add(typeName);
    }
  }

  /**
   * A prefix match, so an entry such as "java." excludes every class in the java.* packages.
   */
  private boolean isExcluded(String name) {
    for (int i = 0; i < exclusions.size(); i++) {
      if (name.startsWith(exclusions.get(i))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the modification time of the .class file, or of the jar that holds it, as a Timestamp
   * string. Any failure gives the epoch timestamp instead of an error.
   */
  private String getClassLastCompiled(String className, String unqualifiedClassName)
  {
    try
    {
      Class cls = loadClass(className);

      String path = cls.getResource(unqualifiedClassName + ".class").getPath();

      // For classes inside a jar, use the jar file's path
      String[] jf = path.split("!");
      // A resource inside a jar has a path like "file:/dir/lib.jar!/pkg/C.class"; the part before
      // "!" minus its "file:" prefix is the jar path.
      if (jf.length > 1)
        path = jf[0].substring(5, jf[0].length());
      return (new Timestamp(new File(path).lastModified())).toString();
    }
    catch (Exception e)
    {}
    return (new Timestamp(0L)).toString();
  }

  /**
   * Asks the server for its stored timestamp of the class and compares it with the local one. It
   * returns null when they match and the local timestamp when they differ. The reply must be a
   * GET_TIMESTAMP message; otherwise a GatewayException is thrown.
   */
  String upToDate(String className, String unqualifiedClassName) throws Exception
  {
    String clientTimestamp = getClassLastCompiled(className, unqualifiedClassName);
    SysListProxy.writeHeader(outMessage.wire, MESSAGE_GET_TIMESTAMP);

    SysListProxy.setString(outMessage.wire, TypeMap.getCacheClassName(className));

    outMessage.send(0);
    if (inMessage.readMessage() != GET_TIMESTAMP)
      throw new GatewayException("Invalid timestamp for class: " + className);
    String serverTimestamp = inMessage.wire.getString();

    if (clientTimestamp.equals(serverTimestamp))
      return null;
    return clientTimestamp;
  }

  /**
   * Reads typed arguments. Each is preceded by a server type name, which TypeMap maps to a Java
   * class or which is otherwise loaded as a class name. The resolved classes are written into
   * parameters, and findMethod and findConstructor then use them as the guessed types.
   */
  private Object[] unmarshalOverloadParameters(int cardinality, Class[] parameters) throws Exception
  {
    Object[] arguments = new Object[cardinality];

    for (int i = 0; i < cardinality; i++) {

      String cosType = inMessage.wire.getString();
      Class javaType = TypeMap.getJavaClass(cosType);
      if (javaType == null) {
        javaType = loadClass(cosType);
      }
      parameters[i] = javaType;
      arguments[i] = unmarshalParameter(javaType);
    }
    return arguments;
  }

  /**
   * Untyped form: the caller supplies the parameter classes, and only the values are read.
   */
  private Object[] unmarshalParameters(int cardinality, Class[] parameters) throws Exception
  {
    Object[] arguments = new Object[cardinality];
    for (int i = 0; i < cardinality; i++) {
      arguments[i] = unmarshalParameter(parameters[i]);
    }
    return arguments;
  }

  /**
   * Reads one value whose wire form depends on the Java type. Numbers and booleans go through
   * GetParameter. A byte parameter is read as a byte array. A char takes the first character of a
   * string, and an empty string throws. Any other type is read as an oref and yields the
   * registered object when known, otherwise the oref string itself.
   */
  private Object unmarshalParameter(Class javaType) throws Exception {
    if (javaType.isArray())
      return unmarshalArray(javaType);
    else if (javaType == String.class)
      return inMessage.wire.getString();
    else if (javaType == Integer.TYPE)
      return inMessage.wire.GetParameter("Int");
    else if (javaType == Integer.class)
      return inMessage.wire.GetParameter("Int");
    else if (javaType == Long.TYPE)
      return inMessage.wire.GetParameter("Long");
    else if (javaType == Long.class)
      return inMessage.wire.GetParameter("Long");
    else if (javaType == Short.TYPE)
      return inMessage.wire.GetParameter("Short");
    else if (javaType == Short.class)
      return inMessage.wire.GetParameter("Short");
    else if (javaType == Double.TYPE)
      return inMessage.wire.GetParameter("Double");
    else if (javaType == Double.class)
      return inMessage.wire.GetParameter("Double");
    else if (javaType == Float.TYPE)
      return inMessage.wire.GetParameter("Float");
    else if (javaType == Float.class)
      return inMessage.wire.GetParameter("Float");
    else if (javaType == Boolean.TYPE)
      return inMessage.wire.GetParameter("Boolean");
    else if (javaType == Boolean.class)
      return inMessage.wire.GetParameter("Boolean");
    else if (javaType == Byte.TYPE)
      return inMessage.wire.getByteArray();
    else if (javaType == Character.TYPE)
      return inMessage.wire.getString().toCharArray()[0];
    else if (javaType == StringBuffer.class)
      return new StringBuffer(inMessage.wire.getString());
    else if (javaType == Date.class)
      return inMessage.wire.getDate();
    else if (javaType == Time.class)
      return inMessage.wire.getTime();
    else if (javaType == Timestamp.class)
      return inMessage.wire.getTimestamp();
    else
    {
      String oref = inMessage.wire.getString();
      Object temp = orefRegistry.get(oref);
      if (temp == null)
        return oref;
      else
        return temp;
    }
  }

  /**
   * Writes a return value. For TypeMap data types it writes the server type name followed by the
   * value; for arrays it uses marshalArray's layout. For other objects it writes the server type
   * name and the object's oref, requesting a new oref if needed, or a null string for null. A
   * declared Object return uses the runtime class unless that class is a dynamic proxy.
   */
  void marshalReturnValue(Class returnType, Object ret) throws Exception {
    String typeName = returnType.getName();
    
    if ((ret != null) && typeName.equals("java.lang.Object") && !(Proxy.isProxyClass(ret.getClass())))
      typeName = ret.getClass().getName();

    if (TypeMap.isJavaDataType(typeName))
    {
      String cosType = cacheTypes.get(typeName);
      SysListProxy.setString(outMessage.wire, cosType);
    }


    if (typeName.equals("int")) {
      SysListProxy.setIntegerWrapper(outMessage.wire, (Integer)ret);
    }
    else if (typeName.equals("double")) {
      SysListProxy.setDoubleWrapper(outMessage.wire, (Double)ret);
    }
    else if (typeName.equals("float")) {
      SysListProxy.setFloatWrapper(outMessage.wire, (Float)ret);
    }
    else if (typeName.equals("boolean")) {
      SysListProxy.setBooleanWrapper(outMessage.wire, (Boolean)ret);
    }
    else if (typeName.equals("short")) {
      SysListProxy.setShortWrapper(outMessage.wire, (Short)ret);
    }
    else if (typeName.equals("long")) {
      SysListProxy.setLongWrapper(outMessage.wire, (Long)ret);
    }
    else if (typeName.equals("java.lang.String")) {
      SysListProxy.setString(outMessage.wire, (String)ret);
    }
    else if (typeName.equals("java.lang.Integer")) {
      SysListProxy.setIntegerWrapper(outMessage.wire, (Integer)ret);
    }
    else if (typeName.equals("java.lang.Boolean")) {
      SysListProxy.setBooleanWrapper(outMessage.wire, (Boolean)ret);
    }
    else if (typeName.equals("java.lang.Double")) {
      SysListProxy.setDoubleWrapper(outMessage.wire, (Double)ret);
    }
    else if (typeName.equals("java.lang.Float")) {
      SysListProxy.setFloatWrapper(outMessage.wire, (Float)ret);
    }
    else if (typeName.equals("java.lang.Long")) {
      SysListProxy.setLongWrapper(outMessage.wire, (Long)ret);
    }
    else if (typeName.equals("java.lang.Short")) {
      SysListProxy.setShortWrapper(outMessage.wire, (Short)ret);
    }
    else if (typeName.equals("java.sql.Date")) {
      SysListProxy.setSQLDate(outMessage.wire, (Date)ret);
    }
    else if (typeName.equals("java.sql.Time")) {
      SysListProxy.setSQLTime(outMessage.wire, (Time)ret);
    }
    else if (typeName.equals("java.sql.Timestamp")) {
      SysListProxy.setSQLTimestamp(outMessage.wire, (Timestamp)ret);
    }
    else if (typeName.equals("byte")) {
      byte[] x = new byte[1];
      x[0] = ((Byte)ret).byteValue();
      SysListProxy.setByte(outMessage.wire, x);
    }
    else if (typeName.equals("char")) {
      SysListProxy.setString(outMessage.wire, ((Character)ret).toString());
    }

    else if (returnType.isArray()) {
      marshalArray(outMessage.wire, ret, typeName);
    }
    else
    {
      // A javax.jms.Message is named by the concrete message type that JMSGateway reports for its
      // class.
      if (ret != null && typeName.equals("javax.jms.Message")) {
        typeName = JMSGateway.getSpecificMessageType(ret.getClass());
      }
      String cosType = cacheTypes.get(typeName);
      // Types without a server mapping go by their Java name.
      if (cosType == null || cosType.equals(""))
        cosType = typeName;

      SysListProxy.setString(outMessage.wire, cosType);
      if (ret == null)
      {
        SysListProxy.setString(outMessage.wire, null);
      }
      else
      {
        SysListProxy.setString(outMessage.wire, getOref(cosType, ret));
      }
    }
  }

  /**
   * The same prefix test as isExcluded, callable from other classes in the package.
   */
  boolean exclude(String name)
  {
    for (int i = 0; i < exclusions.size(); i++) {
      if (name.startsWith(exclusions.get(i))) {
        return true;
      }
    }
    return false;
  }

  /**
   * The JDBC gateway is created on first use and kept for the connection. Errors are reported to
   * the server rather than thrown.
   */
  private void getJDBCGatewayMessage() throws Exception
  {
    if (jdbcGateway == null)
      jdbcGateway = new JDBCGateway();

    try
    {
      JDBCGatewayHelper.processMessage(jdbcGateway, inMessage.wire, outMessage, logFile);
    }
    catch (Throwable e)
    {
      this.processException(e);
    }
  }

  /**
   * Appends two slots, stdout then stderr. Each holds the captured text when its redirect stream
   * reports it was written to, and undefined otherwise. When redirection is enabled, setRedirect
   * must have run first, since the redirect streams are null until then.
   */
  void redirectOutput() throws Exception {
    if(!disableOutputRedirect && outputRedirect.wasWrittenTo())
      SysListProxy.setString(outMessage.wire, outputRedirect.getWire());
    else
      SysListProxy.setUndefined(outMessage.wire);

    if(!disableOutputRedirect && errorRedirect.wasWrittenTo())
      SysListProxy.setString(outMessage.wire, errorRedirect.getWire());
    else
      SysListProxy.setUndefined(outMessage.wire);
  }

  /**
   * Replaces System.out and System.err with capturing streams and keeps the old ones for cleanUp.
   * Because System.setOut is process-wide, output from every thread goes to the streams of
   * whichever connection set them last.
   */
  void setRedirect() throws Exception {
    if(!disableOutputRedirect) {
      outputRedirect = new JGPrintStream();
      originalOutputStream = System.out;
      System.setOut(outputRedirect);
      errorRedirect = new JGPrintStream();
      originalErrorStream = System.err;
      System.setErr(errorRedirect);
    }
  }

  // Primitive & acceptable types
  public static boolean isPrimitiveOrWrapper(Class type)
  {
    return (type.equals(Integer.class)   || type.equals(Integer.TYPE)   ||
            type.equals(Long.class)      || type.equals(Long.TYPE)      ||
            type.equals(Short.class)     || type.equals(Short.TYPE)     ||
            type.equals(Float.class)     || type.equals(Float.TYPE)     ||
            type.equals(Double.class)    || type.equals(Double.TYPE)    ||
            type.equals(Character.class) || type.equals(Character.TYPE) ||
            type.equals(Byte.class)      || type.equals(Byte.TYPE)      ||
            type.equals(Boolean.class)   || type.equals(Boolean.TYPE)   ||
            type.equals(String.class)    || type.equals(java.sql.Date.class) ||
            type.equals(java.sql.Time.class) || type.equals(java.sql.Timestamp.class));
  }

  /**
   * Returns the fields that fetchObject sends. getFields already yields public fields, inherited
   * ones included, and static final constants are dropped unless they are synthetic.
   */
  private static List<Field> getAllFields(Class clazz)
  {
    List<Field> fields = new ArrayList<Field>();
    Field[] allFields = clazz.getFields();
	  int i, modifier;
    Field field;
    for (i = 0; i < allFields.length; i++)
    {
      field = allFields[i];

      modifier = field.getModifiers();
  		// Skip non-public fields and non-synthetic static final constants
      if (!Modifier.isPublic(modifier) || (Modifier.isFinal(modifier) && Modifier.isStatic(modifier)) && !field.isSynthetic())
        continue;

      fields.add(field);
    }
    return fields;
  }

  /**
   * Handles FETCH_OBJECT. After releasing closed orefs, it sends each field from getAllFields as
   * its name plus a tagged value. The reply is built in a fresh list because marshalField may need
   * a new oref, and getOrefShort sends that request through outMessage.wire; only afterwards does
   * the finished list replace outMessage.wire. An unknown oref fails with a NullPointerException,
   * which is reported through processException.
   */
  private void fetchObject() throws Exception{
    try {
    	int closedProxyCount= inMessage.wire.getInt();
        if(closedProxyCount >0)
      	  updateOrefRegistry(closedProxyCount);
      String oref = inMessage.wire.getString();
      if (logFile!=null)
      logFile.logApi(" >> FETCH_OBJECT: " +oref);
      Object javaObject = orefRegistry.get(oref);
      List<Field> fields = getAllFields(javaObject.getClass());

      Object tempWire = SysListProxy.createSysList();
      SysListProxy.writeHeader(tempWire, MESSAGE_FETCH_OBJECT);
      SysListProxy.setInteger(tempWire, fields.size());
      for (int i = 0; i < fields.size(); i++)
      {
        Field field = fields.get(i);
        SysListProxy.setString(tempWire, field.getName());
        marshalField(tempWire, field.get(javaObject));
      }
      outMessage.wire = (SysList)tempWire;
      outMessage.send(0);
      if (logFile!=null)
      logFile.logApi(" << FETCH_OBJECT");
    } catch (Throwable e) {
      this.processException(e);
    }
  }

  /**
   * Handles SEND_OBJECT. It reads a count of name/value pairs and sets each named public field on
   * the registered object, reading each value according to the field's type. An unknown field name
   * makes getField throw NoSuchFieldException.
   */
  private void sendObject() throws Exception {
    try {
    	int closedProxyCount= inMessage.wire.getInt();
        if(closedProxyCount >0)
      	  updateOrefRegistry(closedProxyCount);
      String oref = inMessage.wire.getString();
      if (logFile!=null)
      logFile.logApi(" >> SEND_OBJECT: " + oref);

      Object javaObject = orefRegistry.get(oref);
      int count = inMessage.wire.getInt();
      for (int i = 0; i < count; i++)
      {
        String name = inMessage.wire.getString();
        Field field = javaObject.getClass().getField(name);
        field.set(javaObject, unmarshalParameter(field.getType()));
      }

      SysListProxy.writeHeader(outMessage.wire, MESSAGE_SEND_OBJECT);
      outMessage.send(0);
      if (logFile!=null)
      logFile.logApi(" << SEND_OBJECT");
    } catch (Throwable e) {
      this.processException(e);
    }
  }

  /**
   * Writes a field value with a leading tag: 0 before a simple value or a null, 2 before an array
   * in marshalArray's layout, and 1 before an oref for any other object.
   */
  private void marshalField(Object wire, Object value) throws Exception {
    if (value == null)
    {
      SysListProxy.setInteger(wire, 0);
      SysListProxy.setNull(wire);
      return;
    }
    
    Class type = value.getClass();
    if (type.isArray()) {
      SysListProxy.setInteger(wire, 2);
      marshalArray(wire, value, type.getName());
    }
    else
    {
      if (type == Integer.TYPE) {
        SysListProxy.setInteger(wire, 0);
        SysListProxy.setIntegerWrapper(wire, (Integer)value);
      }
      else if (type == Double.TYPE) {
        SysListProxy.setInteger(wire, 0);
        SysListProxy.setDoubleWrapper(wire, (Double)value);
      }
      else if (type == Float.TYPE) {
        SysListProxy.setInteger(wire, 0);
        SysListProxy.setFloatWrapper(wire, (Float)value);
      }
      else if (type == Boolean.TYPE) {
        SysListProxy.setInteger(wire, 0);
        SysListProxy.setBooleanWrapper(wire, (Boolean)value);
      }
      else if (type == Short.TYPE) {
        SysListProxy.setInteger(wire, 0);
        SysListProxy.setShortWrapper(wire, (Short)value);
      }
      else if (type == Long.TYPE) {
        SysListProxy.setInteger(wire, 0);
        SysListProxy.setLongWrapper(wire, (Long)value);
      }
      else if (type == String.class) {
        SysListProxy.setInteger(wire, 0);
        SysListProxy.setString(wire, (String) value);
      }
      else if (type == Integer.class) {
        SysListProxy.setInteger(wire, 0);
        SysListProxy.setIntegerWrapper(wire, (Integer) value);
      }
      else if (type == Boolean.class) {
        SysListProxy.setInteger(wire, 0);
        SysListProxy.setBooleanWrapper(wire, (Boolean) value);
      }
      else if (type == Double.class) {
        SysListProxy.setInteger(wire, 0);
        SysListProxy.setDoubleWrapper(wire, (Double) value);
      }
      else if (type == Float.class) {
        SysListProxy.setInteger(wire, 0);
        SysListProxy.setFloatWrapper(wire, (Float) value);
      }
      else if (type == Long.class) {
        SysListProxy.setInteger(wire, 0);
        SysListProxy.setLongWrapper(wire, (Long) value);
      }
      else if (type == Short.class) {
        SysListProxy.setInteger(wire, 0);
        SysListProxy.setShortWrapper(wire, (Short) value);
      }
      else if (type == Date.class) {
        SysListProxy.setInteger(wire, 0);
        SysListProxy.setSQLDate(wire, (Date) value);
      }
      else if (type == Time.class) {
        SysListProxy.setInteger(wire, 0);
        SysListProxy.setSQLTime(wire, (Time) value);
      }
      else if (type == Timestamp.class) {
        SysListProxy.setInteger(wire, 0);
        SysListProxy.setSQLTimestamp(wire, (Timestamp) value);
      }
      else if (type == Byte.class) {
        SysListProxy.setInteger(wire, 0);
      
        byte[] x = new byte[1];
        x[0] =((Byte)value).byteValue();
        SysListProxy.setByte(wire, x);
      }
      else if (type == Character.class) {
        SysListProxy.setInteger(wire, 0);
        SysListProxy.setString(wire, ((Character)value).toString());
      }
      else
      {
        // Objects that are not simple values are sent by oref, and one is requested from the
        // server when the object is new.
        String oref =  getOrefShort(value.getClass().getName(), value);
        SysListProxy.setInteger(wire, 1);
        SysListProxy.setString(wire, oref);
      }
    }
  }

  /**
   * Like getOref, but writes nothing after the exchange, because fetchObject builds its reply in a
   * separate list.
   */
  private String getOrefShort(String javaType, Object javaObject) throws Exception {
    String oref = orefRegistryLookup(javaObject);
    if (oref != null)
      return oref;
    SysListProxy.writeHeader(outMessage.wire, MESSAGE_JAVA_OBJECT_CREATED);
    SysListProxy.setInteger(outMessage.wire, 1);
    SysListProxy.setString(outMessage.wire, TypeMap.getCacheClassName(javaType));
    outMessage.send(0);

    inMessage.readMessage();
    oref = inMessage.wire.getString();
    if ((oref != null) && !(oref.contains("@%Library")))
    {
      orefRegistry.put(oref, javaObject);
      orefToClassMap.put(oref, javaType);
    }
    return oref;
  }

  /**
   * Sends generated class text to the server in pieces of at most 16000 characters, preceded by
   * the piece count. Text under 16000 characters is sent as one piece. For example, 40000
   * characters give (40000-1)/16000 = 2, so the count is 3 and the pieces are 16000, 16000 and
   * 8000. Exactly 32000 characters give a count of 2 and two full pieces.
   */
  void loadCOSClass(String javaName, String cosName, String text) throws Exception
  {
    try
    {
      if (logFile!=null)
        logFile.logApi(" >> LOAD COS CLASS");
      SysListProxy.writeHeader(outMessage.wire, MESSAGE_LOAD_COS_CLASS);
      SysListProxy.setString(outMessage.wire, javaName);
      SysListProxy.setString(outMessage.wire, cosName);
      if (text.length() < 16000)
      {
        SysListProxy.setInteger(outMessage.wire, 1);
        SysListProxy.setString(outMessage.wire, text);
      }
      else
      {
        int chunks = (text.length() - 1)/16000;
        SysListProxy.setInteger(outMessage.wire, chunks+1);
        while (text.length() > 16000)
        {
          SysListProxy.setString(outMessage.wire, text.substring(0,16000));
          text = text.substring(16000);
        }
        if (text.length() > 0)
          SysListProxy.setString(outMessage.wire, text);
      }
      outMessage.send(0);
      if (logFile!=null)
        logFile.logApi(" << LOAD COS CLASS");
    }
    catch (Throwable e)
    {
      this.processException(e);
    }
  }

  /**
   * Lists the class names in a jar from its .class entries, so "com/x/Y$Z.class" becomes
   * "com.x.Y$Z". The stream is closed even when reading fails.
   */
  private static String[] getClassNamesFromJar(String jarFileName) throws Exception {

    JarInputStream jarFile = new JarInputStream(new FileInputStream(jarFileName));
    List<String> classNames = new ArrayList<String>();

    try {
      while(true) {
        JarEntry jarEntry = jarFile.getNextJarEntry();
        if (jarEntry == null) {
          break;
        }
        if (jarEntry.isDirectory()) {
          continue;
        }
        String name = jarEntry.getName();
        if (name.endsWith(".class") == false) {
          continue;
        }
        name = name.substring(0, name.length()-6).replaceAll("/","\\.");
        classNames.add(name);
      }
    } finally {
      jarFile.close();
    }

    String[] c = new String[classNames.size()];
    classNames.toArray(c);
    return c;
  }

  /**
   * Reads the request and replies through the one XSLTGateway shared by all connections, creating
   * it and its error listener on first use.
   */
  private void xsltRequest() throws Exception {
    if (xsltGateway == null) {
      xsltGateway = new XSLTGateway();
      xsltGateway.setErrorListener();
    }
    xsltGateway.processRequest(inMessage, outMessage, logFile);
  }

  /**
   * Runs a named service. The service class is loaded and instantiated once per connection through
   * its no-argument constructor, and its declared execute(byte[]) method is invoked with the bytes
   * sent. The byte array it returns is sent back as the reply. Exceptions thrown inside execute
   * are unwrapped before they are reported.
   */
  private void serviceCall() throws Throwable {
    try {
      String serviceName = inMessage.wire.getString();
      byte[] arguments = inMessage.wire.getByteArray();
      if (logFile != null)
        logFile.logApi(" >> SERVICE_CALL: " + serviceName);

      Object serviceObject;
      Method service = serviceMethods.get(serviceName);
      if (service == null) {
        Class serviceClass = loadClass(serviceName);
        serviceObject = serviceClass.newInstance();
        services.put(serviceName, serviceObject);
        service = serviceClass.getDeclaredMethod("execute", new Class[] { byte[].class });
        serviceMethods.put(serviceName, service);
      }
      else {
        serviceObject = services.get(serviceName);
      }
      byte[] result = (byte[])service.invoke(serviceObject, new Object[] {arguments});
      SysListProxy.writeHeader(outMessage.wire, MESSAGE_SERVICE_CALL);
      SysListProxy.setByte(outMessage.wire, result);
      outMessage.send(0);
      if (logFile != null)
        logFile.logApi(" << SERVICE_CALL");
    }
    catch (InvocationTargetException ite) {
      this.processException(ite.getTargetException());
    }
    catch (Exception e) {
      this.processException(e);
    }
  }
}
