/*
 * Keeps class and method definitions as handles typed Object, which the caller fills through
 * setters and finally renders with saveAsString; nothing is written before that. Scalar setters
 * replace earlier values, while parameters and methods accumulate and are written in the order
 * they were added. A handle of the wrong kind fails its cast with ClassCastException.
 */
package com.selberix.util;

import java.util.ArrayList;
import java.util.List;

/// Builds the host's class definition as XML text: the class with its Super list,
/// ProcedureBlock and System keywords, Parameters with their Default, and Methods
/// with ClassMethod, FormalSpec, ReturnType and Implementation.
public class XMLClassGenerator {

	/**
	 * Fields left null are omitted from the XML, and a system level of 0 drops the System element.
	 */
	private static class ClassDefinition {
		String name;
		String supers;
		boolean procedureBlock;
		int system;
		List<String[]> parameters = new ArrayList<String[]>();
		List<MethodDefinition> methods = new ArrayList<MethodDefinition>();
	}

	/**
	 * Null fields are omitted, and ClassMethod appears only when classMethod is true.
	 */
	private static class MethodDefinition {
		String name;
		boolean classMethod;
		String formalSpec;
		String returnType;
		String body;
	}

	public Object createEmptyClass(String name) {
		ClassDefinition classDef = new ClassDefinition();
		classDef.name = name;
		return classDef;
	}

	public void useProcedureBlock(Object classDef, boolean use) {
		((ClassDefinition) classDef).procedureBlock = use;
	}

	public void defineSystem(Object classDef, int level) {
		((ClassDefinition) classDef).system = level;
	}

	/**
	 * Replaces any earlier value; the text becomes one Super element exactly as given.
	 */
	public void addSuper(Object classDef, String supers) {
		((ClassDefinition) classDef).supers = supers;
	}

	/// A null value is a parameter without a Default.
	public void createParameter(Object classDef, String name, String value) {
		((ClassDefinition) classDef).parameters.add(new String[] { name, value });
	}

	public void createParameter(Object classDef, String name, int value) {
		createParameter(classDef, name, Integer.toString(value));
	}

	public void createParameter(Object classDef, String name, boolean value) {
		createParameter(classDef, name, value ? "1" : "0");
	}

	/**
	 * The method joins the class at once, so later define calls on the handle still reach the XML.
	 */
	public Object createMethod(Object classDef, String name) {
		MethodDefinition method = new MethodDefinition();
		method.name = name;
		((ClassDefinition) classDef).methods.add(method);
		return method;
	}

	public void defineReturnType(Object method, String type) {
		((MethodDefinition) method).returnType = type;
	}

	public void defineIsStatic(Object method, boolean isStatic) {
		((MethodDefinition) method).classMethod = isStatic;
	}

	public void defineArguments(Object method, String[] types, String[] names) {
		// Without flags or defaults, each argument is just its name or name:type.
		defineArguments(method, types, names, null, null);
	}

	/// FormalSpec: "&" before an argument passed by reference, then name:type and =default.
	public void defineArguments(Object method, String[] types, String[] names,
			boolean[] byRef, String[] defaults) {
		// Arrays other than names may be null; when present they need at least as many entries as
		// names. For names {a,b}, types {%String,null}, byRef {false,true} and defaults {null,1}
		// the spec is a:%String,&b=1.
		StringBuffer spec = new StringBuffer();
		for (int i = 0; i < names.length; i++) {
			if (i > 0) {
				spec.append(",");
			}
			if (byRef != null && byRef[i]) {
				spec.append("&");
			}
			spec.append(names[i]);
			if (types != null && types[i] != null) {
				spec.append(":").append(types[i]);
			}
			if (defaults != null && defaults[i] != null) {
				spec.append("=").append(defaults[i]);
			}
		}
		((MethodDefinition) method).formalSpec = spec.toString();
	}

	public void defineBody(Object method, String body) {
		((MethodDefinition) method).body = body;
	}

	public String saveAsString(Object classDef) {
		ClassDefinition c = (ClassDefinition) classDef;
		StringBuffer xml = new StringBuffer();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<Export>\r\n");
		// The class name is escaped directly, so a class created with a null name throws
		// NullPointerException here.
		xml.append("<Class name=\"").append(escape(c.name)).append("\">\r\n");
		element(xml, "Super", c.supers);
		// ProcedureBlock is always written, as 1 or 0.
		element(xml, "ProcedureBlock", c.procedureBlock ? "1" : "0");
		if (c.system != 0) {
			element(xml, "System", Integer.toString(c.system));
		}
		for (String[] parameter : c.parameters) {
			xml.append("<Parameter name=\"").append(escape(parameter[0])).append("\">\r\n");
			// A null value leaves an empty Parameter element without Default.
			element(xml, "Default", parameter[1]);
			xml.append("</Parameter>\r\n");
		}
		for (MethodDefinition m : c.methods) {
			xml.append("<Method name=\"").append(escape(m.name)).append("\">\r\n");
			if (m.classMethod) {
				element(xml, "ClassMethod", "1");
			}
			element(xml, "FormalSpec", m.formalSpec);
			element(xml, "ReturnType", m.returnType);
			element(xml, "Implementation", m.body);
			xml.append("</Method>\r\n");
		}
		xml.append("</Class>\r\n</Export>\r\n");
		return xml.toString();
	}

	private static void element(StringBuffer xml, String name, String value) {
		if (value != null) {
			xml.append("<").append(name).append(">").append(escape(value))
					.append("</").append(name).append(">\r\n");
		}
	}

	/**
	 * & is replaced first so the entities made for the other characters are not escaped again:
	 * a<b&c becomes a&lt;b&amp;c.
	 */
	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}
}
