/*
 * Decodes one client request, runs the matching operation on the given JDBCGateway and encodes the
 * result as a reply. processMessage reads an integer message id first and writes a gateway reply
 * header. A switch then reads that id's arguments in a fixed order and writes one typed value: a
 * string, integer, boolean or byte array. Row fetches instead write a run of values that ends in
 * -1. The state behind the integer arguments lives in JDBCGateway, and this class keeps none of
 * its own. The reply is sent through the OutStream only after the switch completes.
 */
package com.selberix.jdbcgateway;

import com.selberix.gateway.JavaGateway;
import com.selberix.jdbc.CacheBufferRO;
import com.selberix.jdbc.LogFileStream;
import com.selberix.jdbc.OutStream;
import com.selberix.jdbc.SysList;
import com.selberix.jdbc.SysListProxy;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class JDBCGatewayHelper
{
    /**
     * Message ids matched against the first integer of each request. Each case label in
     * processMessage uses one of these, so two constants with the same value would fail to compile
     * as duplicate labels. Changing a value changes which request a given client number selects.
     */
    private static final int GET_ERROR_TEXT = 1;
    private static final int GET_STRING = 2;
    private static final int SET_STRING = 3;
    private static final int SET_VALUE = 4;
    private static final int REGISTER_OUT_PARAMETER = 5;
    private static final int WAS_ERROR = 6;
    private static final int NEXT= 7;
    private static final int C_NEXT = 8;
    private static final int C_GET_STRING = 9;
    private static final int EXEC_UPDATE = 10;
    private static final int CONNECT = 11;
    private static final int CONNECT_WITH_PROP_STRING = 12;
    private static final int EXEC_QUERY = 13;
    private static final int GET_TABLES = 14;
    private static final int GET_COLUMNS = 15;
    private static final int GET_PRIMARY_KEYS = 16;
    private static final int GET_PROCEDURE_COLUMNS = 17;
    private static final int GET_PROCEDURES = 18;
    private static final int COLUMN_COUNT = 19;
    private static final int GET_COLUMN_TYPE = 20;
    private static final int GET_PRECISION = 21;
    private static final int GET_SCALE = 22;
    private static final int GET_COLUMN_NAME = 23;
    private static final int COLUMN_TYPE_NAME = 24;
    private static final int REMOVE_STATEMENT = 25;
    private static final int REMOVE_RESULT_SET = 26;
    private static final int CLOSE_ALL = 27;
    private static final int REMOVE_CONNECTION = 28;
    private static final int SET_AUTO_COMMIT = 29;
    private static final int COMMIT = 30;
    private static final int ROLLBACK = 31;
    private static final int GET_COLUMN_COUNT = 32;
    private static final int PREPARE_STATEMENT = 33;
    private static final int PREPARE_CALL = 34;
    private static final int GET_N_ROWS = 35;
    private static final int GET_ROWS = 36;
    private static final int SET_VALUES = 37;
    private static final int GET_UPDATE_COUNT = 38;
    private static final int GET_RESULT_SET = 39;
    private static final int GET_MORE_RESULTS = 40;
    private static final int EXECUTE = 41;
    private static final int STGETSTRING = 42;
    private static final int IS_CURRENCY = 43; 
    private static final int GET_COLUMN_TYPE_NAME = 44; 
    private static final int IS_NULLABLE = 45;
    private static final int GET_COLUMN_DISPLAY_SIZE = 46;
    private static final int IS_AUTOINCREMENT = 47;
    private static final int IS_CASESENSITIVE = 48;
    private static final int IS_READONLY = 49;
    private static final int STGETTIME = 50;
    private static final int STGETTIMESTAMP = 51;
    private static final int STGETDATE = 52;
    private static final int GET_ARG_RS = 53;
    private static final int GET_DB_NAME = 54;
    private static final int IS_XA = 55;
    private static final int SET_XA_MODE = 56;
    private static final int CONNECT_XA = 57;
    private static final int ROLLBACK_XA = 58;
    private static final int COMMIT_XA = 59;
    private static final int CGET_BLOB = 60;
    private static final int CGETBLOB_BYTES = 61;
    private static final int CGET_CLOB = 62;
    private static final int CGET_CLOB_SUBSTR = 63;  
    private static final int REMOVE_LOB = 64;
    private static final int GET_BLOB = 65;
    private static final int GETBLOB_BYTES = 66;
    private static final int GET_CLOB = 67;
    private static final int GET_CLOB_SUBSTR = 68;
    private static final int INIT_STR_CONT = 69;
    private static final int SET_BINARY_STREAM = 70;
    private static final int SET_CHARACTER_STREAM = 71;
    private static final int ADD_BYTE = 72;
    private static final int ADD_STRING = 73;
    private static final int RM_STR_CONT = 74;
    private static final int GET_PARAMETER_COUNT = 75;
    private static final int GET_PARAMETER_CLASS_NAME = 76;
    private static final int GET_PARAMETER_TYPE_NAME = 77;
    private static final int GET_PARAMETER_MODE = 78;
    private static final int GET_PARAMETER_TYPE = 79;
    private static final int GET_PARAMETER_PRECISION = 80;
    private static final int GET_PARAMETER_SCALE = 81;
    private static final int IS_PARAMETER_NULLABLE = 82;
    private static final int IS_PARAMETER_SIGNED = 83;
    private static final int GET_INDEX_INFO = 84;
    private static final int GET_CROSSREFERENCE = 85;
    private static final int GET_EXPORTED_KEYS = 86;
    private static final int GET_IMPORTED_KEYS = 87;
    private static final int GET_ARGBLOB = 88;
    private static final int GET_ARGCLOB = 89;
    private static final int REMOVE_ARGLOB = 90;
    private static final int GET_ARGBLOB_BYTES = 91;
    private static final int GET_ARGCLOB_SUBSTR = 92;
    private static final int SET_VALUE_DIRECT =93;
    private static final int PREPARE_STATEMENT_GK = 94;
    private static final int GET_GENERATED_KEYS = 95;
    private static final int GET_QUOTE_STRING = 96;
    private static final int GET_BINARY = 97;
    private static final int STGET_BINARY = 98;
    private static final int IS_VALID = 99;
    /**
     * Sits apart from the 1 to 99 run. It selects a case that only echoes a string and touches no
     * gateway state.
     */
    private static final int TEST = 1000;
    
    /**
     * Handles exactly one request per call: reads from inWire, writes to outMessage.wire, then
     * sends. Arguments are read strictly in wire order, so each case must read the same count and
     * types the sender wrote, or later reads in that case take the wrong data. Any exception from
     * the reader, the gateway or a result set propagates out before send is reached. No reply then
     * goes out for that request, and the closing log entry is skipped.
     */
    public static void processMessage(JDBCGateway jdbcGateway, CacheBufferRO inWire, OutStream outMessage, LogFileStream logFile) throws Exception
    {
        // i and rc are reused by many cases. All case labels share one switch block, so locals
        // first declared in an earlier case, such as i2, offset, ca_type, blen or ret, stay in
        // scope for later cases. Those later cases reassign them instead of redeclaring them.
        int i;
        int rc;

        // The reply is written to the wire held by the OutStream.
        SysList outWire = outMessage.wire;
        // A null logFile turns off all three log lines and leaves request handling unchanged.
        if (logFile != null)
            logFile.logApi(" >> MESSAGE: ");

        // The message type number set by the client.
        int messageId = inWire.getInt();
        if (logFile != null)
            logFile.logApi("  msgId: " + messageId);

        // Written before dispatch so that every reply, including TEST and the default case, has
        // the same header ahead of its payload.
        SysListProxy.writeHeader(outWire, JavaGateway.MESSAGE_JDBC_GATEWAY);
        switch (messageId)
        {
            // Requests with nothing after the id read nothing more from inWire. Besides this one,
            // these are WAS_ERROR, CLOSE_ALL, IS_XA, ROLLBACK_XA and COMMIT_XA.
            case GET_ERROR_TEXT: 
                SysListProxy.setString(outWire, jdbcGateway.getErrorText());
                break;
            case GET_STRING:
                i = inWire.getInt();
                // i2 is declared here and reused by later cases. Both ints are forwarded as read
                // with no range check here, so out-of-range values reach JDBCGateway exactly as
                // the client sent them.
                int i2 = inWire.getInt();
                SysListProxy.setString(outWire, jdbcGateway.getString(i, i2));
                break;
            case SET_STRING:
                i = inWire.getInt();
                i2 = inWire.getInt();
                String s = inWire.getString();
                SysListProxy.setInteger(outWire, jdbcGateway.setString(i, i2, s));
                break;
            case SET_VALUE:
                rc = 0;
                i = inWire.getInt();
                i2 = inWire.getInt();
                // The value is framed. An offset is read first, then the type int, and jump(len)
                // is called with that offset before the value itself is read. The type therefore
                // decides how the value that follows is decoded.
                int len = inWire.getOffsetThenNext();
                int ca_type = inWire.getInt();
                inWire.jump(len);
                // types -2 and -3 carry binary data
                if (ca_type == -2 || ca_type == -3)
                {
                    byte[] ba = inWire.getByteArray();
                    rc = jdbcGateway.setValueBinary(i, i2, ba);
                }
                else
                {
                    // Every type code other than -2 and -3, including any unrecognised one, is
                    // read as a string and passed along with its code, leaving the conversion to
                    // the gateway.
                    String str = inWire.getString();
                    rc = jdbcGateway.setValue(i, i2, str, ca_type);
                }
                // The gateway's int result is returned as it is; this method gives it no meaning
                // of its own.
                SysListProxy.setInteger(outWire, rc);
                break;
            // Sets several parameters of one statement in one request. i is the statement argument
            // and ii is the number of values held in an inner list.
            case SET_VALUES:
                i = inWire.getInt();
                int ii = inWire.getInt();    
                int offset;

                // Values are read from this inner list, not from inWire. Each element carries its
                // own offset and type framing, just as in SET_VALUE.
                CacheBufferRO list1 = inWire.getInnerList();

                rc = 0;
                // Parameter indexes are 1-based and follow list order: with ii = 3 the values go
                // to indexes 1, 2 and 3. An ii of zero or less skips the loop and replies 0.
                for (int j = 0; j < ii; j ++)
                {
                    offset = list1.getOffsetThenNext();
                    ca_type = list1.getInt();
                    list1.jump(offset);
                    if (ca_type == -2 || ca_type == -3)
                    {
                        byte[] ba = list1.getByteArray();
                        rc = jdbcGateway.setValueBinary(i, j+1, ba);
                    }
                    else
                    {
                        String sl = list1.getString();
                        rc = jdbcGateway.setValue(i, j+1, sl, ca_type);
                    }
                    offset = list1.getOffsetThenNext();
                    // Stops at the first nonzero result, so later values are not set and the reply
                    // carries that code. For example, if index 2 returns -1, index 3 is never
                    // touched and -1 is sent.
                    if (rc != 0)
                        break;
                }
                SysListProxy.setInteger(outWire, rc);
                break;
            // Unlike SET_VALUE, the value string comes before its type, with no offset framing and
            // no binary branch. Every value here is therefore passed as a string.
            case SET_VALUE_DIRECT:
                i = inWire.getInt();
                i2 = inWire.getInt();
                String value =  inWire.getString();
                ca_type = inWire.getInt();
                rc = jdbcGateway.setValueDirect(i,i2,value,ca_type);
                SysListProxy.setInteger(outWire, rc); 
                break;
            case REGISTER_OUT_PARAMETER:
                i = inWire.getInt();
                i2 = inWire.getInt();
                int current = inWire.getInt();
                SysListProxy.setInteger(outWire, jdbcGateway.registerOutParameter(i, i2, current));
                break;
            case WAS_ERROR:
                SysListProxy.setBoolean(outWire, jdbcGateway.wasError());
                break;
            // NEXT, C_NEXT, WAS_ERROR and IS_XA reply with booleans. The IS_* column and parameter
            // flags further down reply with integers, so the client must read the matching type
            // for each id.
            case NEXT:
                i = inWire.getInt();
                SysListProxy.setBoolean(outWire, jdbcGateway.next(i));
                break;
            case C_NEXT:
                i = inWire.getInt();
                SysListProxy.setBoolean(outWire, jdbcGateway.cnext(i));
                break;
            case C_GET_STRING:
                i = inWire.getInt();
                i2 = inWire.getInt();
                SysListProxy.setString(outWire, jdbcGateway.cgetString(i, i2));
                break;
            case EXEC_UPDATE:
                i = inWire.getInt();
                SysListProxy.setInteger(outWire, jdbcGateway.execUpdate(i));
                break;
            // The three strings are read in a fixed order: infor, user, then rolepassword.
            // CONNECT_WITH_PROP_STRING and CONNECT_XA reuse infor and read a single property
            // string after it instead.
            case CONNECT:
                String infor = inWire.getString();
                String user = inWire.getString();
                String rolepassword = inWire.getString();
                SysListProxy.setInteger(outWire, jdbcGateway.connect(infor, user, rolepassword));
                break;
            case CONNECT_WITH_PROP_STRING:
                infor = inWire.getString();
                String propString = inWire.getString();
                SysListProxy.setInteger(outWire, jdbcGateway.connectWithPropString(infor, propString));
                break;
            case EXEC_QUERY:
                i = inWire.getInt();
                SysListProxy.setInteger(outWire, jdbcGateway.execQuery(i));
                break;
            case GET_TABLES:
                i = inWire.getInt();
                String catalog = inWire.getString();
                String schemaPattern = inWire.getString();
                String tableNamePattern = inWire.getString();
                // size is the number of table type strings that follow on the wire.
                int size = inWire.getInt();
                String[] types = null;
                // a size of -1 means no type filter
                if (size != -1) 
                {
                    // Any negative count other than -1 is rejected before anything is read as a
                    // type. The request then fails with an exception instead of a reply.
                    if (size < 0)
                        throw new IllegalArgumentException("Invalid type count: " + size);
                    List<String> typeList = new ArrayList<String>();
                    // With size 2, two strings are read into typeList and passed on as a
                    // two-element array. Size 0 gives an empty array, which differs from the null
                    // passed for -1.
                    for(int k=0; k<size; k++) 
                        typeList.add(inWire.getString());
                    types = typeList.toArray(new String[typeList.size()]);
                }
                SysListProxy.setInteger(outWire, jdbcGateway.getTables(i, catalog, schemaPattern, tableNamePattern, types));
                break;
            case GET_COLUMNS:
                // Catalog, schema, table and column patterns are read in that order. The string
                // variables declared in GET_TABLES are reused here and in the other metadata cases
                // that follow.
                i= inWire.getInt();
                catalog = inWire.getString();
                schemaPattern = inWire.getString();
                tableNamePattern = inWire.getString();
                String columnNamePattern = inWire.getString();
                SysListProxy.setInteger(outWire, jdbcGateway.getColumns(i, catalog, schemaPattern, tableNamePattern, columnNamePattern));
                break;
            case GET_PRIMARY_KEYS:
                i = inWire.getInt();
                catalog = inWire.getString();
                schemaPattern = inWire.getString();
                tableNamePattern = inWire.getString();
                SysListProxy.setInteger(outWire, jdbcGateway.getPrimaryKeys(i, catalog, schemaPattern, tableNamePattern));
                break;
            case GET_PROCEDURE_COLUMNS:
                i = inWire.getInt();
                catalog = inWire.getString();
                schemaPattern = inWire.getString();
                String procedureNamePattern = inWire.getString();
                columnNamePattern = inWire.getString();
                SysListProxy.setInteger(outWire, jdbcGateway.getProcedureColumns(i, catalog, schemaPattern, procedureNamePattern, columnNamePattern));
                break;
            case GET_PROCEDURES:
                i = inWire.getInt();
                catalog = inWire.getString();
                schemaPattern = inWire.getString();
                procedureNamePattern = inWire.getString();
                SysListProxy.setInteger(outWire, jdbcGateway.getProcedures(i, catalog, schemaPattern, procedureNamePattern));
                break;
            // COLUMN_COUNT and GET_COLUMN_COUNT take the same single int but call different
            // gateway methods, columnCount and getColumnCount. The row fetch cases use
            // getColumnCount.
            case COLUMN_COUNT:
                i = inWire.getInt();
                SysListProxy.setInteger(outWire, jdbcGateway.columnCount(i));
                break;
            // Column metadata requests read two ints and forward them unchanged. Type, precision
            // and scale come back as integers, while column and type names come back as strings.
            case GET_COLUMN_TYPE:
                i = inWire.getInt();
                i2 = inWire.getInt();
                SysListProxy.setInteger(outWire, jdbcGateway.getColumnType(i, i2));
                break;
            case GET_PRECISION:
                i = inWire.getInt();
                i2 = inWire.getInt();
                SysListProxy.setInteger(outWire, jdbcGateway.getPrecision(i, i2));
                break;
            case GET_SCALE:
                i = inWire.getInt();
                i2 = inWire.getInt();
                SysListProxy.setInteger(outWire, jdbcGateway.getScale(i, i2));
                break;
            case GET_COLUMN_NAME:
                i = inWire.getInt();
                i2 = inWire.getInt();
                SysListProxy.setString(outWire, jdbcGateway.getColumnName(i, i2));
                break;
            case COLUMN_TYPE_NAME:
                i = inWire.getInt();
                i2 = inWire.getInt();
                SysListProxy.setString(outWire, jdbcGateway.columnTypeName(i, i2));
                break;
            // Remove and close requests reply with the gateway's int. REMOVE_LOB and REMOVE_ARGLOB
            // read two ints, CLOSE_ALL reads none and the rest read one.
            case REMOVE_STATEMENT:
                i = inWire.getInt();
                SysListProxy.setInteger(outWire, jdbcGateway.removeStatement(i));
                break;
            case REMOVE_LOB:
                i = inWire.getInt();
                i2 = inWire.getInt();
                SysListProxy.setInteger(outWire, jdbcGateway.removeLOB(i, i2));
                break;
            case REMOVE_ARGLOB:
                i = inWire.getInt();
                i2 = inWire.getInt();
                SysListProxy.setInteger(outWire, jdbcGateway.removeArgLOB(i, i2));
                break;
            case REMOVE_RESULT_SET:
                i = inWire.getInt();
                SysListProxy.setInteger(outWire, jdbcGateway.removeResultSet(i));
                break;
            case CLOSE_ALL:
                SysListProxy.setInteger(outWire,jdbcGateway.closeAll());
                break;
            case REMOVE_CONNECTION:
                i = inWire.getInt();
                SysListProxy.setInteger(outWire,jdbcGateway.removeConnection(i));
                break;
            // autoCommit is read as a boolean after the int; the commit and rollback cases below
            // read only the int.
            case SET_AUTO_COMMIT:
                i = inWire.getInt();
                boolean autoCommit = inWire.getBoolean();
                SysListProxy.setInteger(outWire,jdbcGateway.setAutoCommit(i, autoCommit));
                break;
            case COMMIT:
                i = inWire.getInt();
                SysListProxy.setInteger(outWire, jdbcGateway.commit(i));
                break;
            case ROLLBACK:
                i = inWire.getInt();
                SysListProxy.setInteger(outWire, jdbcGateway.rollback(i));
                break;
            case GET_COLUMN_COUNT:
                i = inWire.getInt();
                SysListProxy.setInteger(outWire, jdbcGateway.getColumnCount(i));
                break;
            case PREPARE_STATEMENT:
                i =  inWire.getInt();
                String query = inWire.getString();
                SysListProxy.setInteger(outWire, jdbcGateway.prepareStatement(i, query));
                break;
            case PREPARE_CALL:
                i = inWire.getInt();
                query = inWire.getString();
                SysListProxy.setInteger(outWire, jdbcGateway.prepareCall(i,query));
                break;
            // The GET_, GET_ARG and CGET_ LOB variants read the same two ints and differ only in
            // the gateway method they call.
            case GET_BLOB:
                i = inWire.getInt();
                i2 = inWire.getInt();
                SysListProxy.setInteger(outWire, jdbcGateway.getBLOB(i,i2));
                break;
            case GET_ARGBLOB:
                i = inWire.getInt();
                i2 = inWire.getInt();
                SysListProxy.setInteger(outWire, jdbcGateway.getArgBLOB(i,i2));
                break;
            case CGET_BLOB:
                i = inWire.getInt();
                i2 = inWire.getInt();
                SysListProxy.setInteger(outWire, jdbcGateway.cgetBLOB(i,i2));
                break;
            case GET_CLOB:
                i = inWire.getInt();
                i2 = inWire.getInt();
                SysListProxy.setInteger(outWire, jdbcGateway.getCLOB(i,i2));
                break;
            case GET_ARGCLOB:   
                i = inWire.getInt();
                i2 = inWire.getInt();
                SysListProxy.setInteger(outWire, jdbcGateway.getArgCLOB(i,i2));
                break;
            case CGET_CLOB:   
                i = inWire.getInt();
                i2 = inWire.getInt();
                SysListProxy.setInteger(outWire, jdbcGateway.cgetCLOB(i,i2));
                break;
            // The byte and substring cases read two more ints after the first two, offset before
            // length, and forward them unchanged. Blob pieces come back as byte arrays and clob
            // pieces as strings.
            case GETBLOB_BYTES:
                i = inWire.getInt();
                i2 = inWire.getInt();
                offset = inWire.getInt();
                int blen = inWire.getInt();
                SysListProxy.setByte(outWire, jdbcGateway.getBLOBBytes(i,i2,offset,blen));
                break;
            case GET_ARGBLOB_BYTES:
                i = inWire.getInt();
                i2 = inWire.getInt();
                int aoffset = inWire.getInt();
                int ablen = inWire.getInt();
                SysListProxy.setByte(outWire, jdbcGateway.getArgBLOBBytes(i,i2,aoffset,ablen));
                break;
            case CGETBLOB_BYTES:
                i = inWire.getInt();
                i2 = inWire.getInt();
                int coffset = inWire.getInt();
                int cblen = inWire.getInt();
                SysListProxy.setByte(outWire, jdbcGateway.cgetBLOBBytes(i,i2,coffset,cblen));
                break;
            case GET_CLOB_SUBSTR:
                i = inWire.getInt();
                i2 = inWire.getInt();
                offset = inWire.getInt();
                blen = inWire.getInt();
                SysListProxy.setString(outWire, jdbcGateway.getCLOBSubstr(i,i2,offset,blen));
                break;
            case GET_ARGCLOB_SUBSTR:
                i = inWire.getInt();
                i2 = inWire.getInt();
                aoffset = inWire.getInt();
                ablen = inWire.getInt();
                SysListProxy.setString(outWire, jdbcGateway.getArgCLOBSubstr(i,i2,aoffset,ablen));
                break;
            case CGET_CLOB_SUBSTR:
                i = inWire.getInt();
                i2 = inWire.getInt();
                coffset = inWire.getInt();
                cblen = inWire.getInt();
                SysListProxy.setString(outWire, jdbcGateway.cgetCLOBSubstr(i,i2,coffset,cblen));
                break;
            // Fetches rows from the result set for i. Each row is encoded as numCols followed by
            // that many column strings, and a final -1 closes the list.
            case GET_ROWS:
                i = inWire.getInt();
                ResultSet rs = jdbcGateway.getRS(i);
                int numCols = jdbcGateway.getColumnCount(i);
                // rows are sent until the reply reaches its size limit
                while(outWire.getLength() < 24000 && rs.next())
                {
                    SysListProxy.setInteger(outWire, numCols);
                    for(int icols=0; icols<numCols; icols++) 
                    {
                        // ResultSet columns are 1-based, hence icols+1. Every value is sent in its
                        // string form, and getString yields null for an SQL NULL.
                        SysListProxy.setString(outWire, rs.getString(icols+1));
                    }
                }
                SysListProxy.setInteger(outWire, -1); // no more results
                break;
            // Sends at most numRows rows with the same encoding as GET_ROWS, but with no size
            // limit. A numRows of zero or less sends only the -1 terminator.
            case GET_N_ROWS:
                i = inWire.getInt();
                int numRows = inWire.getInt();
                rs = jdbcGateway.getRS(i);
                numCols = jdbcGateway.getColumnCount(i);
                // irows<numRows is tested before rs.next(), so once the requested count is reached
                // the cursor is not advanced again. With numRows 2 on five rows, rows 1 and 2 are
                // sent and the cursor stays on row 2 instead of skipping row 3.
                for(int irows=0; irows<numRows && rs.next(); irows++) 
                {
                    SysListProxy.setInteger(outWire, numCols);
                    for(int icols=0; icols<numCols; icols++) 
                    {
                        SysListProxy.setString(outWire, rs.getString(icols+1));
                    }
                }
                SysListProxy.setInteger(outWire, -1); // no more results
                break;
            case GET_UPDATE_COUNT:
                i = inWire.getInt();
                SysListProxy.setInteger(outWire, jdbcGateway.getUpdateCount(i));
                break;
            // GET_UPDATE_COUNT, GET_RESULT_SET, GET_MORE_RESULTS and EXECUTE each read a single
            // int and reply with the gateway's int unchanged.
            case GET_RESULT_SET:
                i = inWire.getInt();
                SysListProxy.setInteger(outWire, jdbcGateway.getResultSet(i));
                break;
            case GET_MORE_RESULTS:
                i = inWire.getInt();
                SysListProxy.setInteger(outWire, jdbcGateway.getMoreResults(i));
                break;
            case EXECUTE:
                i = inWire.getInt();
                SysListProxy.setInteger(outWire, jdbcGateway.execute(i));
                break;
            // STGETSTRING, STGETTIME, STGETTIMESTAMP and STGETDATE all reply with a string, so any
            // conversion of the value happens inside JDBCGateway.
            case STGETSTRING:
                i = inWire.getInt();
                i2 = inWire.getInt();
                SysListProxy.setString(outWire, jdbcGateway.stgetString(i,i2));
                break;
            // IS_CURRENCY, IS_READONLY, IS_AUTOINCREMENT, IS_CASESENSITIVE and IS_NULLABLE read
            // two ints and reply with integers, not booleans.
            case IS_CURRENCY:
                i = inWire.getInt();
                i2 = inWire.getInt();
                SysListProxy.setInteger(outWire, jdbcGateway.isCurrency(i,i2));
                break;
            case IS_READONLY: 
                i = inWire.getInt();
                i2 = inWire.getInt();
                SysListProxy.setInteger(outWire, jdbcGateway.isReadOnly(i, i2));
                break;
            case IS_AUTOINCREMENT:
                i = inWire.getInt();
                i2 = inWire.getInt();
                SysListProxy.setInteger(outWire, jdbcGateway.isAutoIncrement(i,i2));
                break;
            case IS_CASESENSITIVE:  
                i = inWire.getInt();
                i2 = inWire.getInt();
                SysListProxy.setInteger(outWire, jdbcGateway.isCaseSensitive(i,i2));
                break;
            // Reads one int and replies with a string, as GET_QUOTE_STRING does further down.
            case GET_DB_NAME:
                i = inWire.getInt();
                SysListProxy.setString(outWire, jdbcGateway.getDatabaseProductName(i));
                break;
            case STGETTIME:
                i = inWire.getInt();
                i2 = inWire.getInt();
                SysListProxy.setString(outWire, jdbcGateway.stgetTime(i,i2));
                break;
            case STGETTIMESTAMP:
                i = inWire.getInt();
                i2 = inWire.getInt();
                SysListProxy.setString(outWire, jdbcGateway.stgetTimestamp(i,i2));
                break;
            case STGETDATE:
                i = inWire.getInt();
                i2 = inWire.getInt();
                SysListProxy.setString(outWire, jdbcGateway.stgetDate(i,i2));
                break;
            case GET_ARG_RS:    
                i = inWire.getInt();
                int argIndex = inWire.getInt();
                SysListProxy.setInteger(outWire, jdbcGateway.getArgResultSet(i,argIndex));
                break;
            case IS_NULLABLE:   
                i = inWire.getInt();
                i2 = inWire.getInt();           
                SysListProxy.setInteger(outWire, jdbcGateway.isNullable(i,i2));
                break;
            case IS_XA:    
                SysListProxy.setBoolean(outWire, jdbcGateway.isXA());
                break;
            // Only one int is read. The XA connect, rollback and commit cases that follow read no
            // handle from the wire, so they act on state held inside JDBCGateway.
            case SET_XA_MODE:   
                i = inWire.getInt();
                SysListProxy.setInteger(outWire, jdbcGateway.setXAMode(i));
                break; 
            // Reads infor and a property string, the same layout as CONNECT_WITH_PROP_STRING, and
            // routes them to connectXA.
            case CONNECT_XA:    
                infor = inWire.getString();
                propString = inWire.getString();
                SysListProxy.setInteger(outWire, jdbcGateway.connectXA(infor,propString));
                break; 
            case ROLLBACK_XA:   
                SysListProxy.setInteger(outWire, jdbcGateway.rollbackXA());
                break;
            case COMMIT_XA: 
                SysListProxy.setInteger(outWire, jdbcGateway.commitXA());
                break;
            case GET_COLUMN_TYPE_NAME: 
                i = inWire.getInt();
                i2 = inWire.getInt();
                SysListProxy.setString(outWire, jdbcGateway.getColumnTypeName(i,i2));
                break;
                
            case GET_COLUMN_DISPLAY_SIZE:   
                i = inWire.getInt();
                i2 = inWire.getInt();
                SysListProxy.setInteger(outWire, jdbcGateway.getColumnDisplaySize(i,i2));               
                break;
            // The stream cases from here to RM_STR_CONT forward their ints, plus the bytes or
            // string where present. Each replies with the gateway's int, held in ret, which is
            // declared here and reused below.
            case INIT_STR_CONT: 
                i = inWire.getInt();
                int ret = jdbcGateway.initStrCont(i);
                SysListProxy.setInteger(outWire,ret);
                break;
            case SET_CHARACTER_STREAM:
                i = inWire.getInt();
                i2 = inWire.getInt();
                ret = jdbcGateway.setCharacterStream(i,i2);
                SysListProxy.setInteger(outWire,ret);
                break;
            case SET_BINARY_STREAM:
                i = inWire.getInt();
                i2 = inWire.getInt();
                ret = jdbcGateway.setBinaryStream(i, i2);
                SysListProxy.setInteger(outWire,ret);
                break;
            case ADD_BYTE:
                i = inWire.getInt();
                // The byte array is forwarded exactly as read; this method applies no length limit
                // to it.
                byte sb[] = inWire.getByteArray();
                ret = jdbcGateway.addBytes(i,sb);
                SysListProxy.setInteger(outWire,ret);
                break;
            case ADD_STRING:
                i = inWire.getInt();
                String s1 = inWire.getString();
                ret = jdbcGateway.addString(i,s1);
                SysListProxy.setInteger(outWire,ret);
                break;
            case RM_STR_CONT:
                i = inWire.getInt();
                ret = jdbcGateway.rmStrCont(i);
                SysListProxy.setInteger(outWire,ret);
                break;
            // Parameter metadata requests read a statement int and, apart from
            // GET_PARAMETER_COUNT, a second int. Class and type names come back as strings, and
            // every other answer, flags included, comes back as an integer.
            case GET_PARAMETER_COUNT:
                i = inWire.getInt();
                SysListProxy.setInteger(outWire,jdbcGateway.getParameterCount(i));
                break;
              
            case GET_PARAMETER_CLASS_NAME:  
                i = inWire.getInt();
                i2 = inWire.getInt();   // The parameterIndex argument is the first parameter is 1, the second is 2,
                String s2 = jdbcGateway.getParameterClassName(i,i2);    
                SysListProxy.setString(outWire,s2);
                break; 
            case IS_PARAMETER_SIGNED:   
                i = inWire.getInt();
                i2 = inWire.getInt();   // The parameterIndex argument is the first parameter is 1, the second is 2,
                SysListProxy.setInteger(outWire,jdbcGateway.isParameterSigned(i,i2)); 
                break; 
            case GET_PARAMETER_MODE:    
                i = inWire.getInt();
                i2 = inWire.getInt();
                SysListProxy.setInteger(outWire,jdbcGateway.getParameterMode(i,i2));
                break; 
            case GET_PARAMETER_PRECISION: 
                i = inWire.getInt();
                i2 = inWire.getInt(); // The parameterIndex argument is the first parameter is 1, the second is 2,
                SysListProxy.setInteger(outWire,jdbcGateway.getParameterPrecision(i,i2));
                break;
            case GET_PARAMETER_TYPE:    
                i = inWire.getInt();
                i2 = inWire.getInt(); // The parameterIndex argument is the first parameter is 1, the second is 2,
                SysListProxy.setInteger(outWire,jdbcGateway.getParameterType(i,i2));
                break; 
            case GET_PARAMETER_TYPE_NAME:   
                i = inWire.getInt();
                i2 = inWire.getInt(); // The parameterIndex argument is the first parameter is 1, the second is 2,
                s2 = jdbcGateway.getParameterTypeName(i,i2);
                SysListProxy.setString(outWire,s2);
                break;
            case IS_PARAMETER_NULLABLE: 
                i = inWire.getInt();
                i2 = inWire.getInt(); // The parameterIndex argument is the first parameter is 1, the second is 2,
                SysListProxy.setInteger(outWire,jdbcGateway.isParameterNullable(i, i2));
                break; 
            case GET_PARAMETER_SCALE:   
                i = inWire.getInt();
                i2 = inWire.getInt();
                SysListProxy.setInteger(outWire,jdbcGateway.getParameterScale(i, i2));
                break;
            // The arguments are read as three strings, then two booleans. a1 to a3 are declared
            // here and reused by the key cases below.
            case GET_INDEX_INFO:    
                i = inWire.getInt();             
                String a1 = inWire.getString(); // catalog
                String a2 = inWire.getString(); // schema
                String a3 = inWire.getString(); // table
                boolean b1 = inWire.getBoolean(); // unique
                boolean b2 = inWire.getBoolean();  // approx                
                SysListProxy.setInteger(outWire,jdbcGateway.getIndexInfo(i,a1,a2,a3,b1,b2));
                break; 
            // Six strings follow i and are passed in the order read. The sender must therefore
            // write the three parent names before the three foreign ones.
            case GET_CROSSREFERENCE:    
                i = inWire.getInt();             
                a1 = inWire.getString(); // parent catalog
                a2 = inWire.getString(); // parent schema
                a3 = inWire.getString(); // parent table
                String a4 = inWire.getString(); // foreign catalog
                String a5 = inWire.getString(); // foreign schema
                String a6 = inWire.getString(); // foreign table
                SysListProxy.setInteger(outWire,jdbcGateway.getCrossReference(i,a1,a2,a3,a4,a5,a6));
                break; 
            case GET_EXPORTED_KEYS: 
                i = inWire.getInt();             
                a1 = inWire.getString(); // catalog
                a2 = inWire.getString(); // schema
                a3 = inWire.getString(); // table
                SysListProxy.setInteger(outWire,jdbcGateway.getExportedKeys(i,a1,a2,a3));
                break; 
            case GET_IMPORTED_KEYS: 
                i = inWire.getInt();             
                a1 = inWire.getString(); // catalog
                a2 = inWire.getString(); // schema
                a3 = inWire.getString(); // table
                SysListProxy.setInteger(outWire,jdbcGateway.getImportedKeys(i,a1,a2,a3));
                break;
            // Same layout as PREPARE_STATEMENT, a statement int followed by SQL text, but sent to
            // prepareStatementGK.
            case PREPARE_STATEMENT_GK:  
                i =  inWire.getInt();
                String sql = inWire.getString();
                SysListProxy.setInteger(outWire,jdbcGateway.prepareStatementGK(i, sql));
                break;
            case GET_GENERATED_KEYS:    
                i = inWire.getInt();
                SysListProxy.setInteger(outWire,jdbcGateway.getGeneratedKeys(i));
                break;
            case GET_QUOTE_STRING:  
                i = inWire.getInt();
                SysListProxy.setString(outWire,jdbcGateway.getIdentifierQuoteString(i));
                break;
            // GET_BINARY and STGET_BINARY reply with setByte rather than as strings, so the values
            // reach the client as raw bytes with no text conversion.
            case GET_BINARY: 
                i = inWire.getInt();
                i2 = inWire.getInt();   
                byte bs[] = jdbcGateway.getBinary(i, i2);     
                SysListProxy.setByte(outWire,bs );
                break;
            case STGET_BINARY: 
                i = inWire.getInt();
                i2 = inWire.getInt();   
                byte sbs[] = jdbcGateway.stgetBinary(i, i2);    
                SysListProxy.setByte(outWire,sbs );
                break;
            case IS_VALID:     
                i = inWire.getInt();
                SysListProxy.setInteger(outWire,jdbcGateway.isValid(i));
                break;
            // Touches no gateway state, so it tests only the request and reply path.
            case TEST:     
                String str2 = inWire.getString();  
                SysListProxy.setString(outWire,"Test message: " + str2);
                break;
            // Any other message id echoes its string argument back.
            default:    
                // A string is read even for an unknown id, so the reply to any such request is a
                // string.
                String sss = inWire.getString();
                SysListProxy.setString(outWire,"Unkown message: " + sss);      

        }
        // OutStream now responsible for sending the wire to the client 
        outMessage.send(0);
        // Logged only after send returns; if send throws, this closing entry is not written.
        if (logFile != null)
            logFile.logApi(" << MESSAGE");
    }
}
