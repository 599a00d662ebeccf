package com.selberix.jdbcgateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selberix.GatewayRun;
import com.selberix.jdbc.HostStandIn;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** SQL through the gateway (YM) on H2, its jar added at CONNECT and its driver loaded with YW. */
class JdbcTest
{
  static GatewayRun gateway;
  static int database = 0;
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

  @BeforeEach
  void connect() throws Exception
  {
    host = gateway.connect(null, GatewayRun.testOnlyJars("h2database"));
    assertEquals(List.of("YW"), host.send("YW \"org.h2.Driver\""));
    assertEquals("YM 0", ym("11 \"jdbc:h2:mem:db" + (++database) + ";DB_CLOSE_DELAY=-1\" \"sa\" \"\""));
  }

  private String ym(String items) throws Exception
  {
    return String.join("\n", host.send("YM " + items));
  }

  /** Prepares and runs one statement on connection 0; returns its handle. */
  private int run(String sql) throws Exception
  {
    int statement = Integer.parseInt(ym("33 0 \"" + sql + "\"").substring(3));
    ym("10 " + statement);
    return statement;
  }

  @Test
  void connects() throws Exception
  {
    assertEquals("YM 1", ym("12 \"jdbc:h2:mem:props\" \"user=sa;password=\""));
    assertEquals("YM 1", ym("99 1"));
    assertEquals("YM \"H2\"", ym("54 0"));
    assertEquals("YM \"\\\"\"", ym("96 0"));
    assertEquals("YM -1", ym("11 \"jdbc:nothing:here\" \"sa\" \"\""));
    assertEquals("YM 1", ym("6"));
    assertEquals("YM \"No suitable driver found for jdbc:nothing:here\"", ym("1"));
  }

  @Test
  void statementsBindAndRun() throws Exception
  {
    run("create table t(id int, name varchar(20), data varbinary(10), born date)");
    assertEquals("YM 1", ym("33 0 \"insert into t values(?,?,?,?)\""));
    assertEquals("YM 0", ym("37 1 4 [1 4 \"one\" 12 \"6869\" -2 \"2026-12-17 08:00\" 91]"));
    assertEquals("YM 1", ym("10 1"));
    assertEquals("YM 0", ym("4 1 1 \"2\" 4"));
    assertEquals("YM 0", ym("3 1 2 \"two\""));
    assertEquals("YM 0", ym("4 1 3 u -3"));
    assertEquals("YM 0", ym("93 1 4 \"2020-01-02\" 91"));
    assertEquals("YM 0", ym("41 1"));
    assertEquals("YM 1", ym("38 1"));
    // a value the parameter's type cannot take
    assertEquals("YM -1", ym("4 1 1 \"x\" 4"));
    assertEquals("YM 2", ym("33 0 \"select name from t order by id\""));
    assertEquals("YM 1", ym("41 2"));
    assertEquals("YM 0", ym("39 2"));
    assertEquals("YM 1", ym("7 2"));
    assertEquals("YM \"one\"", ym("2 2 1"));
    assertEquals("YM 0", ym("40 2"));
    assertEquals("YM -1", ym("39 2"));
  }

  @Test
  void rowsAndColumns() throws Exception
  {
    run("create table r(id int primary key, name varchar(300))");
    int insert = Integer.parseInt(ym("33 0 \"insert into r values(?,?)\"").substring(3));
    for (int i = 1; i <= 120; i++) {
      ym("37 " + insert + " 2 [" + i + " 4 \"" + "n".repeat(250) + "\" 12]");
      ym("10 " + insert);
    }
    assertEquals("YM 2", ym("33 0 \"select id, name from r order by id\""));
    assertEquals("YM 0", ym("13 2"));
    assertEquals("YM 2", ym("19 2"));
    assertEquals("YM \"ID\"", ym("23 2 1"));
    assertEquals("YM 4", ym("20 2 1"));
    assertEquals("YM \"INTEGER\"", ym("24 2 1"));
    assertEquals("YM 300", ym("21 2 2"));
    assertEquals("YM 0", ym("45 2 1"));
    assertEquals("YM 1", ym("7 2"));
    assertEquals("YM \"1\"", ym("2 2 1"));
    assertEquals("YM 2 \"2\" \"" + "n".repeat(250) + "\" 2 \"3\" \"" + "n".repeat(250) + "\" -1", ym("35 2 2"));
    // GET_ROWS stops near its size limit; the next call goes on from there
    int seen = 3;
    for (int call = 0; call < 3; call++) {
      String rows = ym("36 2");
      assertTrue(rows.length() < 26000);
      for (String row : rows.split(" 2 \"")) {
        if (row.startsWith(Integer.toString(seen + 1) + "\""))
          seen++;
      }
    }
    assertEquals(120, seen);
    assertEquals("YM -1", ym("36 2"));
  }

  @Test
  void callsReadOutParameters() throws Exception
  {
    String[][] calls = {{"{? = call UPPER(?)}", "12", "42", "\"ABC\""}, {"{? = call DATE '2026-12-17'}", "91", "52", "\"2026-12-17\""},
      {"{? = call TIME '10:11:12'}", "92", "50", "\"10:11:12\""}, {"{? = call TIMESTAMP '2026-12-17 10:11:12.5'}", "93", "51", "\"2026-12-17 10:11:12.5\""},
      {"{? = call X'6869'}", "-3", "98", "\"hi\""}, {"{? = call CAST(NULL AS DATE)}", "91", "52", "u"},
      {"{? = call CAST(NULL AS TIME)}", "92", "50", "u"}, {"{? = call CAST(NULL AS TIMESTAMP)}", "93", "51", "u"}};
    for (int i = 0; i < calls.length; i++) {
      assertEquals("YM " + i, ym("34 0 \"" + calls[i][0] + "\""));
      assertEquals("YM 0", ym("5 " + i + " 1 " + calls[i][1]));
      if (i == 0)
        ym("3 0 2 \"abc\"");
      assertEquals("YM 1", ym("41 " + i));
      assertEquals("YM " + calls[i][3], ym(calls[i][2] + " " + i + " 1"));
    }
    assertEquals("YM -1", ym("34 0 \"{call NO_SUCH()}\""));
  }

  @Test
  void catalogAndParameterMetadata() throws Exception
  {
    run("create table parent(id int primary key)");
    run("create table child(id int primary key, p int references parent(id))");
    run("create index child_p on child(p)");
    String[] requests = {"14 0 u u \"CHILD\" -1", "14 0 u u \"CHILD\" 1 \"VIEW\"", "15 0 u u \"CHILD\" \"P\"", "16 0 u u \"CHILD\"",
      "84 0 u u \"CHILD\" 0 0", "86 0 u u \"PARENT\"", "87 0 u u \"CHILD\"", "85 0 u u \"PARENT\" u u \"CHILD\"",
      "18 0 u u \"%\"", "17 0 u u \"%\" \"%\""};
    // rows found, then the column and the value of the first row
    String[][] expected = {{"1", "3", "\"CHILD\""}, {"0"}, {"1", "4", "\"P\""}, {"1", "4", "\"ID\""}, {"1", "3", "\"CHILD\""},
      {"1", "7", "\"CHILD\""}, {"1", "3", "\"PARENT\""}, {"1", "7", "\"CHILD\""}, null, null};
    for (int i = 0; i < requests.length; i++) {
      assertEquals("YM " + i, ym(requests[i]));
      if (expected[i] == null)
        continue;
      assertEquals("YM " + expected[i][0], ym("8 " + i));
      if (expected[i].length > 1)
        assertEquals("YM " + expected[i][2], ym("9 " + i + " " + expected[i][1]));
    }
    int statement = Integer.parseInt(ym("33 0 \"select * from child where p = ? and id > ?\"").substring(3));
    assertEquals("YM 2", ym("75 " + statement));
    assertEquals("YM 4", ym("79 " + statement + " 1"));
    assertEquals("YM \"INTEGER\"", ym("77 " + statement + " 1"));
    assertEquals("YM \"java.lang.Integer\"", ym("76 " + statement + " 1"));
    assertEquals("YM 1", ym("78 " + statement + " 1"));
  }

  @Test
  void largeObjects() throws Exception
  {
    run("create table l(b blob, c clob)");
    run("insert into l values(X'0102030405', 'abcdefghij')");
    int query = Integer.parseInt(ym("33 0 \"select b, c from l\"").substring(3));
    ym("13 " + query);
    ym("7 " + query);
    assertEquals("YM 0", ym("65 " + query + " 1"));
    assertEquals("YM 1", ym("67 " + query + " 2"));
    assertEquals("YM \"\u0002\u0003\"", ym("66 " + query + " 0 2 2"));
    // a read past the end is clamped: positions 8 to 10 of ten characters
    assertEquals("YM \"hij\"", ym("68 " + query + " 1 8 5"));
    assertEquals("YM u", ym("68 " + query + " 1 11 5"));
    assertEquals("YM 0", ym("64 " + query + " 0"));
    assertEquals("YM u", ym("66 " + query + " 0 1 2"));
    // the C forms read a catalog result set
    int tables = Integer.parseInt(ym("14 0 u u \"L\" -1").substring(3));
    assertEquals("YM 1", ym("8 " + tables));
    assertEquals("YM 0", ym("62 " + tables + " 3"));
    assertEquals("YM \"L\"", ym("63 " + tables + " 0 1 1"));
    assertEquals("YM 1", ym("60 " + tables + " 3"));
    assertEquals("YM \"L\"", ym("61 " + tables + " 1 1 1"));
    // out parameter LOBs
    int call = Integer.parseInt(ym("34 0 \"{? = call CAST('klmno' AS CLOB)}\"").substring(3));
    ym("5 " + call + " 1 2005");
    ym("41 " + call);
    assertEquals("YM 0", ym("89 " + call + " 1"));
    assertEquals("YM \"lmno\"", ym("92 " + call + " 0 2 9"));
    assertEquals("YM 0", ym("90 " + call + " 0"));
    call = Integer.parseInt(ym("34 0 \"{? = call CAST(X'0708' AS BLOB)}\"").substring(3));
    ym("5 " + call + " 1 2004");
    ym("41 " + call);
    assertEquals("YM 0", ym("88 " + call + " 1"));
    assertEquals("YM \"\u0007\u0008\"", ym("91 " + call + " 0 1 5"));
  }

  @Test
  void streamedParameters() throws Exception
  {
    run("create table s(b varbinary(20), c varchar(20))");
    assertEquals("YM 1", ym("33 0 \"insert into s values(?,?)\""));
    assertEquals("YM 0", ym("69 1"));
    assertEquals("YM 0", ym("72 1 \"ab\""));
    assertEquals("YM 0", ym("72 1 \"cd\""));
    assertEquals("YM 0", ym("73 1 \"xy\""));
    assertEquals("YM 0", ym("73 1 \"z\""));
    assertEquals("YM 0", ym("70 1 1"));
    assertEquals("YM 0", ym("71 1 2"));
    assertEquals("YM 1", ym("10 1"));
    assertEquals("YM 0", ym("74 1"));
    assertEquals("YM 2", ym("33 0 \"select b, c from s\""));
    ym("13 2");
    ym("7 2");
    assertEquals("YM \"abcd\"", ym("97 2 1"));
    assertEquals("YM \"xyz\"", ym("2 2 2"));
  }

  @Test
  void transactionsAndGeneratedKeys() throws Exception
  {
    run("create table k(id int auto_increment primary key, v int)");
    assertEquals("YM 0", ym("29 0 0"));
    run("insert into k(v) values(1)");
    assertEquals("YM 0", ym("31 0"));
    run("insert into k(v) values(2)");
    assertEquals("YM 0", ym("30 0"));
    assertEquals("YM 3", ym("33 0 \"select v from k\""));
    ym("13 3");
    assertEquals("YM 1 \"2\" -1", ym("36 3"));
    assertEquals("YM 4", ym("94 0 \"insert into k(v) values(3)\""));
    ym("10 4");
    assertEquals("YM 0", ym("95 4"));
    assertEquals("YM 1 \"3\" -1", ym("36 4"));
  }

  @Test
  void releasedHandlesAreReused() throws Exception
  {
    run("create table h(v int)");
    assertEquals("YM 1", ym("33 0 \"select v from h\""));
    assertEquals("YM 0", ym("25 1"));
    assertEquals("YM 1", ym("33 0 \"select v from h\""));
    assertEquals("YM 0", ym("14 0 u u \"H\" -1"));
    assertEquals("YM 0", ym("26 0"));
    assertEquals("YM 0", ym("14 0 u u \"H\" -1"));
    assertEquals("YM 1", ym("11 \"jdbc:h2:mem:other\" \"sa\" \"\""));
    assertEquals("YM 0", ym("28 1"));
    assertEquals("YM 1", ym("11 \"jdbc:h2:mem:other\" \"sa\" \"\""));
    assertEquals("YM 0", ym("27"));
    assertEquals("YM 0", ym("11 \"jdbc:h2:mem:other\" \"sa\" \"\""));
  }

  @Test
  void testAndUnknownIds() throws Exception
  {
    assertEquals("YM \"Test message: x\"", ym("1000 \"x\""));
    assertEquals("YM \"Unkown message: y\"", ym("555 \"y\""));
  }

  /** The sessions open on an in-memory database of this JVM, this one's included. */
  private static int sessions(String name) throws Exception
  {
    try (Connection c = DriverManager.getConnection("jdbc:h2:mem:" + name, "sa", "");
        ResultSet rs = c.createStatement().executeQuery("select count(*) from information_schema.sessions")) {
      rs.next();
      return rs.getInt(1);
    }
  }

  @Test
  void xaKeepsItsAnswers() throws Exception
  {
    assertEquals("YM 0", ym("55"));
    assertEquals("YM -1", ym("56 1"));
    assertEquals("YM -1", ym("59"));
    assertEquals("YM -1", ym("58"));
    // no transaction was set: the connection is refused
    assertEquals("YM -1", ym("57 \"org.h2.jdbcx.JdbcDataSource\" \"URL=jdbc:h2:mem:xa\""));

    List<XAResource> enlisted = new ArrayList<XAResource>();
    JDBCGateway jdbc = new JDBCGateway();
    // a refused XA connection is closed again
    assertEquals(-1, jdbc.connectXA("org.h2.jdbcx.JdbcDataSource", "URL=jdbc:h2:mem:xa;User=sa"));
    assertEquals(1, sessions("xa"));
    jdbc.transaction = new Transaction() {
      public boolean enlistResource(XAResource resource) { return enlisted.add(resource); }
      public void commit() {}
      public boolean delistResource(XAResource resource, int flag) { return true; }
      public int getStatus() { return 0; }
      public void registerSynchronization(Synchronization sync) {}
      public void rollback() {}
      public void setRollbackOnly() {}
    };
    assertEquals(0, jdbc.connectXA("org.h2.jdbcx.JdbcDataSource", "URL=jdbc:h2:mem:xa;User=sa;LoginTimeout=5"));
    assertEquals(1, enlisted.size());
    assertEquals(0, jdbc.prepareStatement(0, "select 1"));
    // removing the connection closes its XA connection
    assertEquals(0, jdbc.removeConnection(0));
    assertEquals(1, sessions("xa"));
    assertEquals(-1, jdbc.connectXA("org.h2.jdbcx.JdbcDataSource", "NoSuchSetting=1"));
    assertSame(NoSuchMethodException.class, jdbc.ex.getClass());
  }
}
