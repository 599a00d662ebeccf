package com.selberix;

import com.selberix.jdbc.HostStandIn;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.tools.ToolProvider;

/**
 * A gateway started as its README command does, in its own JVM on a free loopback port, with
 * the runtime class path only: what a test needs besides must come over CONNECT or YP.
 */
public class GatewayRun implements AutoCloseable
{
  public final int port;
  public final Process process;
  public final File log;

  public GatewayRun(String... moreArgs) throws Exception
  {
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    log = File.createTempFile("gateway", ".log");
    List<String> command = new ArrayList<String>(Arrays.asList("java", "--add-opens", "java.base/jdk.internal.loader=ALL-UNNAMED",
        "-cp", runtimeClassPath(), "com.selberix.gateway.JavaGateway", Integer.toString(port), log.getPath()));
    command.addAll(Arrays.asList(moreArgs.length > 0 ? moreArgs : new String[] {"0"}));
    process = new ProcessBuilder(command).redirectErrorStream(true)
        .redirectOutput(File.createTempFile("gateway", ".out")).start();
    for (int i = 0; ; i++) {
      try (Socket probe = new Socket("127.0.0.1", port)) {
        return;
      } catch (Exception e) {
        if (i == 100)
          throw e;
        Thread.sleep(100);
      }
    }
  }

  /** The gateway's classes and its runtime dependencies. */
  public static String runtimeClassPath() throws Exception
  {
    return new File("target/classes").getAbsolutePath() + File.pathSeparator
        + new String(Files.readAllBytes(Paths.get("target/runtime.classpath"))).trim();
  }

  /** A host connected with CONNECT (Unicode, UTF-8, output redirected) and the given class path. */
  public HostStandIn connect(File folder, String... classPath) throws Exception
  {
    HostStandIn host = new HostStandIn("127.0.0.1", port, folder);
    host.send("Y0 0 1 \"UTF-8\" \"7\" \"\" " + classPath.length + " " + quoted(classPath) + " 0 0 3");
    return host;
  }

  public static String quoted(String... values)
  {
    return Arrays.stream(values).map(v -> "\"" + v + "\"").collect(Collectors.joining(" "));
  }

  /** The test class path's entries that the gateway does not have (drivers, brokers). */
  public static String[] testOnlyJars(String contains)
  {
    return Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
        .filter(p -> p.endsWith(".jar") && p.contains(contains)).toArray(String[]::new);
  }

  /** Compiles the fixture sources under src/test/resources/fixtures/NAME into a new folder. */
  public static File compile(String name) throws Exception
  {
    File out = Files.createTempDirectory("fixtures").toFile();
    List<String> args = new ArrayList<String>(Arrays.asList("-d", out.getPath()));
    try (java.util.stream.Stream<Path> files = Files.walk(Paths.get("src/test/resources/fixtures", name))) {
      files.filter(p -> p.toString().endsWith(".java")).forEach(p -> args.add(p.toString()));
    }
    if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0)
      throw new IllegalStateException("fixtures did not compile");
    return out;
  }

  public void close()
  {
    process.destroy();
  }
}
