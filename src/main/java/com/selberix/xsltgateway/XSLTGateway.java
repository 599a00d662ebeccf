/*
 * Serves XSLT requests that arrive as messages. processRequest reads a request type and its fields
 * from inMessage.wire and builds a Transformer, either from a stylesheet file or byte array or
 * from Templates cached in templateMap under a caller-chosen name. It then runs the transform and
 * writes the result after the reply header. While a transform runs, the same connection also
 * carries warnings, errors, entity lookups and extension-function calls (evaluate); each writes
 * its own header, sends, and rewrites the SUCCESS header afterward. inMessage, outMessage and
 * callbackHandle are static, so the static evaluate methods use the connection of the latest
 * processRequest call.
 */
package com.selberix.xsltgateway;

import com.selberix.gateway.JavaGateway;
import com.selberix.jdbc.CacheBufferRO;
import com.selberix.jdbc.InStream;
import com.selberix.jdbc.LogFileStream;
import com.selberix.jdbc.OutStream;
import com.selberix.jdbc.SysListProxy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Main interface for the XSLT Gateway 
 */
@SuppressWarnings("unchecked")
public class XSLTGateway implements ErrorListener, URIResolver{
	// Message types
	private static final int SUCCESS = 0x01 ;
	/**
	 * Each code is both a request ID read from the incoming wire and a header ID written back;
	 * transform replies reuse the request code as their header.
	 */
	private static final int COMPILE_FILE = 0x02 ;
	private static final int COMPILE_STREAM = 0x03 ;
	private static final int INVOKE_CALLBACK = 0x04 ;
	private static final int RESOLVE_ENTITY = 0x05 ;
	private static final int WARNING = 0x06 ;
	private static final int ERROR = 0x07 ;
	private static final int FATAL_ERROR = 0x08 ;
	private static final int TRANSFORM_FILE_FILE_FILE = 0x09;
	private static final int TRANSFORM_FILE_COMPILED_FILE = 0x0A ;
	private static final int TRANSFORM_STREAM_STREAM_STREAM = 0x0B ;
	private static final int TRANSFORM_STREAM_COMPILED_STREAM = 0x0C ;
	private static final int TRANSFORM_STRING_COMPILED_STRING =	0x0D ;
	private static final int RELEASE_COMPILED_XSLT = 0x0E ;
	
	/**
	 * Filled by initSaxonMessageEmitter; if any lookup fails they stay null, and the invoke calls
	 * in transformFile and transformStream then throw, which processRequest reports as
	 * FATAL_ERROR.
	 */
	private static Method setMessageEmitter = null;
	private static Class controllerClass = null;
	private static Object messageWarner = null;
   
	/**
	 * Static, so it is shared by every instance, as is the listener and resolver that
	 * setErrorListener installs on it.
	 */
	private static TransformerFactory transformerFactory;
	private Transformer transformer;
	/**
	 * Per instance and keyed by the name sent on the wire; putting an existing name replaces the
	 * earlier Templates.
	 */
	private Map<String,Templates> templateMap = new HashMap<String,Templates>();
	private static InStream inMessage;
	private static OutStream outMessage;
	
	private static String callbackHandle;
	private String errorHandler, entityResolver;
	private CacheBufferRO parameters;			 // points to the $listbuild containing the parameters
	private String fileSource, fileXSL, fileTarget;
	private byte[] streamSource, streamXSL;
	private String compiledStyleSheetXSL;
	private String stringSource;

	static
	{
	    // The property must be set before newInstance so the factory lookup selects the Saxon
	    // implementation; it also applies to later newInstance calls in the same JVM.
	    System.setProperty("javax.xml.transform.TransformerFactory", "net.sf.saxon.TransformerFactoryImpl");
		transformerFactory = TransformerFactory.newInstance();
		initSaxonMessageEmitter();	}
	
   public synchronized void processRequest(
			InStream im,
			OutStream om,
			LogFileStream logFile) throws Exception {
			
		// Clears only the source, stylesheet and name fields; callbackHandle, entityResolver,
		// parameters and errorHandler keep old values until readArguments or a compile request
		// overwrites them.
		reset();
		inMessage = im;outMessage = om;
		
		if (logFile != null) {
			logFile.logApi(" >> MESSAGE: ");
		}
		
		int requestType = inMessage.wire.getID();
		
		if (logFile != null) {
			logFile.logApi("  Request type: " + requestType);
		}
		
		// Compile and release requests send just this header; transform paths replace it with
		// their own request code once the transform succeeds.
		SysListProxy.writeHeader(outMessage.wire, SUCCESS, JavaGateway.MESSAGE_XSLT);
		
		try{
			if (requestType == TRANSFORM_FILE_FILE_FILE || requestType == TRANSFORM_FILE_COMPILED_FILE )
			{
				fileSource = inMessage.wire.getString();
				if (requestType == TRANSFORM_FILE_FILE_FILE){
					fileXSL = inMessage.wire.getString();
					fileTarget = inMessage.wire.getString();
					readArguments(inMessage.wire);
					// The stylesheet is compiled again on each such request and never stored in
					// templateMap.
					transformer = transformerFactory.newTransformer(parserSource(new StreamSource(new File(fileXSL))));
				}else{
					compiledStyleSheetXSL = inMessage.wire.getString();
					fileTarget = inMessage.wire.getString();
					readArguments(inMessage.wire);
					// If the name is not cached, get returns null and the resulting exception
					// reaches the catch below, which reports it as FATAL_ERROR.
					transformer = templateMap.get(compiledStyleSheetXSL).newTransformer();
				}
				transformFile(requestType);
			}
			else if (requestType == TRANSFORM_STREAM_STREAM_STREAM || requestType == TRANSFORM_STREAM_COMPILED_STREAM)
			{
				streamSource = inMessage.wire.getByteArray();
				if (requestType == TRANSFORM_STREAM_STREAM_STREAM){
					streamXSL = inMessage.wire.getByteArray();
					readArguments(inMessage.wire);
					transformer = transformerFactory.newTransformer(parserSource(new StreamSource(new ByteArrayInputStream(streamXSL))));
				}else{
					compiledStyleSheetXSL = inMessage.wire.getString();
					readArguments(inMessage.wire);
					Templates template = templateMap.get(compiledStyleSheetXSL);
					// A missing name is reported through fatalError, which sends a FATAL_ERROR
					// message; the return then skips the final send.
					if (template != null){
						transformer = template.newTransformer();
					}else{
						fatalError(new TransformerException("Compiled style sheet not found."));
						return;
					}
				}
				byte[] result = transformStream(requestType);
				// The length goes first so the receiver knows how many raw bytes follow.
				SysListProxy.setInteger(outMessage.wire, result.length);
				SysListProxy.setRawBytes(outMessage.wire, result);
			}
			else if (requestType == TRANSFORM_STRING_COMPILED_STRING)
			{
				stringSource 		= inMessage.wire.getString();
				compiledStyleSheetXSL	= inMessage.wire.getString();
				readArguments(inMessage.wire); //Reads the transformer arguments into fields
				transformer			= templateMap.get(compiledStyleSheetXSL).newTransformer();
				String result = transformString(requestType);
				SysListProxy.setString(outMessage.wire, result);
			}
			else if (requestType == COMPILE_FILE)
			{
		      	fileXSL = inMessage.wire.getString();
				compiledStyleSheetXSL = inMessage.wire.getString();
				errorHandler = inMessage.wire.getString();
				// errorHandler is read before compiling so any error reported during compile
				// carries the current handler.
				templateMap.put(compiledStyleSheetXSL, compile(new StreamSource(new File(fileXSL))));
			}
			else if (requestType == COMPILE_STREAM)
			{
		      	streamXSL = inMessage.wire.getByteArray();
				compiledStyleSheetXSL = inMessage.wire.getString();
				errorHandler = inMessage.wire.getString();
				templateMap.put(compiledStyleSheetXSL,  compile(new StreamSource(new ByteArrayInputStream(streamXSL))));
			}
			else if (requestType == RELEASE_COMPILED_XSLT)
			{
		      	compiledStyleSheetXSL = inMessage.wire.getString();
				errorHandler = inMessage.wire.getString();
				// Removing a name that is not in the map has no effect.
				templateMap.remove(compiledStyleSheetXSL);
			}
			 
		} catch(Throwable e){
			reportError(e,FATAL_ERROR);
			if (logFile != null)
			{
				logFile.logApi(" << MESSAGE");
			}	
			return;	
		}
		outMessage.send(0);
		
		if (logFile != null) {
			logFile.logApi(" << MESSAGE");
		}
	}
	
	 /**
	  * The three ErrorListener callbacks forward to the server; a failure while sending is
	  * rethrown as TransformerException so the transformer sees it.
	  */
	 public void warning(TransformerException exception) throws TransformerException {
		 try{
			 reportWarning(exception);
		 } catch(Exception ex){
			 throw new TransformerException(ex.getMessage());
		 }
	 }
	 public void error(TransformerException exception) throws TransformerException {
		 try{
			 reportError(exception,ERROR);
		 }catch(Exception ex){
			 throw new TransformerException(ex.getMessage());
		 }
	 } 
	 public void fatalError(TransformerException exception) throws TransformerException {
		 try{
			 reportError(exception,FATAL_ERROR);
		 }catch(Exception ex){
			 throw new TransformerException(ex.getMessage());
		 }
	 }
	
	/**
	 * Resolves entities by asking the server's entity resolver
	 */
	public Source resolve(String href, String base) throws TransformerException {
		byte [] retVal;
		try{
			// entityResolver comes from the last readArguments call.
			SysListProxy.writeHeader(outMessage.wire, RESOLVE_ENTITY, JavaGateway.MESSAGE_XSLT);
			SysListProxy.setString(outMessage.wire, this.entityResolver);
			// href and base go as two items; base is empty or null for a stylesheet read from a stream.
			SysListProxy.setString(outMessage.wire, href);
			SysListProxy.setString(outMessage.wire, base);
			outMessage.send(0);
			// The header is reset before reading the reply so the final reply of processRequest
			// starts from SUCCESS.
			SysListProxy.writeHeader(outMessage.wire, SUCCESS, JavaGateway.MESSAGE_XSLT);
			// Blocks until the server answers; the byte array in the answer becomes the resolved
			// document.
			inMessage.readMessage();
			retVal = inMessage.wire.getByteArray();
			return(new StreamSource(new ByteArrayInputStream(retVal)));
		}
		catch(Exception ex){
			throw new TransformerException(ex.getMessage());
		}
	}
	
	/**
	 * These methods deal with XSL extension functions 
	 */
	public static String evaluate(String str) throws Exception {
		// Overloads for one to ten strings, all forwarded to invokeEvaluate.
		return invokeEvaluate(str);
	}
	public static String evaluate(String str1, String str2) throws Exception {
		return invokeEvaluate(str1,str2);
	}
	public static String evaluate(String str1, String str2, String str3) throws Exception {
		return invokeEvaluate(str1,str2,str3);
	}
	public static String evaluate(String str1, String str2, String str3, String str4) throws Exception {
		return invokeEvaluate(str1,str2,str3,str4);
	}
	public static String evaluate(String str1, String str2, String str3, String str4, String str5) throws Exception {
		return invokeEvaluate(str1,str2,str3,str4,str5);
	}
	public static String evaluate(String str1, String str2, String str3, String str4, String str5, String str6) throws Exception {
		return invokeEvaluate(str1,str2,str3,str4,str5,str6);
	}
	public static String evaluate(String str1, String str2, String str3, String str4, String str5, String str6, String str7) throws Exception {
		return invokeEvaluate(str1,str2,str3,str4,str5,str6,str7);
	}
	public static String evaluate(String str1, String str2, String str3, String str4, String str5, String str6, String str7, String str8) throws Exception {
		return invokeEvaluate(str1,str2,str3,str4,str5,str6,str7,str8);
	}
	public static String evaluate(String str1, String str2, String str3, String str4, String str5, String str6, String str7, String str8, String str9) throws Exception {
		return invokeEvaluate(str1,str2,str3,str4,str5,str6,str7,str8,str9);
	}
	public static String evaluate(String str1, String str2, String str3, String str4, String str5, String str6, String str7, String str8, String str9, String str10) throws Exception {
		return invokeEvaluate(str1,str2,str3,str4,str5,str6,str7,str8,str9,str10);
	}
	
	/**
	 * Because transformerFactory is static, the instance that calls this last receives errors and
	 * URI lookups for every instance.
	 */
	public void setErrorListener(){
	    transformerFactory.setErrorListener(this);
	    transformerFactory.setURIResolver(this);
	}

	/**
	 * Sends callbackHandle, then the count, then each value; for example evaluate("a","b") sends
	 * 2, "a", "b". The first string of the server's reply is the function's result.
	 */
	private static String invokeEvaluate(String ... values) throws Exception{
		SysListProxy.writeHeader(outMessage.wire, INVOKE_CALLBACK, JavaGateway.MESSAGE_XSLT);
		SysListProxy.setString(outMessage.wire, callbackHandle);
		SysListProxy.setInteger(outMessage.wire, values.length);
		for(int i=0;i<values.length;i++){
			SysListProxy.setString(outMessage.wire, values[i]);
		}
		outMessage.send(0);
		SysListProxy.writeHeader(outMessage.wire, SUCCESS, JavaGateway.MESSAGE_XSLT);
		inMessage.readMessage();
		return inMessage.wire.getString();
	}

	private void transformFile(int requestType) throws Exception {
	    setParameters ();
	    transformer.setErrorListener(this);
	    // The cast and reflective call route xsl:message output to the MessageWarner, which writes
	    // to System.err.
	    setMessageEmitter.invoke(controllerClass.cast(transformer), messageWarner);
	    transformer.transform(parserSource(new StreamSource(new File(fileSource))),new StreamResult(new File(fileTarget)));
	    // Only runs if the transform did not throw; the file reply carries nothing but this
	    // header.
	    SysListProxy.writeHeader(outMessage.wire, requestType, JavaGateway.MESSAGE_XSLT);
	}

	private byte[] transformStream(int requestType) throws Exception {
	    ByteArrayOutputStream output = new ByteArrayOutputStream();
	    setParameters ();
	    transformer.setErrorListener(this);
	    setMessageEmitter.invoke(controllerClass.cast(transformer), messageWarner);
	    transformer.transform(parserSource(new StreamSource(new ByteArrayInputStream(streamSource))),new StreamResult(output));
	    SysListProxy.writeHeader(outMessage.wire, requestType, JavaGateway.MESSAGE_XSLT);
	    return output.toByteArray();
	}

	private String transformString(int requestType) throws Exception {
	    StringWriter output = new StringWriter();
	    setParameters ();
	    // This path sets neither the error listener nor the message emitter, unlike transformFile
	    // and transformStream.
	    transformer.transform(parserSource(new StreamSource(new StringReader(stringSource))),new StreamResult(output));
	    SysListProxy.writeHeader(outMessage.wire, requestType, JavaGateway.MESSAGE_XSLT);
	    return output.toString();
	}

    private Templates compile(StreamSource source) throws Exception {
	    return transformerFactory.newTemplates(parserSource(source));
	}

    /**
     * Wraps the source in a namespace-aware SAX reader with external general entities, external
     * parameter entities and external DTD loading disabled; a new parser factory is created on
     * each call.
     */
    private static Source parserSource(StreamSource source) throws Exception {
	    InputSource input = SAXSource.sourceToInputSource(source);
	    SAXParserFactory spf = SAXParserFactory.newInstance();
	    spf.setNamespaceAware(true);
	    spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    XMLReader reader = spf.newSAXParser().getXMLReader();
	    return new SAXSource(reader, input);
	}
	
    /**
     * Field order on the wire is callback handle, entity resolver, parameter list, error handler;
     * the sender must use the same order.
     */
    private void readArguments(CacheBufferRO inWire) throws Exception{
		callbackHandle  = inWire.getString();
		entityResolver  = inWire.getString();
		parameters 		= inWire.getInnerList();
		errorHandler 	= inWire.getString();
	}

	/**
	 * Consumes the list as name/value pairs until isEnd; for example name "title" then value
	 * "Report" sets parameter title to "Report". The list is read only once, so a second call on
	 * the same list sets nothing.
	 */
	private void setParameters() throws Exception{
		if (parameters == null) return;
 		String name, value;

		while (!parameters.isEnd()) {
			name = parameters.getString();
			value = parameters.getString();
			transformer.setParameter(name,value);
		}
	}  

	
	private void reportWarning(TransformerException exception) throws Exception{
		SysListProxy.writeHeader(outMessage.wire, WARNING, JavaGateway.MESSAGE_XSLT);
		SysListProxy.setString(outMessage.wire, errorHandler);
		// The message is sent with a CRLF appended.
		SysListProxy.setString(outMessage.wire, exception.getMessage() + "\r\n");
		outMessage.send(0);
		SysListProxy.writeHeader(outMessage.wire, SUCCESS, JavaGateway.MESSAGE_XSLT);
	}
	
	private void reportError(Throwable exception,int type) throws Exception{
		SysListProxy.writeHeader(outMessage.wire, type, JavaGateway.MESSAGE_XSLT);
		SysListProxy.setString(outMessage.wire, errorHandler);
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        // The full stack trace text is sent, not only the message.
        exception.printStackTrace(new PrintStream(bs));
		SysListProxy.setString(outMessage.wire,bs.toString());
		outMessage.send(0);
		// The header is reset so the next reply starts from SUCCESS.
		SysListProxy.writeHeader(outMessage.wire, SUCCESS, JavaGateway.MESSAGE_XSLT);
	}
	
	private void reset(){
		fileSource = fileXSL = fileTarget = null;
		streamSource = streamXSL  = null;
		stringSource = compiledStyleSheetXSL = null;
	}
	
	/**
	 * Looks up Saxon classes by reflection and points a MessageWarner at System.err; any exception
	 * is ignored and leaves the fields unset.
	 */
	private static void initSaxonMessageEmitter()
	{
	    try {
		Class receiverClass = Class.forName("net.sf.saxon.event.Receiver");
		Class messageWarnerClass = Class.forName("net.sf.saxon.event.MessageWarner");
		controllerClass = Class.forName("net.sf.saxon.Controller");
		messageWarner = messageWarnerClass.newInstance();
		Method setOutputStream = messageWarnerClass.getMethod("setOutputStream", new Class[]{OutputStream.class});
		setOutputStream.invoke(messageWarner, new Object[]{System.err});
		setMessageEmitter =  controllerClass.getMethod("setMessageEmitter", new Class[]{receiverClass});
	    } catch (Exception e)
	    {
		
	    }		
	}
	
	/**
	 * Runs one transform straight through the factory with fixed paths, without parserSource,
	 * parameters or any messaging.
	 */
	public static void main(String[] args) throws Exception{
		String s = "C:/Projects/XSLT/HS/sample, patient.xml";
		String xsl = "C:/Projects/XSLT/HS/HITSP_C32-compiled.xsl";
		String t = "C:/Projects/XSLT/HS/target.xml";
		Transformer t1 = transformerFactory.newTransformer(new StreamSource(new File(xsl)));
			
		t1.transform(new StreamSource(new File(s)), new StreamResult(new File(t)));
	}	}
