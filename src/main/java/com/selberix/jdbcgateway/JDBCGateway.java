/*
 * Wraps JDBC so that a caller passing only integers and strings can open connections, prepare and
 * run statements, step through rows, read LOBs in pieces and query metadata. Connections,
 * statements and result sets are kept in connList, stmtList and rsList. The handle a caller gets
 * back is the list index. A removed object leaves a null slot, which the next add fills before the
 * list grows. Hash maps keyed by the JDBC objects tie each statement to its current result set,
 * metadata, stream buffer and LOBs, and tie each connection to its statement and result-set
 * indexes so removeConnection can clean up everything under it. Most methods clear sqlEx on entry
 * and, on an SQLException, store it there and return -1, "" or null, so a caller checks wasError
 * or getErrorText after each call. A usual sequence is connect, prepareStatement, setValue per
 * parameter, execQuery, next with getString per row, then removeStatement and removeConnection.
 */
package com.selberix.jdbcgateway;

import java.lang.reflect.Method;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.sql.XAConnection;
import javax.sql.XADataSource;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

/*
 * JDBC gateway that keeps connections, statements, result sets and LOBs
 * in index-addressed lists so callers can refer to them by number.
 */
public class JDBCGateway {

    /**
     * Handles are indexes into these lists. Entries are only ever overwritten with null, never
     * removed, so the index of a live object stays stable until that object is released.
     */
    ArrayList connList = new ArrayList();
    /**
     * Holds PreparedStatement and CallableStatement objects together, so callable statements also
     * work with every method that casts to PreparedStatement.
     */
    ArrayList stmtList = new ArrayList();
    /**
     * Holds both the result sets returned by the metadata methods and the current result set of
     * each statement stored through addRsToMap.
     */
    ArrayList rsList = new ArrayList();

    /**
     * Maps each Connection to an ArrayList of Integer statement indexes. When a statement is
     * removed, its entry is set to null rather than taken out.
     */
    HashMap connToSt = new HashMap();

    /**
     * Maps each Connection to an ArrayList of Integer rsList indexes, but only for result sets
     * added through addResultSet by the metadata methods.
     */
    HashMap connToRs = new HashMap();
    /**
     * Maps each statement to its single current result set. Storing a new one through addRsToMap
     * closes and replaces the earlier one.
     */
    HashMap stToRs = new HashMap();
    /**
     * Maps each statement to the metadata of its current result set. Every column-information
     * method reads from this cache instead of asking the driver.
     */
    HashMap stToMd = new HashMap();

    /**
     * Maps each statement to the StreamContainer that addBytes and addString fill before
     * setBinaryStream or setCharacterStream binds it as a parameter.
     */
    HashMap stToStrCont = new HashMap();

    /**
     * Maps each result set to an ArrayList of the Blob and Clob objects read from it. The LOB
     * handle given to the caller is the position in that list.
     */
    HashMap rsToLOB = new HashMap();

    /**
     * Maps each callable statement to an ArrayList of the LOBs read from its output parameters.
     * Handles here are positions in that list, as with rsToLOB.
     */
    HashMap stToLOB = new HashMap();

    /**
     * Maps a connection from connectXA to its XAConnection, which removeConnection closes too.
     */
    HashMap connToXA = new HashMap();

    /**
     * Holds the last SQLException stored by a method that clears it on entry. wasError and
     * getErrorText report from this field only.
     */
    SQLException sqlEx = null;
    /**
     * Holds other exceptions, kept by getRS, connectXA and the LOB removal methods. getErrorText
     * does not read this field.
     */
    Exception ex = null;

    /**
     * Reported by isXA(). The shown code never assigns a new value to this field.
     */
    boolean isXA = false;
    /**
     * connectXA enlists each new XA resource in this transaction before it takes the logical
     * connection.
     */
    Transaction transaction = null;

    public JDBCGateway() {
    }

    /**
     * Returns "" when the last call that resets sqlEx succeeded. A driver exception with no
     * message yields null instead.
     */
    public String getErrorText() {
        if (sqlEx == null) {
            return "";
        } else {
            return sqlEx.getMessage();
        }
    }

    /**
     * Reads 1-based column colnum from the current row of the result set stored for statement
     * sind. The cursor must first have been moved with next(sind). Both SQL NULL and an error give
     * null, so wasError separates them.
     */
    public byte[] getBinary(int sind, int colnum) {
        sqlEx = null;

        try {
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);
            ResultSet rs = (ResultSet) stToRs.get(pstmt);

            return rs.getBytes(colnum);

        } catch (SQLException ex) {
            sqlEx = ex;
            return null;
        }
    }

    /**
     * Returns "" on error, which looks the same as an empty column value. SQL NULL comes back as
     * null. Check wasError to tell these apart.
     */
    public String getString(int sind, int colnum) {
        sqlEx = null;

        try {
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);
            ResultSet rs = (ResultSet) stToRs.get(pstmt);

            return rs.getString(colnum);

        } catch (SQLException ex) {
            sqlEx = ex;
            return "";
        }
    }

    /**
     * Reads output parameter colnum of callable statement sind after execute. JDBC requires that
     * the parameter was registered with registerOutParameter beforehand.
     */
    public byte[] stgetBinary(int sind, int colnum) {
        sqlEx = null;

        try {
            CallableStatement pstmt = (CallableStatement) stmtList.get(sind);
            return pstmt.getBytes(colnum);

        } catch (SQLException ex) {
            sqlEx = ex;
            return null;
        }
    }

    /**
     * Same contract as stgetBinary, but text is returned and errors yield "".
     */
    public String stgetString(int sind, int colnum) {
        sqlEx = null;

        try {
            CallableStatement pstmt = (CallableStatement) stmtList.get(sind);
            return pstmt.getString(colnum);

        } catch (SQLException ex) {
            sqlEx = ex;
            return "";
        }
    }

    /**
     * Returns the value in Date.toString form (yyyy-mm-dd), or null for SQL NULL. An error returns
     * "" instead, so null and "" mean different things.
     */
    public String stgetDate(int sind, int colnum) {
        sqlEx = null;

        try {
            CallableStatement pstmt = (CallableStatement) stmtList.get(sind);
            java.sql.Date dt = pstmt.getDate(colnum);
            return dt == null ? null : dt.toString();

        } catch (SQLException ex) {
            sqlEx = ex;
            return "";
        }
    }

    /**
     * Returns the value in Time.toString form (hh:mm:ss). As in stgetDate, null means SQL NULL and
     * "" means an error.
     */
    public String stgetTime(int sind, int colnum) {
        sqlEx = null;

        try {
            CallableStatement pstmt = (CallableStatement) stmtList.get(sind);
            java.sql.Time tm = pstmt.getTime(colnum);
            return tm == null ? null : tm.toString();

        } catch (SQLException ex) {
            sqlEx = ex;
            return "";
        }
    }

    /**
     * Returns the value in Timestamp.toString form, yyyy-mm-dd hh:mm:ss.fffffffff with trailing
     * zeros of the fraction dropped. null means SQL NULL and "" means an error.
     */
    public String stgetTimestamp(int sind, int colnum) {
        sqlEx = null;

        try {
            CallableStatement pstmt = (CallableStatement) stmtList.get(sind);
            java.sql.Timestamp ts = pstmt.getTimestamp(colnum);
            return ts == null ? null : ts.toString();

        } catch (SQLException ex) {
            sqlEx = ex;
            return "";
        }
    }

    /**
     * Binds s as a string without any conversion. Returns 0 on success, or -1 with the error kept
     * in sqlEx.
     */
    public int setString(int sind, int parnum, String s) {
        sqlEx = null;

        try {
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);
            pstmt.setString(parnum, s);
            return 0;

        } catch (SQLException ex) {
            sqlEx = ex;
            return -1;
        }
    }

    /**
     * A null array binds SQL NULL typed BINARY. Any Throwable, such as an index outside stmtList,
     * yields -1.
     */
    public int setValueBinary(int sind, int parnum, byte[] ba) {
        sqlEx = null;

        try {
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);

            if (ba == null) {
                pstmt.setNull(parnum, Types.BINARY);
                return 0;
            }
            pstmt.setBytes(parnum, ba);
            return 0;

        } catch (Throwable ex) {
            return -1;
        }
    }

    /**
     * Converts text s to the type the driver reports for parameter parnum, then binds it. dt is
     * used only when that metadata step fails, or when dt is 999.
     */
    public int setValue(int sind, int parnum, String s, int dt) {
        sqlEx = null;

        try {
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);

            try {
                ParameterMetaData pmd = pstmt.getParameterMetaData();

                // With code 999 the text is passed unchanged to setObject together with that type
                // code, so the driver does any conversion itself.
                if (dt == 999)
                {
                    pstmt.setObject(parnum, s, dt);
                    return 0;
                }

                // ptype comes from the driver's parameter metadata, so the conversion follows the
                // column type the driver reports even if the caller's dt differs.
                int ptype = pmd.getParameterType(parnum);

                // A non-null s is parsed according to ptype. A null s skips the switch and binds
                // SQL NULL typed ptype.
                if (null != s) {
                    switch (ptype) {
                        case Types.BIT:
                        case Types.BOOLEAN:
                            if (s == null) {
                                pstmt.setNull(parnum, dt);
                                return 0;
                            }
                            // Only "" and "0" become false. Any other text, including "false" or
                            // "no", binds true.
                            boolean asBool = true;
                            if ((s.equals("")) || (s.equals("0"))) {
                                asBool = false;
                            }
                            pstmt.setBoolean(parnum, asBool);
                            return 0;

                        case Types.BIGINT:
                            if (s == null) {
                                pstmt.setNull(parnum, Types.BIGINT);
                                return 0;
                            }
                            // Parsing is strict: "12.5" or " 12" throws NumberFormatException,
                            // which the catch below turns into -1.
                            pstmt.setLong(parnum, Long.parseLong(s));
                            return 0;

                        case Types.NUMERIC:
                            if (s == null) {
                                pstmt.setNull(parnum, Types.NUMERIC);
                                return 0;
                            }
                            // BigDecimal keeps the exact decimal digits and scale of the text, so
                            // "0.10" binds with scale 2.
                            pstmt.setBigDecimal(parnum, new java.math.BigDecimal(s));
                            return 0;

                        case Types.DECIMAL:
                            if (s == null) {
                                pstmt.setNull(parnum, Types.DECIMAL);
                                return 0;
                            }
                            pstmt.setBigDecimal(parnum, new java.math.BigDecimal(s));
                            return 0;

                        case Types.INTEGER:
                            if (s == null) {
                                pstmt.setNull(parnum, Types.INTEGER);
                                return 0;
                            }
                            // Text beyond int range, such as "3000000000", throws
                            // NumberFormatException and ends in -1.
                            pstmt.setInt(parnum, Integer.parseInt(s));
                            return 0;

                        case Types.SMALLINT:
                            if (s == null) {
                                pstmt.setNull(parnum, Types.SMALLINT);
                                return 0;
                            }
                            // Accepts -32768 to 32767. "40000" throws NumberFormatException and
                            // returns -1.
                            pstmt.setShort(parnum, Short.parseShort(s));
                            return 0;

                        case Types.FLOAT:
                            if (s == null) {
                                pstmt.setNull(parnum, Types.FLOAT);
                                return 0;
                            }
                            pstmt.setFloat(parnum, Float.parseFloat(s));
                            return 0;

                        case Types.DOUBLE:
                            if (s == null) {
                                pstmt.setNull(parnum, Types.DOUBLE);
                                return 0;
                            }
                            pstmt.setDouble(parnum, Double.parseDouble(s));
                            return 0;

                        // Code 9 is handled the same way as Types.DATE.
                        case 9:
                        case Types.DATE:
                            if (s == null) {
                                pstmt.setNull(parnum, Types.DATE);
                                return 0;
                            }
                            // Only the first ten characters are parsed, so a string in timestamp
                            // form binds just its yyyy-mm-dd part. A string shorter than ten
                            // characters makes substring throw.
                            pstmt.setDate(parnum, java.sql.Date.valueOf(s.substring(0, 10)));
                            return 0;

                        // Code 11 is handled the same way as Types.TIMESTAMP.
                        case 11:
                        case Types.TIMESTAMP:
                            if (s == null) {
                                pstmt.setNull(parnum, Types.TIMESTAMP);
                                return 0;
                            }
                            // Timestamp.valueOf needs the form yyyy-mm-dd hh:mm:ss with an
                            // optional fraction. A date-only string throws
                            // IllegalArgumentException.
                            pstmt.setTimestamp(parnum, java.sql.Timestamp.valueOf(s));
                            return 0;

                        // VARCHAR, CHAR and any other type code not listed above are bound as
                        // plain strings.
                        default:
                            if (s == null) {
                                pstmt.setNull(parnum, Types.CHAR);
                                return 0;
                            }
                            pstmt.setString(parnum, s);
                            return 0;
                    }
                } else {
                    pstmt.setNull(parnum, ptype);
                }
                return 0;

            } catch (Throwable ex) {
                // NumberFormatException, and the IllegalArgumentException thrown by Date.valueOf
                // and Timestamp.valueOf, both land here, so a malformed value returns -1 at once.
                // Other failures, such as the driver rejecting getParameterMetaData, go on to the
                // switch on dt below.
                if (ex instanceof IllegalArgumentException) {
                    return -1;
                }
                // parameter metadata unavailable: fall back to the caller's type
                switch (dt) {
                    // This switch converts exactly like the one above, but keys on the caller's
                    // dt. An exception thrown inside it reaches the outer catch and returns -1.
                    case Types.BIT:
                    case Types.BOOLEAN:
                        if (s == null) {
                            pstmt.setNull(parnum, dt);
                            return 0;
                        }
                        boolean asBool = true;
                        if ((s.equals("")) || (s.equals("0"))) {
                            asBool = false;
                        }
                        pstmt.setBoolean(parnum, asBool);
                        return 0;

                    case Types.BIGINT:
                        if (s == null) {
                            pstmt.setNull(parnum, Types.BIGINT);
                            return 0;
                        }
                        pstmt.setLong(parnum, Long.parseLong(s));
                        return 0;

                    case Types.NUMERIC:
                        if (s == null) {
                            pstmt.setNull(parnum, Types.NUMERIC);
                            return 0;
                        }
                        pstmt.setBigDecimal(parnum, new java.math.BigDecimal(s));
                        return 0;

                    case Types.DECIMAL:
                        if (s == null) {
                            pstmt.setNull(parnum, Types.DECIMAL);
                            return 0;
                        }
                        pstmt.setBigDecimal(parnum, new java.math.BigDecimal(s));
                        return 0;

                    case Types.INTEGER:
                        if (s == null) {
                            pstmt.setNull(parnum, Types.INTEGER);
                            return 0;
                        }
                        pstmt.setInt(parnum, Integer.parseInt(s));
                        return 0;

                    case Types.SMALLINT:
                        if (s == null) {
                            pstmt.setNull(parnum, Types.SMALLINT);
                            return 0;
                        }
                        pstmt.setShort(parnum, Short.parseShort(s));
                        return 0;

                    case Types.FLOAT:
                        if (s == null) {
                            pstmt.setNull(parnum, Types.FLOAT);
                            return 0;
                        }
                        pstmt.setFloat(parnum, Float.parseFloat(s));
                        return 0;

                    case Types.DOUBLE:
                        if (s == null) {
                            pstmt.setNull(parnum, Types.DOUBLE);
                            return 0;
                        }
                        pstmt.setDouble(parnum, Double.parseDouble(s));
                        return 0;

                    // As in the first switch, code 9 is grouped with DATE and code 11 with
                    // TIMESTAMP.
                    case 9:
                    case Types.DATE:
                        if (s == null) {
                            pstmt.setNull(parnum, Types.DATE);
                            return 0;
                        }
                        pstmt.setDate(parnum, java.sql.Date.valueOf(s.substring(0, 10)));
                        return 0;

                    case 11:
                    case Types.TIMESTAMP:
                        if (s == null) {
                            pstmt.setNull(parnum, Types.TIMESTAMP);
                            return 0;
                        }
                        pstmt.setTimestamp(parnum, java.sql.Timestamp.valueOf(s));
                        return 0;

                    default:
                        if (s == null) {
                            pstmt.setNull(parnum, Types.CHAR);
                            return 0;
                        }
                        pstmt.setString(parnum, s);
                        return 0;
                }
            }

        } catch (Throwable ex) {
            // Catches whatever the inner blocks did not handle, such as an
            // IndexOutOfBoundsException for an unknown sind, and returns -1.
            return -1;
        }
    }

    /**
     * Converts s using the caller's dt alone and never asks the driver for parameter metadata. A
     * null s binds SQL NULL typed dt.
     */
    public int setValueDirect(int sind, int parnum, String s, int dt) {
        sqlEx = null;

        try {
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);

            if (s == null) {
                pstmt.setNull(parnum, dt);
                return 0;
            }

            switch (dt) {
                case Types.BIT:
                case Types.BOOLEAN:
                    if (s == null) {
                        pstmt.setNull(parnum, dt);
                        return 0;
                    }
                    boolean asBool = true;
                    if ((s.equals("")) || (s.equals("0"))) {
                        asBool = false;
                    }
                    pstmt.setBoolean(parnum, asBool);
                    return 0;

                case Types.BIGINT:
                    if (s == null) {
                        pstmt.setNull(parnum, Types.BIGINT);
                        return 0;
                    }
                    pstmt.setLong(parnum, Long.parseLong(s));
                    return 0;

                // NUMERIC, DECIMAL and DOUBLE all go through setDouble here. So "0.1" is bound as
                // the nearest double, whereas setValue binds these types through BigDecimal.
                case Types.NUMERIC:
                case Types.DECIMAL:
                case Types.DOUBLE:
                    if (s == null) {
                        pstmt.setNull(parnum, Types.NUMERIC);
                        return 0;
                    }
                    pstmt.setDouble(parnum, Double.parseDouble(s));
                    return 0;

                case Types.INTEGER:
                    if (s == null) {
                        pstmt.setNull(parnum, Types.INTEGER);
                        return 0;
                    }
                    pstmt.setInt(parnum, Integer.parseInt(s));
                    return 0;

                case Types.SMALLINT:
                    if (s == null) {
                        pstmt.setNull(parnum, Types.SMALLINT);
                        return 0;
                    }
                    pstmt.setShort(parnum, Short.parseShort(s));
                    return 0;

                case Types.FLOAT:
                    if (s == null) {
                        pstmt.setNull(parnum, Types.FLOAT);
                        return 0;
                    }
                    pstmt.setFloat(parnum, Float.parseFloat(s));
                    return 0;

                case 9:
                case Types.DATE:
                    if (s == null) {
                        pstmt.setNull(parnum, Types.DATE);
                        return 0;
                    }
                    // Only the first ten characters are parsed, as in setValue.
                    pstmt.setDate(parnum, java.sql.Date.valueOf(s.substring(0, 10)));
                    return 0;

                case 11:
                case Types.TIMESTAMP:
                    if (s == null) {
                        pstmt.setNull(parnum, Types.TIMESTAMP);
                        return 0;
                    }
                    pstmt.setTimestamp(parnum, java.sql.Timestamp.valueOf(s));
                    return 0;

                // Code 999 passes the text to setObject unchanged, together with the type code.
                case 999:
                    pstmt.setObject(parnum, s, dt);
                    return 0;

            }

            // Type codes not matched in the switch, such as VARCHAR or CHAR, reach this point and
            // are bound as strings.
            if (s == null) {
                pstmt.setNull(parnum, Types.CHAR);
            } else {
                pstmt.setString(parnum, s);
            }
            return 0;

        } catch (Throwable ex) {
            return -1;
        }
    }

    /**
     * A sqlType of 0 is replaced by VARCHAR, so passing 0 registers a text output parameter. Other
     * codes go to the driver unchanged.
     */
    public int registerOutParameter(int sind, int parnum, int sqlType) {
        sqlEx = null;

        if (sqlType == 0) {
            sqlType = Types.VARCHAR;
        }

        try {
            CallableStatement pstmt = (CallableStatement) stmtList.get(sind);
            pstmt.registerOutParameter(parnum, sqlType);
            return 0;

        } catch (SQLException ex) {
            sqlEx = ex;
            return -1;
        }
    }

    /**
     * Reflects only the most recent method that resets sqlEx. Methods that never touch sqlEx leave
     * the previous result in place.
     */
    public boolean wasError() {
        return sqlEx != null;
    }

    public boolean isXA() {
        return isXA;
    }

    /**
     * Advances the result set stored for statement sind. A false result means either no more rows
     * or an error, and wasError tells which.
     */
    public boolean next(int sind) {
        sqlEx = null;
        try {
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);
            ResultSet rs = (ResultSet) stToRs.get(pstmt);
            return rs.next();
        } catch (SQLException ex) {
            sqlEx = ex;
            return false;
        }
    }

    /**
     * Advances a result set addressed by its rsList index, such as the index returned by getTables
     * or getColumns.
     */
    public boolean cnext(int rind) {
        sqlEx = null;
        try {
            ResultSet rs = (ResultSet) rsList.get(rind);
            return rs.next();
        } catch (SQLException ex) {
            sqlEx = ex;
            return false;
        }
    }

    /**
     * Reads a column of a result set addressed by its rsList index. Errors return "", and SQL NULL
     * returns null.
     */
    public String cgetString(int rind, int colnum) {
        sqlEx = null;

        try {
            ResultSet rs = (ResultSet) rsList.get(rind);
            return rs.getString(colnum);
        } catch (SQLException ex) {
            sqlEx = ex;
            return "";
        }
    }

    /**
     * Reads a Blob column and records it under its result set. Returns the LOB handle for
     * cgetBLOBBytes, or -1 for both SQL NULL and an error.
     */
    public int cgetBLOB(int rind, int colnum) {
        sqlEx = null;

        try {
            ResultSet rs = (ResultSet) rsList.get(rind);
            Blob bl = rs.getBlob(colnum);
            if (bl == null) {
                return -1;
            }
            return addLOBToMap(bl, rs);
        } catch (SQLException ex) {
            sqlEx = ex;
            return -1;
        }
    }

    /**
     * Same as cgetBLOB, but the result set is found through statement sind. The handle is for
     * getBLOBBytes.
     */
    public int getBLOB(int sind, int colnum) {
        sqlEx = null;

        try {
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);
            ResultSet rs = (ResultSet) stToRs.get(pstmt);
            Blob bl = rs.getBlob(colnum);
            if (bl == null) {
                return -1;
            }
            return addLOBToMap(bl, rs);
        } catch (SQLException ex) {
            sqlEx = ex;
            return -1;
        }
    }

    /**
     * Records a Clob under the statement's current result set. Returns a handle for getCLOBSubstr,
     * or -1 for NULL and on error.
     */
    public int getCLOB(int sind, int colnum) {
        sqlEx = null;

        try {
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);
            ResultSet rs = (ResultSet) stToRs.get(pstmt);
            Clob bl = rs.getClob(colnum);
            if (bl == null) {
                return -1;
            }
            return addLOBToMap(bl, rs);

        } catch (SQLException ex) {
            sqlEx = ex;
            return -1;
        }
    }

    /**
     * A NULL output parameter returns -2 and an error returns -1, so the two cases can be told
     * apart without wasError.
     */
    public int getArgCLOB(int sind, int colnum) {
        sqlEx = null;

        try {
            CallableStatement pstmt = (CallableStatement) stmtList.get(sind);
            Clob bl = pstmt.getClob(colnum);
            if (bl == null) {
                return -2;
            }
            return addStLOBToMap(bl, pstmt);

        } catch (SQLException ex) {
            sqlEx = ex;
            return -1;
        }
    }

    /**
     * Both NULL and an error return -1 here, so wasError is needed to tell them apart.
     */
    public int getArgBLOB(int sind, int colnum) {
        sqlEx = null;

        try {
            CallableStatement pstmt = (CallableStatement) stmtList.get(sind);
            Blob bl = pstmt.getBlob(colnum);
            if (bl == null) {
                return -1;
            }
            return addStLOBToMap(bl, pstmt);

        } catch (SQLException ex) {
            sqlEx = ex;
            return -1;
        }
    }

    /**
     * pos is 1-based, as in Blob.getBytes, and bind is a handle from cgetBLOB. For example, pos 1
     * with len 4096 returns the first 4096 bytes, or fewer if the Blob is shorter.
     */
    public byte[] cgetBLOBBytes(int rind, int bind, long pos, int len) {
        sqlEx = null;

        try {
            ResultSet rs = (ResultSet) rsList.get(rind);
            ArrayList al = (ArrayList) rsToLOB.get(rs);
            Blob bl = (Blob) al.get(bind);
            if (bl == null) {
                return null;
            }

            return bl.getBytes(pos, len);

        } catch (SQLException ex) {
            sqlEx = ex;
            return null;
        }
    }

    /**
     * pos is 1-based, and bind is a handle from cgetCLOB. A handle freed by a removal call reads
     * as a null slot, so the method returns null.
     */
    public String cgetCLOBSubstr(int rind, int bind, long pos, int len) {
        sqlEx = null;

        try {
            ResultSet rs = (ResultSet) rsList.get(rind);
            ArrayList al = (ArrayList) rsToLOB.get(rs);
            Clob bl = (Clob) al.get(bind);
            if (bl == null) {
                return null;
            }

            return bl.getSubString(pos, len);

        } catch (SQLException ex) {
            sqlEx = ex;
            return null;
        }
    }

    /**
     * bind is a handle from getBLOB. An empty array from the driver is turned into null, so a
     * caller reading in chunks stops when it gets null.
     */
    public byte[] getBLOBBytes(int sind, int bind, long pos, int len) {
        sqlEx = null;

        try {
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);
            ResultSet rs = (ResultSet) stToRs.get(pstmt);

            ArrayList al = (ArrayList) rsToLOB.get(rs);
            Blob bl = (Blob) al.get(bind);
            if (bl == null) {
                return null;
            }

            byte[] bb = bl.getBytes(pos, len);
            if (bb == null || bb.length == 0) {
                return null;
            }
            return bb;

        } catch (SQLException ex) {
            sqlEx = ex;
            return null;
        }
    }

    /**
     * LOBs here come from getArgBLOB and live in stToLOB, not in the result-set map. An empty read
     * becomes null.
     */
    public byte[] getArgBLOBBytes(int sind, int bind, long pos, int len) {
        sqlEx = null;

        try {
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);
            ArrayList al = (ArrayList) stToLOB.get(pstmt);

            Blob bl = (Blob) al.get(bind);
            if (bl == null) {
                return null;
            }

            byte[] bb = bl.getBytes(pos, len);
            if (bb == null || bb.length == 0) {
                return null;
            }
            return bb;

        } catch (SQLException ex) {
            sqlEx = ex;
            return null;
        }
    }

    /**
     * Reads up to len characters from 1-based position pos of a Clob handle returned by getCLOB.
     */
    public String getCLOBSubstr(int sind, int bind, long pos, int len) {
        sqlEx = null;

        try {
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);
            ResultSet rs = (ResultSet) stToRs.get(pstmt);
            ArrayList al = (ArrayList) rsToLOB.get(rs);

            Clob bl = (Clob) al.get(bind);
            if (bl == null) {
                return null;
            }

            // If the range fits (length + 1 >= pos + len), all len characters are read. Otherwise
            // only the tail from pos is read. Example: length 10, pos 8, len 5 gives 11 < 13, so
            // 10 - 8 + 1 = 3 characters are returned.
            if (bl.length() + 1 >= pos + len) {
                return bl.getSubString(pos, len);
            } else {
                String s = bl.getSubString(pos, (int) (bl.length() - pos + 1));
                // An empty tail, which occurs when pos is length + 1, returns null. This is the
                // end-of-data signal for chunked reads.
                if (s == null || s.length() == 0) {
                    return null;
                }
                return s;
            }

        } catch (SQLException ex) {
            sqlEx = ex;
            return null;
        }
    }

    /**
     * Same clipping as getCLOBSubstr, but for Clob output parameters recorded by getArgCLOB.
     */
    public String getArgCLOBSubstr(int sind, int bind, long pos, int len) {
        sqlEx = null;

        try {
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);
            ArrayList al = (ArrayList) stToLOB.get(pstmt);

            Clob bl = (Clob) al.get(bind);
            if (bl == null) {
                return null;
            }

            // With length 10, pos 1 and len 10: 11 >= 11, so all ten characters are read directly.
            if (bl.length() + 1 >= pos + len) {
                return bl.getSubString(pos, len);
            } else {
                String s = bl.getSubString(pos, (int) (bl.length() - pos + 1));
                if (s.length() == 0) {
                    return null;
                }

                return s;
            }

        } catch (SQLException ex) {
            sqlEx = ex;
            return null;
        }
    }

    /**
     * Reads a Clob from a result set addressed by its rsList index. Returns a handle for
     * cgetCLOBSubstr, or -1 for NULL and on error.
     */
    public int cgetCLOB(int rind, int colnum) {
        sqlEx = null;

        try {
            ResultSet rs = (ResultSet) rsList.get(rind);
            Clob bl = rs.getClob(colnum);
            if (bl == null) {
                return -1;
            }
            return addLOBToMap(bl, rs);

        } catch (SQLException ex) {
            sqlEx = ex;
            return -1;
        }
    }

    /**
     * Returns the statement's current ResultSet object itself. Failures are kept in ex, so sqlEx
     * and wasError stay as the previous call left them.
     */
    public ResultSet getRS(int sind) {
        ex = null;
        ResultSet rs;

        try {
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);
            rs = (ResultSet) stToRs.get(pstmt);
        } catch (Exception ex_) {
            ex = ex_;
            return null;
        }
        return rs;
    }

    /**
     * Returns the affected row count reported by executeUpdate, or -1 with sqlEx set.
     */
    public int execUpdate(int sind) {
        sqlEx = null;

        try {
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);
            return pstmt.executeUpdate();
        } catch (SQLException ex) {
            sqlEx = ex;
            return -1;
        }
    }

    /**
     * JDBC also returns -1 when the current result is a ResultSet or when no results remain, so
     * only wasError marks an actual error.
     */
    public int getUpdateCount(int sind) {
        sqlEx = null;

        try {
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);
            return pstmt.getUpdateCount();
        } catch (SQLException ex) {
            sqlEx = ex;
            return -1;
        }
    }

    /**
     * Opens a connection through DriverManager and returns its connList index, or -1 on failure.
     */
    public int connect(String connString, String user, String pwd) {
        int rs = -1;
        Connection c;

        sqlEx = null;
        try {
            // setLoginTimeout is a global DriverManager setting, so the 30-second limit also
            // applies to later connections opened anywhere in the JVM.
            DriverManager.setLoginTimeout(30);
            c = DriverManager.getConnection(connString, user, pwd);
            if (c == null) {
                return rs;
            }
            rs = addConnection(c);
        } catch (SQLException ex) {
            sqlEx = ex;
        }
        return rs;
    }

    /**
     * dsName is the fully qualified class name of an XADataSource. stringInfo holds key=value
     * pairs separated by ';', each applied through a setter on the data source.
     */
    public int connectXA(String dsName, String stringInfo) {
        int rs = -1;
        XADataSource ds;
        XAConnection xaConnection = null;
        XAResource xaResource;
        Connection c;

        sqlEx = null;
        try {
            Class dsClass = Class.forName(dsName);

            // Class.newInstance needs a public no-argument constructor. Its exceptions are caught
            // by the general catch below.
            ds = (XADataSource) dsClass.newInstance();

            // each "key=value" token is applied through the data source's setKey method
            StringTokenizer st = new StringTokenizer(stringInfo, ";");
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                // Tokens without '=' are skipped. The key ends at the first '=', and the value is
                // everything after it.
                if (token.indexOf('=') != -1) {
                    String key = token.substring(0, token.indexOf('='));
                    String val = token.substring(token.indexOf('=') + 1);

                    // The setter name is "set" followed by the key exactly as written. So
                    // "ServerName" calls setServerName, while "serverName" looks for setserverName
                    // and fails.
                    String methodName = "set" + key;
                    Class[] partypes = new Class[1];

                    Method meth = null;

                    Object[] arglist = new Object[1];

                    try {
                        partypes[0] = String.class;
                        meth = dsClass.getMethod(methodName, partypes);
                        arglist[0] = val;
                    } catch (NoSuchMethodException nmex) {

                        // If there is no String setter, an int setter is tried. Non-numeric text
                        // makes new Integer throw NumberFormatException, and a key with neither
                        // setter throws NoSuchMethodException. Both reach the outer catch.
                        partypes[0] = Integer.TYPE;
                        meth = dsClass.getMethod(methodName, partypes);
                        arglist[0] = new Integer(val);
                    }

                    meth.invoke(ds, arglist);
                }
            }

            // The XA resource is enlisted in the transaction before the logical connection is
            // taken from the XAConnection.
            xaConnection = ds.getXAConnection();
            xaResource = xaConnection.getXAResource();
            transaction.enlistResource(xaResource);

            c = xaConnection.getConnection();

            c.setAutoCommit(false);
            if (c == null) {
                return rs;
            }
            rs = addConnection(c);
            // Recording the XAConnection lets removeConnection close it together with the logical
            // connection.
            connToXA.put(c, xaConnection);

        } catch (Exception ex_) {
            // Failures here are kept in ex, not sqlEx, so getErrorText returns "" after a failed
            // connectXA, and the method returns -1.
            ex = ex_;
            // the physical connection of a refused XA connection is closed again
            try {
                if (xaConnection != null)
                    xaConnection.close();
            } catch (Exception ex2) {
            }
        }

        return rs;
    }

    /**
     * Builds driver Properties from key=value pairs separated by ';'. For example,
     * "user=app;loginTimeout=10" gives two entries, and "a=b=c" gives key a with value "b=c".
     */
    public int connectWithPropString(String connString, String stringInfo) {
        int rs = -1;
        Connection c;

        sqlEx = null;

        try {
            Properties prop = new Properties();

            StringTokenizer st = new StringTokenizer(stringInfo, ";");
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                // Tokens without '=' are dropped without any error.
                if (token.indexOf('=') != -1) {
                    String key = token.substring(0, token.indexOf('='));
                    String val = token.substring(token.indexOf('=') + 1);
                    prop.put(key, val);
                }
            }

            c = DriverManager.getConnection(connString, prop);
            if (c == null) {
                return rs;
            }
            rs = addConnection(c);
        } catch (SQLException ex) {
            sqlEx = ex;
        }
        return rs;
    }

    /**
     * Runs the query and makes its result set the statement's current one, which closes any
     * earlier one. It also caches the metadata that the column-information methods read.
     */
    public int execQuery(int sind) {
        sqlEx = null;

        try {
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);
            ResultSet rs = pstmt.executeQuery();

            addRsToMap(pstmt, rs);

            ResultSetMetaData md = rs.getMetaData();

            addMdToMap(pstmt, md);

            return 0;
        } catch (SQLException ex) {
            sqlEx = ex;
            return -1;
        }
    }

    /**
     * Returns keys only if the statement was prepared with prepareStatementGK. The key result set
     * replaces the statement's current result set, and next and getString then read it.
     */
    public int getGeneratedKeys(int sind) {
        sqlEx = null;

        try {
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);
            ResultSet rs = pstmt.getGeneratedKeys();

            addRsToMap(pstmt, rs);

            ResultSetMetaData md = rs.getMetaData();
            addMdToMap(pstmt, md);

            return 0;
        } catch (SQLException ex) {
            sqlEx = ex;
            return -1;
        }
    }

    /**
     * Starts a new, empty StreamContainer for statement sind, replacing any earlier one. This must
     * be called before addBytes or addString.
     */
    public int initStrCont(int sind) {
        sqlEx = null;

        try {
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);

            StreamContainer sc = new StreamContainer();
            stToStrCont.put(pstmt, sc);

            return 0;

        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Binds the bytes gathered by addBytes to parameter ind. A container holding zero bytes binds
     * NULL typed LONGVARBINARY, and a statement with no container returns -1.
     */
    public int setBinaryStream(int sind, int ind) {
        sqlEx = null;

        try {
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);

            StreamContainer sc = (StreamContainer) stToStrCont.get(pstmt);
            int len = sc.getBinaryLength();

            if (len == 0) {
                pstmt.setNull(ind, Types.LONGVARBINARY);
                return 0;
            }

            pstmt.setBinaryStream(ind, sc.getInputStream(), len);

            return 0;

        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Binds the text gathered by addString to parameter ind as a character stream. A zero length
     * binds NULL typed LONGVARCHAR.
     */
    public int setCharacterStream(int sind, int ind) {
        sqlEx = null;

        try {
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);

            StreamContainer sc = (StreamContainer) stToStrCont.get(pstmt);
            int len = sc.getStrLength();

            if (len == 0) {
                pstmt.setNull(ind, Types.LONGVARCHAR);
                return 0;
            }

            pstmt.setCharacterStream(ind, sc.getReader(), len);

            return 0;

        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Returns whatever StreamContainer.addBytes returns. Without a prior initStrCont the container
     * is null, and the method returns -1.
     */
    public int addBytes(int sind, byte[] b) {
        sqlEx = null;

        try {
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);

            StreamContainer sc = (StreamContainer) stToStrCont.get(pstmt);
            return sc.addBytes(b);
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Appends text to the statement's container. The result comes from StreamContainer.addString,
     * or -1 when there is no container.
     */
    public int addString(int sind, String s) {
        sqlEx = null;

        try {
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);

            StreamContainer sc = (StreamContainer) stToStrCont.get(pstmt);
            return sc.addString(s);

        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Drops the container from the map. Data already bound by setBinaryStream or
     * setCharacterStream is left with the statement.
     */
    public int rmStrCont(int sind) {
        sqlEx = null;

        try {
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);
            stToStrCont.remove(pstmt);

            return 0;
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Closes and forgets the statement's current result set, then fetches the current one from the
     * driver. Used after execute or getMoreResults to read each result in turn.
     */
    public int getResultSet(int sind) {
        sqlEx = null;

        try {
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);

            ResultSet rs = (ResultSet) stToRs.get(pstmt);
            if (rs != null) {
                rs.close();
                // The mapping is removed first so that the addRsToMap call below finds no old
                // result set to release a second time.
                stToRs.remove(pstmt);
                int rind = rsList.indexOf(rs);
                if (rind != -1) {
                    removeResultSet(rind);
                    rsList.set(rind, null);
                }
            }

            rs = pstmt.getResultSet();
            // A null from the driver returns -1 without setting sqlEx. This means the current
            // result is an update count or no results remain.
            if (rs == null) {
                return -1;
            }

            addRsToMap(pstmt, rs);

            ResultSetMetaData md = rs.getMetaData();
            addMdToMap(pstmt, md);

            return 0;
        } catch (SQLException ex) {
            sqlEx = ex;
            return -1;
        }
    }

    /**
     * Fetches a cursor returned in output parameter colnum of a callable statement. The object the
     * driver returns must be a ResultSet, and it becomes the statement's current result set.
     */
    public int getArgResultSet(int sind, int colnum) {
        sqlEx = null;

        try {
            CallableStatement pstmt = (CallableStatement) stmtList.get(sind);

            ResultSet rs = (ResultSet) pstmt.getObject(colnum);

            addRsToMap(pstmt, rs);

            ResultSetMetaData md = rs.getMetaData();
            addMdToMap(pstmt, md);

            return 0;
        } catch (SQLException ex) {
            sqlEx = ex;
            return -1;
        }
    }

    /**
     * Returns 1 if the next result is a ResultSet and 0 otherwise. Per JDBC, moving to the next
     * result implicitly closes the current ResultSet.
     */
    public int getMoreResults(int sind) {
        sqlEx = null;

        try {
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);

            boolean rc = pstmt.getMoreResults();
            if (rc == true) {
                return 1;
            }
            return 0;
        } catch (SQLException ex) {
            sqlEx = ex;
            return -1;
        }
    }

    /**
     * A negative sind is returned unchanged without clearing sqlEx. So a -1 from a failed prepare
     * passes straight through, and the prepare error stays readable.
     */
    public int execute(int sind) {
        if (sind < 0) {
            return sind;
        }
        sqlEx = null;

        try {
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);

            // Returns 1 when the first result is a ResultSet, to be fetched with getResultSet, and
            // 0 when it is an update count.
            boolean rc = pstmt.execute();
            if (rc == false) {
                return 0;
            }
            return 1;
        } catch (SQLException ex) {
            sqlEx = ex;
            return -1;
        }
    }

    /**
     * Each metadata query returns an rsList index, also recorded under the connection in connToRs
     * so removeConnection closes it. Read the rows with cnext and cgetString.
     */
    public int getTables(int connIndex, String catalog, String schema, String table, String types[]) {
        sqlEx = null;

        try {
            Connection connection = (Connection) connList.get(connIndex);
            DatabaseMetaData dbmd = connection.getMetaData();
            ResultSet resultSet = dbmd.getTables(catalog, schema, table, types);

            return addResultSet(resultSet, connection);
        } catch (SQLException ex) {
            sqlEx = ex;
            return -1;
        }
    }

    public int getExportedKeys(int connIndex, String catalog, String schema, String table) {
        sqlEx = null;

        try {
            Connection connection = (Connection) connList.get(connIndex);
            DatabaseMetaData dbmd = connection.getMetaData();
            ResultSet resultSet = dbmd.getExportedKeys(catalog, schema, table);

            return addResultSet(resultSet, connection);
        } catch (SQLException ex) {
            sqlEx = ex;
            return -1;
        }
    }

    public int getImportedKeys(int connIndex, String catalog, String schema, String table) {
        sqlEx = null;

        try {
            Connection connection = (Connection) connList.get(connIndex);
            DatabaseMetaData dbmd = connection.getMetaData();
            ResultSet resultSet = dbmd.getImportedKeys(catalog, schema, table);

            return addResultSet(resultSet, connection);
        } catch (SQLException ex) {
            sqlEx = ex;
            return -1;
        }
    }

    /**
     * unique restricts the result to unique indexes. approximate lets the driver return statistics
     * that may be out of date.
     */
    public int getIndexInfo(int connIndex, String catalog, String schema, String table, boolean unique, boolean approximate) {
        sqlEx = null;

        try {
            Connection connection = (Connection) connList.get(connIndex);
            DatabaseMetaData dbmd = connection.getMetaData();
            ResultSet resultSet = dbmd.getIndexInfo(catalog, schema, table, unique, approximate);

            return addResultSet(resultSet, connection);
        } catch (SQLException ex) {
            sqlEx = ex;
            return -1;
        }
    }

    /**
     * The first three arguments name the parent (primary key) table, and the last three name the
     * foreign key table.
     */
    public int getCrossReference(int connIndex, String catalog, String schema, String table, String fcatalog, String fschema, String ftable) {
        sqlEx = null;

        try {
            Connection connection = (Connection) connList.get(connIndex);
            DatabaseMetaData dbmd = connection.getMetaData();
            ResultSet resultSet = dbmd.getCrossReference(catalog, schema, table, fcatalog, fschema, ftable);

            return addResultSet(resultSet, connection);
        } catch (SQLException ex) {
            sqlEx = ex;
            return -1;
        }
    }

    public int getColumns(int connIndex, String catalog, String schema, String table, String name) {
        sqlEx = null;

        try {
            Connection connection = (Connection) connList.get(connIndex);
            DatabaseMetaData dbmd = connection.getMetaData();
            ResultSet resultSet = dbmd.getColumns(catalog, schema, table, name);

            return addResultSet(resultSet, connection);
        } catch (SQLException ex) {
            sqlEx = ex;
            return -1;
        }
    }

    public int getPrimaryKeys(int connIndex, String catalog, String schema, String table) {
        sqlEx = null;

        try {
            Connection connection = (Connection) connList.get(connIndex);
            DatabaseMetaData dbmd = connection.getMetaData();
            ResultSet resultSet = dbmd.getPrimaryKeys(catalog, schema, table);

            return addResultSet(resultSet, connection);
        } catch (SQLException ex) {
            sqlEx = ex;
            return -1;
        }
    }

    public int getProcedureColumns(int connIndex, String catalog, String schema, String proc, String name) {
        sqlEx = null;

        try {
            Connection connection = (Connection) connList.get(connIndex);
            DatabaseMetaData dbmd = connection.getMetaData();
            ResultSet resultSet = dbmd.getProcedureColumns(catalog, schema, proc, name);

            return addResultSet(resultSet, connection);
        } catch (SQLException ex) {
            sqlEx = ex;
            return -1;
        }
    }

    public int getProcedures(int connIndex, String catalog, String schema, String name) {
        sqlEx = null;

        try {
            Connection connection = (Connection) connList.get(connIndex);
            DatabaseMetaData dbmd = connection.getMetaData();
            ResultSet resultSet = dbmd.getProcedures(catalog, schema, name);

            return addResultSet(resultSet, connection);
        } catch (SQLException ex) {
            sqlEx = ex;
            return -1;
        }
    }

    /**
     * Reads the metadata cached by the last execQuery, getResultSet, getGeneratedKeys or
     * getArgResultSet for this statement. One of those calls must come first.
     */
    public int columnCount(int sind) {
        sqlEx = null;

        try {
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);
            ResultSetMetaData md = (ResultSetMetaData) stToMd.get(pstmt);
            return md.getColumnCount();
        } catch (SQLException ex) {
            sqlEx = ex;
            return -1;
        }
    }

    /**
     * Returns a java.sql.Types code, the same kind of code that setValueDirect and
     * registerOutParameter accept.
     */
    public int getColumnType(int sind, int column) {
        sqlEx = null;

        try {
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);
            ResultSetMetaData md = (ResultSetMetaData) stToMd.get(pstmt);
            return md.getColumnType(column);
        } catch (SQLException ex) {
            sqlEx = ex;
            return -1;
        }
    }

    public String getColumnTypeName(int sind, int column) {
        sqlEx = null;

        try {
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);
            ResultSetMetaData md = (ResultSetMetaData) stToMd.get(pstmt);
            return md.getColumnTypeName(column);

        } catch (SQLException ex) {
            sqlEx = ex;
            return "";
        }
    }

    public int getPrecision(int sind, int column) {
        sqlEx = null;

        try {
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);
            ResultSetMetaData md = (ResultSetMetaData) stToMd.get(pstmt);
            return md.getPrecision(column);
        } catch (SQLException ex) {
            sqlEx = ex;
            return -1;
        }
    }

    public int getScale(int sind, int column) {
        sqlEx = null;

        try {
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);
            ResultSetMetaData md = (ResultSetMetaData) stToMd.get(pstmt);
            return md.getScale(column);
        } catch (SQLException ex) {
            sqlEx = ex;
            return -1;
        }
    }

    public int getColumnDisplaySize(int sind, int column) {
        sqlEx = null;

        try {
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);
            ResultSetMetaData md = (ResultSetMetaData) stToMd.get(pstmt);
            return md.getColumnDisplaySize(column);
        } catch (SQLException ex) {
            sqlEx = ex;
            return -1;
        }
    }

    /**
     * Maps true to 1 and false to 0. An error gives -1, as in the other is* methods below.
     */
    public int isCurrency(int sind, int column) {
        sqlEx = null;

        try {
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);
            ResultSetMetaData md = (ResultSetMetaData) stToMd.get(pstmt);
            if (md.isCurrency(column) == true) {
                return 1;
            }
            return 0;
        } catch (SQLException ex) {
            sqlEx = ex;
            return -1;
        }
    }

    /**
     * Passes on the JDBC codes: 0 means no nulls, 1 means nullable, 2 means unknown. An error
     * gives -1.
     */
    public int isNullable(int sind, int column) {
        sqlEx = null;

        try {
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);
            ResultSetMetaData md = (ResultSetMetaData) stToMd.get(pstmt);
            return md.isNullable(column);
        } catch (SQLException ex) {
            sqlEx = ex;
            return -1;
        }
    }

    public int isAutoIncrement(int sind, int column) {
        sqlEx = null;

        try {
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);
            ResultSetMetaData md = (ResultSetMetaData) stToMd.get(pstmt);
            if (md.isAutoIncrement(column) == true) {
                return 1;
            }
            return 0;
        } catch (SQLException ex) {
            sqlEx = ex;
            return -1;
        }
    }

    public int isCaseSensitive(int sind, int column) {
        sqlEx = null;

        try {
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);
            ResultSetMetaData md = (ResultSetMetaData) stToMd.get(pstmt);
            if (md.isCaseSensitive(column) == true) {
                return 1;
            }
            return 0;
        } catch (SQLException ex) {
            sqlEx = ex;
            return -1;
        }
    }

    public int isReadOnly(int sind, int column) {
        sqlEx = null;

        try {
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);
            ResultSetMetaData md = (ResultSetMetaData) stToMd.get(pstmt);
            if (md.isReadOnly(column) == true) {
                return 1;
            }
            return 0;
        } catch (SQLException ex) {
            sqlEx = ex;
            return -1;
        }
    }

    public String getColumnName(int sind, int column) {
        sqlEx = null;

        try {
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);
            ResultSetMetaData md = (ResultSetMetaData) stToMd.get(pstmt);
            return md.getColumnName(column);
        } catch (SQLException ex) {
            sqlEx = ex;
            return "";
        }
    }

    /**
     * Returns the same value as getColumnTypeName.
     */
    public String columnTypeName(int sind, int column) {
        sqlEx = null;

        try {
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);
            ResultSetMetaData md = (ResultSetMetaData) stToMd.get(pstmt);
            return md.getColumnTypeName(column);

        } catch (SQLException ex) {
            sqlEx = ex;
            return "";
        }
    }

    /**
     * Releases statement sind in this order: its output-parameter LOBs, its current result set,
     * its map entries, its list slot, the statement itself, and finally its index in each
     * connection's statement list.
     */
    public int removeStatement(int sind) {
        try {
            sqlEx = null;
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);

            if (pstmt instanceof CallableStatement) {

                // Only callable statements can have LOBs in stToLOB, so only they need that list
                // dropped.
                removeAllArgLOBs(sind);
            }

            ResultSet rs = (ResultSet) stToRs.get(pstmt);

            try {
                if (rs != null) {
                    // A result set present in rsList is released through removeResultSet, which
                    // closes it and drops its LOB list. Otherwise only the LOB list is dropped.
                    // Closing an already closed ResultSet is a no-op in JDBC.
                    int rind = rsList.indexOf(rs);
                    if (rind != -1) {
                        removeResultSet(rind);
                    } else {
                        rsToLOB.remove(rs);
                    }
                    rs.close();
                }
            } catch (Exception ex) {
                if (ex instanceof SQLException) {
                    sqlEx = (SQLException) ex;
                }
            }
            stToRs.remove(pstmt);
            stToMd.remove(pstmt);
            stToStrCont.remove(pstmt);

            // Nulling the slot lets addStatement hand the same index to the next statement
            // prepared.
            stmtList.set(sind, null);

            try {
                pstmt.close();
            } catch (Exception ex) {
                if (ex instanceof SQLException) {
                    sqlEx = (SQLException) ex;
                }
            }

            // The index is nulled in every connection's list. Otherwise a later removeConnection
            // could remove whichever statement reuses this slot.
            for (int ii = 0; ii < connList.size(); ii++) {
                if (connList.get(ii) == null) {
                    continue;
                }
                Connection c = (Connection) connList.get(ii);

                try {
                    ArrayList al = (ArrayList) connToSt.get(c);

                    if (al != null) {
                        for (int jj = 0; jj < al.size(); jj++) {
                            if (al.get(jj) == null) {
                                continue;
                            }
                            Integer ind = (Integer) al.get(jj);
                            if (ind.intValue() == sind) {
                                al.set(jj, null);
                            }
                        }
                    }
                } catch (Exception ex) {
                }
            }
            return 0;

        } catch (Exception ex) {
            if (ex instanceof SQLException) {
                sqlEx = (SQLException) ex;
            }
            return -1;
        }
    }

    /**
     * Closes the result set at rind, drops its LOB list, frees its slot and nulls its index in
     * each connection's list in connToRs.
     */
    public int removeResultSet(int rind) {
        try {
            ResultSet rs = (ResultSet) rsList.get(rind);
            rs.close();
            removeAllLOBs(rind);
        } catch (SQLException ex) {
            sqlEx = ex;
        }

        try {

            sqlEx = null;
            // Freeing the slot lets addResultSet and addRsToMap reuse the index.
            rsList.set(rind, null);

            for (int ii = 0; ii < connList.size(); ii++) {
                if (connList.get(ii) == null) {
                    continue;
                }
                Connection c = (Connection) connList.get(ii);

                try {
                    ArrayList al = (ArrayList) connToRs.get(c);

                    if (al != null) {
                        for (int jj = 0; jj < al.size(); jj++) {
                            if (al.get(jj) == null) {
                                continue;
                            }
                            Integer ind = (Integer) al.get(jj);
                            if (ind.intValue() == rind) {
                                al.set(jj, null);
                            }
                        }
                    }
                } catch (Exception ex) {
                }
            }
            return 0;

        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Closes every live connection and releases everything under it through removeConnection. The
     * return value is 0 whatever fails along the way.
     */
    public int closeAll() {
        Connection c;

        for (int ii = 0; ii < connList.size(); ii++) {
            if (connList.get(ii) == null) {
                continue;
            }
            c = (Connection) connList.get(ii);

            try {
                c.close();
            } catch (Exception ex) {
            }

            removeConnection(ii);
        }
        return 0;
    }

    /**
     * Closes the connection and any XAConnection behind it, then removes its statements and
     * metadata result sets, and finally frees its slot.
     */
    public int removeConnection(int connIndex) {
        try {
            Connection c = (Connection) connList.get(connIndex);

            try {
                c.close();
            } catch (Exception ex) {
            }
            XAConnection xac = (XAConnection) connToXA.remove(c);
            try {
                if (xac != null)
                    xac.close();
            } catch (Exception ex) {
            }

            ArrayList al = (ArrayList) connToSt.get(c);

            if (al != null) {
                // removeStatement nulls this same entry in al while the loop runs. Because it sets
                // rather than removes, the list size and the positions still to visit are
                // unchanged.
                for (int ii = 0; ii < al.size(); ii++) {
                    if (al.get(ii) == null) {
                        continue;
                    }
                    Integer sind = (Integer) al.get(ii);
                    removeStatement(sind.intValue());
                }
            }
            connToSt.remove(c);

            ArrayList rl = (ArrayList) connToRs.get(c);

            if (rl != null) {
                for (int ii = 0; ii < rl.size(); ii++) {
                    if (rl.get(ii) == null) {
                        continue;
                    }
                    Integer rind = (Integer) rl.get(ii);
                    removeResultSet(rind.intValue());
                }
            }
            connToRs.remove(c);
            // Freeing the slot lets addConnection reuse the index for the next connection.
            connList.set(connIndex, null);
            return 0;
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Failures return -1 without storing anything in sqlEx. commit and rollback below work the
     * same way.
     */
    public int setAutoCommit(int connIndex, boolean autoCommit) {
        try {
            Connection c = (Connection) connList.get(connIndex);
            c.setAutoCommit(autoCommit);
            return 0;
        } catch (Exception ex) {
            return -1;
        }
    }

    public int commitXA() {
        return -1;
    }

    public int rollbackXA() {
        return -1;
    }

    public int commit(int connIndex) {
        try {
            Connection c = (Connection) connList.get(connIndex);
            c.commit();
            return 0;
        } catch (Exception ex) {
            return -1;
        }
    }

    public int rollback(int connIndex) {
        try {
            Connection c = (Connection) connList.get(connIndex);
            c.rollback();
            return 0;
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Frees one LOB read from the statement's current result set and nulls its slot so addLOBToMap
     * can reuse the handle. When there is nothing to free, it returns 0.
     */
    public int removeLOB(int sind, int lobIndex) {
        try {
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);
            ResultSet rs = (ResultSet) stToRs.get(pstmt);

            if (rs == null) {
                return 0;
            }

            ArrayList al = (ArrayList) rsToLOB.get(rs);

            if (al == null) {
                return 0;
            }
            if (lobIndex >= al.size()) {
                return 0;
            }

            Object lob = al.get(lobIndex);

            // free is a JDBC 4.0 method that releases the LOB's resources. The object is unusable
            // afterwards.
            if (lob instanceof Clob) {
                ((Clob) lob).free();
            }
            if (lob instanceof Blob) {
                ((Blob) lob).free();
            }

            al.set(lobIndex, null);

            return 0;
        } catch (Exception ex_) {
            ex = ex_;
            return -1;
        }
    }

    /**
     * Works like removeLOB, but on the output-parameter LOBs of callable statement sind.
     */
    public int removeArgLOB(int sind, int lobIndex) {
        try {
            CallableStatement pstmt = (CallableStatement) stmtList.get(sind);
            ArrayList al = (ArrayList) stToLOB.get(pstmt);

            if (al == null) {
                return 0;
            }
            if (lobIndex >= al.size()) {
                return 0;
            }

            Object lob = al.get(lobIndex);

            if (lob instanceof Clob) {
                ((Clob) lob).free();
            }
            if (lob instanceof Blob) {
                ((Blob) lob).free();
            }

            al.set(lobIndex, null);

            return 0;
        } catch (Exception ex_) {
            ex = ex_;
            return -1;
        }
    }

    /**
     * Drops the whole LOB list of the result set at rsIndex. removeResultSet calls this after
     * closing that result set.
     */
    private void removeAllLOBs(int rsIndex) {
        try {
            ResultSet rs = (ResultSet) rsList.get(rsIndex);

            if (rs == null) {
                return;
            }

            ArrayList al = (ArrayList) rsToLOB.get(rs);

            if (al == null) {
                return;
            }

            al = null;

            rsToLOB.remove(rs);

            return;
        } catch (Exception ex_) {
            ex = ex_;
        }
    }

    /**
     * Drops the whole output-parameter LOB list of callable statement sind. removeStatement calls
     * this before closing the statement.
     */
    private void removeAllArgLOBs(int sind) {
        try {
            CallableStatement pstmt = (CallableStatement) stmtList.get(sind);

            if (pstmt == null) {
                return;
            }

            ArrayList al = (ArrayList) stToLOB.get(pstmt);

            if (al == null) {
                return;
            }

            al = null;

            stToLOB.remove(pstmt);

            return;
        } catch (Exception ex_) {
            ex = ex_;
        }
    }

    /**
     * Reuses the first null slot of the list, otherwise appends. For example, [b0, null, b2]
     * stores the new LOB at 1 and returns 1, and [b0, b1] appends and returns 2.
     */
    private int addLOBToMap(Object lob, Object rs) {
        ArrayList al;
        if (!rsToLOB.containsKey(rs)) {
            al = new ArrayList();
            rsToLOB.put(rs, al);
        } else {
            al = (ArrayList) rsToLOB.get(rs);
        }

        for (int ii = 0; ii < al.size(); ii++) {
            if (al.get(ii) == null) {
                al.set(ii, lob);
                return ii;
            }
        }
        al.add(lob);
        //return the index in LOB array
        return al.size() - 1;
    }

    /**
     * Same slot reuse as addLOBToMap, but the list is keyed by the callable statement in stToLOB.
     */
    private int addStLOBToMap(Object lob, Object rs) {
        ArrayList al;
        if (!stToLOB.containsKey(rs)) {
            al = new ArrayList();
            stToLOB.put(rs, al);
        } else {
            al = (ArrayList) stToLOB.get(rs);
        }

        for (int ii = 0; ii < al.size(); ii++) {
            if (al.get(ii) == null) {
                al.set(ii, lob);
                return ii;
            }
        }
        al.add(lob);
        //return the index in LOB array
        return al.size() - 1;
    }

    /**
     * Replaces the statement's current result set: the old one is released through
     * removeResultSet, then the new one goes into stToRs and the first free rsList slot. Its index
     * is not added to connToRs, so it is reached through removeStatement.
     */
    private void addRsToMap(Object st, Object rs) {
        ResultSet rs1 = (ResultSet) stToRs.get(st);
        if (rs1 != null) {
            int rind = rsList.indexOf(rs1);
            removeResultSet(rind);
        }

        stToRs.put(st, rs);
        for (int ii = 0; ii < rsList.size(); ii++) {
            if (rsList.get(ii) == null) {
                rsList.set(ii, rs);
                return;
            }
        }
        rsList.add(rs);
    }

    private void addMdToMap(Object st, Object md) {
        stToMd.put(st, md);
    }

    /**
     * Stores the statement in the first free slot of stmtList, or appends it, and records that
     * index under its connection.
     */
    private int addStatement(Object obj, Object conn) {
        for (int ii = 0; ii < stmtList.size(); ii++) {
            if (stmtList.get(ii) == null) {
                stmtList.set(ii, obj);
                addStToMap(conn, ii);
                return ii;
            }
        }
        stmtList.add(obj);
        addStToMap(conn, stmtList.size() - 1);
        return stmtList.size() - 1;
    }

    /**
     * Records statement index sind under conn, reusing the first null entry of that connection's
     * list.
     */
    private void addStToMap(Object conn, int sind) {
        ArrayList al;
        if (!connToSt.containsKey(conn)) {
            al = new ArrayList();
            connToSt.put(conn, al);
        } else {
            al = (ArrayList) connToSt.get(conn);
        }
        for (int jj = 0; jj < al.size(); jj++) {
            if (al.get(jj) == null) {
                al.set(jj, new Integer(sind));
                return;
            }
        }
        al.add(new Integer(sind));
    }

    /**
     * The int parameter picks this overload. It records rsList index rind under conn, reusing the
     * first null entry.
     */
    private void addRsToMap(Object conn, int rind) {
        ArrayList al;
        if (!connToRs.containsKey(conn)) {
            al = new ArrayList();
            connToRs.put(conn, al);
        } else {
            al = (ArrayList) connToRs.get(conn);
        }
        for (int jj = 0; jj < al.size(); jj++) {
            if (al.get(jj) == null) {
                al.set(jj, new Integer(rind));
                return;
            }
        }
        al.add(new Integer(rind));
    }

    /**
     * Stores a metadata result set in the first free rsList slot, or appends it, and records the
     * index under its connection.
     */
    private int addResultSet(Object obj, Object conn) {
        for (int ii = 0; ii < rsList.size(); ii++) {
            if (rsList.get(ii) == null) {
                rsList.set(ii, obj);
                addRsToMap(conn, ii);
                return ii;
            }
        }
        rsList.add(obj);
        addRsToMap(conn, rsList.size() - 1);
        return rsList.size() - 1;
    }

    /**
     * Stores the connection in the first free slot or appends it. The returned index is the handle
     * every other method takes as connIndex.
     */
    private int addConnection(Object obj) {
        for (int ii = 0; ii < connList.size(); ii++) {
            if (connList.get(ii) == null) {
                connList.set(ii, obj);
                return ii;
            }
        }
        connList.add(obj);
        return connList.size() - 1;
    }

    /**
     * Returns the same value as columnCount, from the same cached metadata.
     */
    public int getColumnCount(int sind) {
        sqlEx = null;

        try {
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);
            ResultSetMetaData md = (ResultSetMetaData) stToMd.get(pstmt);
            return md.getColumnCount();
        } catch (SQLException ex) {
            sqlEx = ex;
            return -1;
        }
    }

    /**
     * Asks the driver for parameter metadata on every call. Nothing is cached, unlike the column
     * methods.
     */
    public int getParameterCount(int sind) {
        sqlEx = null;

        try {
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);

            ParameterMetaData pmd = pstmt.getParameterMetaData();

            return pmd.getParameterCount();
        } catch (SQLException ex) {
            sqlEx = ex;
            return -1;
        }
    }

    public String getParameterClassName(int sind, int pnumber) {
        sqlEx = null;

        try {
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);

            ParameterMetaData pmd = pstmt.getParameterMetaData();

            return pmd.getParameterClassName(pnumber);
        } catch (SQLException ex) {
            sqlEx = ex;
            return "";
        }
    }

    public String getParameterTypeName(int sind, int pnumber) {
        sqlEx = null;

        try {
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);

            ParameterMetaData pmd = pstmt.getParameterMetaData();

            return pmd.getParameterTypeName(pnumber);
        } catch (SQLException ex) {
            sqlEx = ex;
            return "";
        }
    }

    /**
     * Passes on the JDBC codes: 0 means unknown, 1 IN, 2 INOUT and 4 OUT. An error gives -1.
     */
    public int getParameterMode(int sind, int pnumber) {
        sqlEx = null;

        try {
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);

            ParameterMetaData pmd = pstmt.getParameterMetaData();

            return pmd.getParameterMode(pnumber);
        } catch (SQLException ex) {
            sqlEx = ex;
            return -1;
        }
    }

    public int getParameterType(int sind, int pnumber) {
        sqlEx = null;

        try {
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);

            ParameterMetaData pmd = pstmt.getParameterMetaData();

            return pmd.getParameterType(pnumber);
        } catch (SQLException ex) {
            sqlEx = ex;
            return -1;
        }
    }

    public int getParameterPrecision(int sind, int pnumber) {
        sqlEx = null;

        try {
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);

            ParameterMetaData pmd = pstmt.getParameterMetaData();

            return pmd.getPrecision(pnumber);
        } catch (SQLException ex) {
            sqlEx = ex;
            return -1;
        }
    }

    public int getParameterScale(int sind, int pnumber) {
        sqlEx = null;

        try {
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);

            ParameterMetaData pmd = pstmt.getParameterMetaData();

            return pmd.getScale(pnumber);
        } catch (SQLException ex) {
            sqlEx = ex;
            return -1;
        }
    }

    /**
     * Passes on the JDBC codes: 0 means no nulls, 1 means nullable, 2 means unknown.
     */
    public int isParameterNullable(int sind, int pnumber) {
        sqlEx = null;

        try {
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);

            ParameterMetaData pmd = pstmt.getParameterMetaData();

            return pmd.isNullable(pnumber);
        } catch (SQLException ex) {
            sqlEx = ex;
            return -1;
        }
    }

    /**
     * Maps true to 1 and false to 0, with -1 on error.
     */
    public int isParameterSigned(int sind, int pnumber) {
        sqlEx = null;

        try {
            PreparedStatement pstmt = (PreparedStatement) stmtList.get(sind);

            ParameterMetaData pmd = pstmt.getParameterMetaData();

            return pmd.isSigned(pnumber) ? 1 : 0;
        } catch (SQLException ex) {
            sqlEx = ex;
            return -1;
        }
    }

    /**
     * Returns the statement's stmtList index, which every statement method takes as sind, or -1 on
     * failure. The index is also recorded under its connection.
     */
    public int prepareStatement(int connIndex, String sql) {
        sqlEx = null;
        int res = -1;
        try {
            Connection c = (Connection) connList.get(connIndex);
            PreparedStatement pstmt = c.prepareStatement(sql);
            res = addStatement(pstmt, c);
        } catch (SQLException ex) {
            sqlEx = ex;
        }
        return res;
    }

    /**
     * Prepares with RETURN_GENERATED_KEYS, so that getGeneratedKeys can read the keys after
     * execUpdate or execute.
     */
    public int prepareStatementGK(int connIndex, String sql) {
        sqlEx = null;
        int res = -1;
        try {
            Connection c = (Connection) connList.get(connIndex);

            PreparedStatement pstmt = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            res = addStatement(pstmt, c);
        } catch (SQLException ex) {
            sqlEx = ex;
        }
        return res;
    }

    public String getDatabaseProductName(int connIndex) {
        sqlEx = null;
        String res = "";
        try {
            Connection c = (Connection) connList.get(connIndex);
            DatabaseMetaData dmd = c.getMetaData();
            return dmd.getDatabaseProductName();
        } catch (SQLException ex) {
            sqlEx = ex;
            return res;
        }
    }

    /**
     * JDBC returns a single space when the database does not support quoting identifiers.
     */
    public String getIdentifierQuoteString(int connIndex) {
        sqlEx = null;
        String res = "";
        try {
            Connection c = (Connection) connList.get(connIndex);
            DatabaseMetaData dmd = c.getMetaData();
            return dmd.getIdentifierQuoteString();
        } catch (SQLException ex) {
            sqlEx = ex;
            return res;
        }
    }

    /**
     * Callable statements share stmtList with prepared ones, so every setter and execute method
     * also works on them.
     */
    public int prepareCall(int connIndex, String sql) {
        sqlEx = null;
        int res = -1;
        try {
            Connection c = (Connection) connList.get(connIndex);
            CallableStatement pstmt = c.prepareCall(sql);
            res = addStatement(pstmt, c);
        } catch (SQLException ex) {
            sqlEx = ex;
        }
        return res;
    }

    /**
     * Returns 1 if the connection is valid, 0 if it is not, and -1 on error. The default timeout
     * is 15 seconds.
     */
    public int isValid(int connIndex) {
        sqlEx = null;
        int res = -1;
        int timeout = 15;
        try {
            Connection c = (Connection) connList.get(connIndex);
            // If the connection class's simple name contains "IfxSql", the timeout is 0, which
            // JDBC defines as no time limit.
            if (c.getClass().getSimpleName().contains("IfxSql")) {
                timeout = 0;
            }
            if (c.isValid(timeout)) {
                res = 1;
            } else {
                res = 0;
            }
        } catch (SQLException ex) {
            sqlEx = ex;
        }
        return res;
    }

    public int setXAMode(int mode) {
        return -1;
    }
}
