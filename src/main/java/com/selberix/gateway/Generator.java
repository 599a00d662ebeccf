package com.selberix.gateway;

import com.selberix.util.XMLClassGenerator;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/// Generator is a helper class that encapsulates all Java import logic.
/// It can be used to generate multiple classes.
public class Generator {

	private JavaGateway gateway;
	private XMLClassGenerator classGenerator;
	private Map<String, String> cacheTypes;

	public Generator(JavaGateway javaGateway) {
		gateway = javaGateway;
		cacheTypes = TypeMap.getCacheTypes();
		classGenerator = new XMLClassGenerator();
	}

	/// Generates the proxy class and loads it into the database.
	/// Returns true if the class has been generated (it's not excluded,
	/// has not been imported yet and is not up to date).
	boolean generate(String className) throws Exception {
		// Checked first so repeated or cyclic requests return at once.
		if (gateway.alreadyGenerated.containsKey(className))
			return false;
		if (gateway.exclude(className))
			return false;
		Class clazz = gateway.loadClass(className);
		int modifier = clazz.getModifiers();
		// Only public classes can be imported
		if (!Modifier.isPublic(modifier)) {
			return false;
		}
		// Private inner classes cannot be imported, but public ones can
		// Nonstatic inner classes will not be imported
		if (className.indexOf("$") != -1 && clazz.getDeclaringClass() != null
				&& !Modifier.isStatic(modifier)) {
			return false;
		}
		// Prevent further reentrance
		gateway.alreadyGenerated.put(className, className);
		if (gateway.logFile != null) {
			gateway.logFile.logApi(" <<>> Generating: " + className);
		}
		Member[] allConstructors = clazz.getDeclaredConstructors();
		Field[] allProperties = clazz.getDeclaredFields();
		// Fields, constructors and methods to be imported.
		List<Field> properties = new ArrayList<Field>();
		List<Member> constructors = new ArrayList<Member>();
		List<Field> constants = new ArrayList<Field>();
		// Maps each imported Java method name to its proxy name; resolveName and
		// noGetSetterDefined check new names against the values.
		Map<String, String> addedMethods = new HashMap<String, String>();
		// Class definition (XMLClass)
		Object classDef = null;
		// Super-class name
		Class superClass = clazz.getSuperclass();
		String superClassName = null;
		if (superClass != null) {
			superClassName = superClass.getName();
			// When the super class is not excluded and is public, generate
			if (!gateway.exclude(superClassName)
					&& Modifier.isPublic(superClass.getModifiers())) {
				// Recursion ends on cycles because this class is already in alreadyGenerated. The
				// result is ignored, so the superclass name is kept even when that call returns
				// false.
				generate(superClassName);
			} else {
				superClassName = null;
			}
		}
		// Generate superinterfaces if not excluded
		Class[] interfaces = clazz.getInterfaces();
		List<String> superInterfaceNames = new ArrayList<String>();
		int i;
		for (i = 0; i < interfaces.length; i++) {
			String current = interfaces[i].getName();
			if (!Modifier.isPublic(interfaces[i].getModifiers())
					|| current.equals("java.lang.Runnable")
					|| gateway.exclude(current)) {
				continue;
			}
			// generate returns at once for an existing class. As for the superclass, the result
			// is ignored: the interface is listed as a super even when that call returns false.
			generate(current);
			superInterfaceNames.add(current);
		}
		// Get the unqualified class name
		String packageName, unqualifiedClassName;
		Package pack = clazz.getPackage();
		if (pack != null && pack.getName().length() > 0) {
			packageName = pack.getName();
			// For a.b.Outer$Inner in package a.b this gives Outer$Inner.
			unqualifiedClassName = className.substring(packageName.length() + 1);
		} else {
			packageName = null;
			unqualifiedClassName = className;
		}
		// Get the dependencies
		List<String> dependentTypes = gateway.getDependencies(clazz);
		// Register the dependent types as known cache types
		for (i = 0; i < dependentTypes.size(); i++) {
			String dt = dependentTypes.get(i);
			if (!cacheTypes.containsKey(dt)) {
				cacheTypes.put(dt, dt);
			}
		}
		for (i = 0; i < dependentTypes.size(); i++) {
			generate(dependentTypes.get(i));
		}
		List<Class> superInterfaceClasses = new ArrayList<Class>();
		for (int si = 0; si < superInterfaceNames.size(); si++) {
			superInterfaceClasses.add(gateway.loadClass(superInterfaceNames.get(si)));
		}
		// Determine the public properties
		// Constants are defined differently from properties
		Field property;
		for (i = 0; i < allProperties.length; i++) {
			modifier = allProperties[i].getModifiers();
			if (Modifier.isPublic(modifier)) {
				if (Modifier.isFinal(modifier) && Modifier.isStatic(modifier)) {
					constants.add(allProperties[i]);
				} else {
					properties.add(allProperties[i]);
				}
			}
		}
		// Get the public constructors
		for (i = 0; i < allConstructors.length; i++) {
			modifier = allConstructors[i].getModifiers();
			if (Modifier.isPublic(modifier)) {
				constructors.add(allConstructors[i]);
			}
		}
		// Checked only after supers and dependencies were handled, so those are generated even
		// when this class returns false here; the class also stays in alreadyGenerated.
		String timestamp = gateway.upToDate(className, unqualifiedClassName);
		if (timestamp == null) {
			return false;
		}
		// Create empty class
		classDef = classGenerator.createEmptyClass(TypeMap
				.getCacheClassName(className));
		classGenerator.useProcedureBlock(classDef, true);
		classGenerator.createParameter(classDef, "IMPORTTIMESTAMP", timestamp);
		if (JavaGateway.systemClassLevel != 0) {
			classGenerator.defineSystem(classDef, JavaGateway.systemClassLevel);
		}
		// Serialize the use of the class generator
		// Generate the class
		synchronized (classGenerator) {
			if (classDef != null) {
				generateSuper(superClassName, superInterfaceNames, classDef);
				if (!constructors.isEmpty()) {
					generateConstructorCode(classDef, constructors, className);
				}
				if (gateway.logFile != null) {
					gateway.logFile.logApi(" <<>> Imported constructor: " + unqualifiedClassName);
				}
			}
			// Generate the methods
			Method[] allMethods = clazz.getMethods();
			Method[] allDeclaredMethods = clazz.getDeclaredMethods();
			Set<String> methodSet = new HashSet<String>();
			// Make a set of public methods
			for (i = 0; i < allDeclaredMethods.length; i++) {
				if (Modifier.isPublic(allDeclaredMethods[i].getModifiers())) {
					methodSet.add(allDeclaredMethods[i].getName());
				}
			}
			Object[] mArray = methodSet.toArray();
			// to generate each unique, public method
			for (i = 0; i < mArray.length; i++) {
				String methodName = (String) mArray[i];
				// Get the overloads
				List<Method> overloads = getAllOverloads(methodName, allMethods);
				// Generate the method code if there are no overloads
				if (overloads.size() == 1) {
					String cosProxyMethodName = resolveName(addedMethods,
							methodName, clazz);
					if (cosProxyMethodName != null && classDef != null) {
						generateMethod(classDef, cosProxyMethodName, overloads
								.get(0), className);
						if (gateway.logFile != null) {
							gateway.logFile.logApi(" <<>> Imported: " + methodName
									+ " as " + cosProxyMethodName);
						}
						addedMethods.put(methodName, cosProxyMethodName);
					}
				} else {
					// The shared proxy returns a value if any overload does.
					boolean returns = !overloads.get(0).getReturnType()
							.getName().equals("void");
					boolean staticOverload = Modifier.isStatic(overloads.get(
							0).getModifiers());
					boolean skipOverload = false;
					// Gather information about the overloads
					for (int k = 1; k < overloads.size(); k++) {
						Method currentOverload = overloads.get(k);
						if (!returns) {
							returns = !currentOverload.getReturnType()
									.getName().equals("void");
						}
						// Static and instance overloads of one name cannot share a proxy, so the
						// whole name is skipped.
						if (Modifier.isStatic(currentOverload.getModifiers()) != staticOverload) {
							if (gateway.logFile != null) {
								gateway.logFile.logApi(" <<>> WARNING: Unable to import method: "
										+ currentOverload.getName()
										+ ". Unable to"
										+ "override an instance method with a class method (or vice"
										+ "versa)");
							}
							skipOverload = true;
							// Don't generate method
							break;
						}
					}
					// Generate when the overloads are valid
					if (!skipOverload) {
						Method mostGeneric = getMostGeneric(overloads, clazz);
						if (mostGeneric != null) {
							for (int j = 0; j < allMethods.length; j++) {
								if (mostGeneric.equals(allMethods[j])) {
									String cosProxyMethodName = resolveName(
											addedMethods, methodName, clazz);
									if (cosProxyMethodName != null) {
										generateOverloadedMethod(classDef,
												className, mostGeneric,
												cosProxyMethodName, returns);
										if (gateway.logFile != null) {
											gateway.logFile.logApi(" <<>> Imported: "
													+ methodName
													+ " as "
													+ cosProxyMethodName);
										}
										addedMethods.put(methodName,
												cosProxyMethodName);
									}
								}
							}
						}
					}
				}
			}
			// Generate getters and setters that do not have user provided
			// alternative
			for (i = 0; i < properties.size(); i++) {
				property = properties.get(i);
				boolean isStatic = Modifier.isStatic(property.getModifiers());
				String propertyName = property.getName();
				String name = TypeMap.getCachePropertyName(propertyName);
				boolean skipProperty = false;
				// Prevent importing of properties where case insensitive
				// properties exist.
				for (int j = 0; j < properties.size(); j++) {
					// Every property in a case-insensitive clash is skipped, not only the later
					// ones.
					if (i != j
							&& name.equalsIgnoreCase(TypeMap
									.getCachePropertyName(properties.get(j)
											.getName()))) {
						skipProperty = true;
					}
				}
				if (skipProperty) {
					continue;
				}
				String type = getCacheType(TypeMap.getCachePropertyName(property
						.getType().getName()));
				// Methods are generated before properties, so a user method already imported under
				// this name, in any case, keeps the setter from being generated.
				if (noGetSetterDefined(addedMethods, "set" + name)) {
					if (classDef != null) {
						generateSetter(classDef, name, property.getType(),
								isStatic, className, propertyName);
					}
					if (gateway.logFile != null) {
						gateway.logFile.logApi(" <<>> Generated setter for: "
								+ propertyName);
					}
				} else {
					if (gateway.logFile != null) {
						gateway.logFile.logApi(" <<>> Skipped setter for: "
								+ propertyName);
					}
				}
				if (noGetSetterDefined(addedMethods, "get" + name)) {
					if (classDef != null) {
						generateGetter(classDef, name, type, isStatic,
								className, propertyName);
					}
					if (gateway.logFile != null) {
						gateway.logFile.logApi(" <<>> Generated getter for: "
								+ propertyName);
					}
				} else {
					if (gateway.logFile != null) {
						gateway.logFile.logApi(" <<>> Skipped getter for: "
								+ propertyName);
					}
				}
			}
			// Generate constants
			for (i = 0; i < constants.size(); i++) {
				property = constants.get(i);
				String name = property.getName();
				name = TypeMap.getCachePropertyName(name);
				// Prevent importing of properties where case insensitive
				// properties exist.
				boolean skipConstant = false;
				for (int j = 0; j < constants.size(); j++) {
					if (i != j
							&& name.equalsIgnoreCase(TypeMap
									.getCachePropertyName(constants.get(j)
											.getName()))) {
						skipConstant = true;
						break;
					}
				}
				if (skipConstant) {
					if (gateway.logFile != null) {
						gateway.logFile.logApi(" <<>> WARNING: Unable to import property: "
								+ property.getName()
								+ ". Property with the same name but "
								+ " different case sensitivity already exists");
					}
				} else if (name.length() > 31) {
					if (gateway.logFile != null) {
						gateway.logFile.logApi(" <<>> WARNING: Unable to import property: "
								+ property.getName()
								+ ". Property name is longer than 31 "
								+ "characters");
					}
				} else {
					// For a static field the argument to get is ignored.
					Object pValue = property.get(clazz);
					// Character constants that are not defined characters
					// cannot be imported
					if (!(pValue instanceof Character && !Character
							.isDefined(((Character) pValue).charValue()))) {
						String constValue;
						// A null value becomes an empty string here and then null again for
						// constants other than int, short and boolean; an int or short cannot be
						// null.
						if (pValue == null) {
							constValue = "";
						} else {
							constValue = pValue.toString();
						}
						String constantType = property.getType().getName();
						if (classDef != null) {
							// Only int and short become integer parameters; long, byte, char,
							// float, double and String values go in as their toString text.
							if (constantType.equals("int")
									|| constantType.equals("short")) {
								classGenerator.createParameter(classDef, name,
										new Integer(constValue).intValue());
							} else if (constantType.equals("boolean")) {
								if (constValue.equals("true")) {
									classGenerator.createParameter(classDef,
											name, true);
								} else {
									classGenerator.createParameter(classDef,
											name, false);
								}
							} else {
								if (constValue == null
										|| constValue.equals("")) {
									constValue = null;
								}
								classGenerator.createParameter(classDef, name,
										constValue);
							}
						}
					} else {
						if (gateway.logFile != null) {
							gateway.logFile.logApi(" <<>> WARNING: Unable to import constant: "
									+ property.getName()
									+ ". Contains illegal characters ");
						}
					}
				}
			}
			if (classDef != null) {
				gateway.loadCOSClass(className, TypeMap
						.getCacheClassName(className), classGenerator
						.saveAsString(classDef));
			}
		}
		return true;
	}

	/// Returns the overload that has the most coarse grained argument types and
	/// return type
	private Method getMostGeneric(List<Method> overloads, Class currentClass) {
		// First check whether there are two overloads, that are both declared in
		// different classes
		if (overloads.size() == 2) {
			Method method1 = overloads.get(0);
			Method method2 = overloads.get(1);
			// With exactly two overloads from different classes, the one with more parameters wins
			// and a tie goes to the second.
			if (method1.getDeclaringClass() != method2.getDeclaringClass()) {
				if (method1.getParameterTypes().length > method2
						.getParameterTypes().length) {
					return method1;
				} else {
					return method2;
				}
			}
		}
		Method most = overloads.get(0);
		int mostParameterCount = most.getParameterTypes().length;
		String mostReturnType = most.getReturnType().getName();
		for (int i = 1; i < overloads.size(); i++) {
			Method current = overloads.get(i);
			int currentParameterCount = current.getParameterTypes().length;
			String currentReturnType = current.getReturnType().getName();
			// First criterion: number of parameters
			// Second criterion: return type
			if (currentParameterCount > mostParameterCount
					|| (currentParameterCount == mostParameterCount
							&& mostReturnType.equals("void") && !currentReturnType
							.equals("void"))) {
				most = current;
				mostReturnType = currentReturnType;
				mostParameterCount = currentParameterCount;
			} else {
				// The same number of arguments and the same kind of return
				// type, where at least one of the overloads is not declared
				// in the current class: generation of the method is denied.
				if (currentParameterCount == mostParameterCount
						&& (mostReturnType.equals("void") && currentReturnType
								.equals("void") || !mostReturnType
								.equals("void")
								&& !currentReturnType.equals("void"))
						&& (most.getDeclaringClass() != currentClass || current
								.getDeclaringClass() != currentClass)) {
					return null;
				}
			}
		}
		return most;
	}

	/// Returns all overloaded methods
	private List<Method> getAllOverloads(String methodName, Method[] methods) {
		List<Method> overloads = new ArrayList<Method>();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(methodName)) {
				overloads.add(methods[i]);
			}
		}
		return overloads;
	}

	/// Assigns the super and super interfaces.
	private void generateSuper(String superClassName,
			List<String> superInterfaceNames, Object classDef)
			throws Exception {
		// When no superclass and no super interfaces, then set %Net.Remote.Proxy
		if (superClassName == null && superInterfaceNames.isEmpty()) {
			classGenerator.addSuper(classDef, "%Net.Remote.Proxy");
		} else {
			String supers = "";
			if (superClassName != null) {
				supers = TypeMap.getCacheClassName(superClassName);
			}
			for (int i = 0; i < superInterfaceNames.size(); i++) {
				if (!supers.equals("")) {
					supers = supers + ",";
				}
				// The superclass comes first, then the interfaces, joined by commas.
				supers = supers
						+ TypeMap.getCacheClassName(superInterfaceNames.get(i));
			}
			classGenerator.addSuper(classDef, supers);
		}
	}

	/// Collects all constructors from the supertype and its superclasses.
	private void getAllConstructors(String className, List<Member> constructors)
			throws Exception {
		Class superClass = gateway.loadClass(className);
		// The superclass of the superclass may be null
		if (superClass == null) {
			return;
		}
		Constructor[] cons = superClass.getConstructors();
		constructors.addAll(Arrays.asList(cons));
		// Recursively get the constructors of super-classes
		// Prevent infinite loop
		if (superClass.getName().equals("java.lang.Object")) {
			return;
		}
		getAllConstructors(superClass.getSuperclass().getName(), constructors);
	}

	/// Generates a switchboard constructor that delegates calls to the "real"
	/// constructors
	private void generateConstructorCode(Object classDef,
			List<Member> constructors, String className) throws Exception {
		Object mth = classGenerator.createMethod(classDef, "%OnNew");
		classGenerator.defineReturnType(mth, "%Status");
		// Determine the number of parameters
		getAllConstructors(className, constructors);
		// Find the constructor with the most arguments
		Constructor constructor = (Constructor) constructors.get(0);
		int cardinality = 0;
		for (int i = 0; i < constructors.size(); i++) {
			int car = ((Constructor) constructors.get(i)).getParameterTypes().length;
			if (cardinality < car) {
				cardinality = car;
				constructor = (Constructor) constructors.get(i);
			}
		}
		// p0 is passed first to %Constructor, so the proxy takes one more argument than the
		// largest constructor: with two, p0, p1 and p2, all by reference.
		Class[] params = constructor.getParameterTypes();
		// All parameters should be passed by reference. The constructor with
		// the most arguments is selected.
		generateParameters(mth, params.length + 1);
		classGenerator.defineBody(mth, generateConstructorBody(className,
				cardinality));
	}

	private void generateOverloadedMethod(Object classDef, String className,
			Method method, String name, boolean returns) throws Exception {
		Object mth = classGenerator.createMethod(classDef, name);
		// Check whether this is a static method or not.
		boolean isStatic = false;
		if (Modifier.isStatic(method.getModifiers())) {
			isStatic = true;
			classGenerator.defineIsStatic(mth, true);
		}
		String cacheReturnType = null;
		if (returns) {
			// All overloaded methods return an ObjectHandle
			cacheReturnType = "%ObjectHandle";
			classGenerator.defineReturnType(mth, "%ObjectHandle");
		}
		int cardinality = method.getParameterTypes().length;
		// Static proxies take the extra leading p0, so a static method with two arguments gets p0
		// to p2.
		if (isStatic) {
			cardinality++;
		}
		// An additional parameter is required for the reference
		// of the class name.
		generateParameters(mth, cardinality);
		classGenerator.defineBody(mth, generateOverloadedBody(isStatic, false,
				cardinality, cacheReturnType, className, method.getName()));
	}

	private void generateMethod(Object classDef, String cosName,
			Method method, String className) throws Exception {
		Object mth = classGenerator.createMethod(classDef, cosName);
		// Check whether this is a static method or not.
		boolean isStatic = false;
		if (Modifier.isStatic(method.getModifiers())) {
			isStatic = true;
			classGenerator.defineIsStatic(mth, true);
		}
		String returnType = method.getReturnType().getName();
		// if this method does not return void, we need to return
		// an object.
		String cacheReturnType = null;
		if (!returnType.equals("void")) {
			cacheReturnType = "%ObjectHandle";
			classGenerator.defineReturnType(mth, "%ObjectHandle");
		}
		// Static method require a class name as argument
		if (isStatic) {
			generateParameters(mth, method.getParameterTypes().length + 1);
		} else {
			generateParameters(mth, method.getParameterTypes().length);
		}
		classGenerator.defineBody(mth, generateBody(isStatic, cacheReturnType,
				method.getParameterTypes(), className, method.getName()));
	}

	/// Test if Cache truncated the name
	/// Prevents problems with case insensitive Cache systems
	private String resolveName(Map<String, String> methodMap,
			String methodName, Class clazz) throws Exception {
		Method[] allMethods = clazz.getMethods();
		for (int i = 0; i < allMethods.length; i++) {
			// Methods whose names differ only in case cannot be imported
			if (methodName.equalsIgnoreCase(allMethods[i].getName())) {
				if (!methodName.equals(allMethods[i].getName())) {
					if (gateway.logFile != null) {
						gateway.logFile.logApi(" <<>> WARNING: Unable to import method: "
								+ methodName
								+ ". Method name is longer than 31 characters and "
								+ "the same prefix (first 31 characters) is already used");
					}
					return null;
				}
			}
		}
		String name = TypeMap.getCachePropertyName(methodName);
		// Proxy names are limited to 31 characters: a 40-character name keeps its first 31, and is
		// refused if that prefix is already a proxy name.
		if (name.length() > 31) {
			if (gateway.logFile != null) {
				gateway.logFile.logApi(" <<>> WARNING: method " + name
						+ " name will be" + " truncated");
			}
			name = name.substring(0, 31);
			if (methodMap.containsValue(name)) {
				if (gateway.logFile != null) {
					gateway.logFile.logApi(" <<>> WARNING: Unable to import method: "
							+ methodName
							+ ". Method name is longer than 31 characters and "
							+ "the same prefix (first 31 characters) is already used");
				}
				return null;
			}
			return name;
		}
		// At this point, the next step is to check whether another method
		// already exists that has the same name in a different case
		for (String key : methodMap.keySet()) {
			String currentName = methodMap.get(key);
			if (currentName.equalsIgnoreCase(name)) {
				if (!currentName.equals(name)) {
					if (gateway.logFile != null) {
						gateway.logFile.logApi(" <<>> WARNING: Unable to import method: "
								+ methodName
								+ " method with the same name, but different "
								+ " case-sensitivity already exists: "
								+ currentName);
					}
				}
				return null;
			}
		}
		return name;
	}

	/// Returns false when a method with the getter or setter name has already
	/// been imported, or when the name is too long.
	private boolean noGetSetterDefined(Map<String, String> methods, String accessorName) {
		// Names are compared ignoring case against proxy names already added. With an empty map
		// only the length is checked.
		for (String key : methods.keySet()) {
			// Test if the name might have been truncated;
			// length restriction
			if (accessorName.equalsIgnoreCase(methods.get(key))
					|| accessorName.length() > 31) {
				return false;
			}
		}
		return accessorName.length() <= 31;
	}

	/// Generates the setter for a property
	private void generateSetter(Object classDef, String propertyName,
			Class javaType, boolean isStatic, String className,
			String originalName) throws Exception {
		Object mth = classGenerator.createMethod(classDef, "set" + propertyName);
		String[] types;
		String[] names;
		String body;
		if (isStatic) {
			types = new String[2];
			types[0] = "%ObjectHandle";
			types[1] = "%ObjectHandle";
			names = new String[2];
			names[0] = "p0";
			names[1] = "p1";
			classGenerator.defineIsStatic(mth, true);
			// Static setters take p0 for the static call and p1 for the value; instance setters
			// take only p1. Array-typed fields also pass their Java type name.
			body = "\tDo ..%SetStatic(p0,\"set" + originalName + "\",p1,\""
					+ className + "\"";
		} else {
			types = new String[1];
			types[0] = "%ObjectHandle";
			names = new String[1];
			names[0] = "p1";
			body = "\tDo ..%Set(\"set" + originalName + "\",p1";
		}
		// Indicate that this is array for java
		if (javaType.isArray()) {
			body += ",\"" + javaType.getName() + "\")\r\n";
		} else {
			body += ")\r\n";
		}
		classGenerator.defineArguments(mth, types, names);
		classGenerator.defineBody(mth, body);
	}

	/// Generates the getter for a property
	private void generateGetter(Object classDef, String propertyName,
			String propertyType, boolean isStatic, String className,
			String originalName) throws Exception {
		Object mth = classGenerator.createMethod(classDef, "get" + propertyName);
		classGenerator.defineReturnType(mth, propertyType);
		String body;
		if (isStatic) {
			String[] types = new String[1];
			types[0] = "%ObjectHandle";
			String[] names = new String[1];
			names[0] = "p";
			classGenerator.defineArguments(mth, types, names);
			classGenerator.defineIsStatic(mth, true);
			// Static getters take one argument p, passed first to %GetStatic.
			body = "\tQuit ..%GetStatic(p,\"get" + originalName + "\",\""
					+ className + "\")\r\n";
		} else {
			body = "\tQuit ..%Get(\"get" + originalName + "\")\r\n";
		}
		classGenerator.defineBody(mth, body);
	}

	/// Generates the parameter list
	private void generateParameters(Object mth, int count) throws Exception {
		String[] parameterTypes = new String[count];
		String[] parameterNames = new String[count];
		boolean[] byRef = new boolean[count];
		// With zero parameters no argument list is defined at all.
		if (count == 0) {
			return;
		}
		for (int i = 0; i < count; i++) {
			// All objects are handled as ObjectHandle
			parameterTypes[i] = "%ObjectHandle";
			parameterNames[i] = "p" + i;
			byRef[i] = true;
		}
		classGenerator.defineArguments(mth, parameterTypes, parameterNames,
				byRef, null);
	}

	/// Generates the body of a method that has overloads
	private String generateOverloadedBody(boolean isStatic,
			boolean isConstructor, int cardinality, String returnType,
			String javaType, String methodName) {
		if (isConstructor) {
			return generateConstructorBody(methodName, cardinality);
		}
		StringBuffer buf = new StringBuffer();
		// Static methods carry the leading p0, so cardinality 5 means four Java arguments; both
		// branches send at most four to the template.
		if (isStatic && cardinality <= 5) {
			return generateOverloadBodyTemplate(buf, true, returnType != null,
					cardinality - 1, javaType, methodName);
		} else if (!isStatic && cardinality <= 4) {
			return generateOverloadBodyTemplate(buf, false,
					returnType != null, cardinality, javaType, methodName);
		}
		int firstParameterIndex = 0;
		if (isStatic) {
			firstParameterIndex = 1;
		}
		String x = "";
		int k;
		for (k = firstParameterIndex; k < cardinality; k++) {
			// Builds the expression sent after the method name; for a static method with
			// cardinality 3 it is "$D(p1)+$D(p2)", and with no Java arguments it becomes "0".
			x += "$D(p" + k + ")+";
		}
		if (cardinality - firstParameterIndex != 0) {
			// Drops the trailing "+".
			x = x.substring(0, x.length() - 1);
		} else {
			x = "0";
		}
		// Build the body of the method
		String device;
		if (isStatic) {
			device = "p0";
			buf.append("\tDo ..%PreInvokeStatic(p0,\"").append(javaType).append("\")\r\n");
		} else {
			device = "..Gateway";
			buf.append("\tDo ..%PreInvoke()\r\n");
		}
		buf.append("\tSet x=$zobjexport(\"").append(methodName).append("\",18)\r\n");
		buf.append("\tSet x=$zobjexport(").append(x).append(",18)\r\n");
		for (k = firstParameterIndex; k < cardinality; k++) {
			// Undefined arguments are not written at all.
			buf.append("\tDo:$D(p").append(k).append(") ..%OverloadWrite(").append(
					device).append(",p").append(k).append(")\r\n");
		}
		// When a void method is called, its return value is not needed
		// Also, when a void method is called, there could be a Java exception.
		if (returnType == null) {
			// A void call inspects fun: anything other than "Y1" goes to the error handler, and
			// "Y5" skips the post-invoke step.
			buf.append("\tSet x=$zobjexport(\"Y1\",8)\r\n");
			buf.append("\tSet id=$zobjexport(9),fun=$zobjexport(15)\r\n");
			if (isStatic) {
				buf.append("\tDo:fun'=\"Y1\" ..%ProcessErrorStatic(p0,fun,id)\r\n");
			} else {
				buf.append("\tDo:fun'=\"Y1\" ..%ProcessError(fun,id)\r\n");
			}
			for (k = firstParameterIndex; k < cardinality; k++) {
				buf.append("\tIf $D(p").append(k).append(") Set:$zobjexport(17) p").append(k).append(
						"=..%ReadArrayArgument(").append(device).append(")\r\n");
			}
			if (isStatic) {
				buf.append("\tDo:fun'=\"Y5\" ..%PostInvokeStatic(p0)\r\n");
			} else {
				buf.append("\tDo:fun'=\"Y5\" ..%PostInvoke()\r\n");
			}
		} else {
			buf.append("\tSet x=..%GetObject(").append(device).append(")\r\n");
			for (k = firstParameterIndex; k < cardinality; k++) {
				buf.append("\tIf $D(p").append(k).append(") Set:$zobjexport(17) p").append(k).append(
						"=..%ReadArrayArgument(").append(device).append(")\r\n");
			}
			if (isStatic) {
				buf.append("\tDo ..%PostInvokeStatic(p0)\r\n");
			} else {
				buf.append("\tDo ..%PostInvoke()\r\n");
			}
			buf.append("\tQuit x\r\n");
		}
		return buf.toString();
	}

	/// Generates the body of a constructor that has overloads
	private String generateConstructorBody(String name, int cardinality) {
		int i, j;
		// Without p0 nothing is constructed and $$$OK is returned.
		String buf = "\tQuit:'$D(p0) $$$OK\r\n";
		// Arities are tested from the largest down, so the highest defined argument picks the
		// count. For cardinality 2 and name "a.B": Quit:$D(p2) ..%Constructor(p0,"a.B",2,p1,p2),
		// then Quit:$D(p1) ..%Constructor(p0,"a.B",1,p1), then Quit ..%Constructor(p0,"a.B",0).
		for (i = cardinality; i >= 1; i--) {
			buf += "\tQuit:$D(p" + i + ") ..%Constructor(p0,\"" + name + "\","
					+ i;
			for (j = 1; j <= i; j++) {
				buf += ",p" + j;
			}
			buf += ")\r\n";
		}
		buf += "\tQuit ..%Constructor(p0,\"" + name + "\",0)";
		return buf;
	}

	/// Generates the body of a method without overloads
	private String generateBody(boolean isStatic, String returnType,
			Class[] paramTypes, String javaType, String originalName) {
		int fpi; // index of the first parameter (= 1 if the routine is a static
		// routine
		int j;
		String device;
		StringBuffer buf = new StringBuffer();
		// Try to use template methods
		if (paramTypes.length <= 5) {
			boolean useTemplate = true;
			for (j = 0; j < paramTypes.length; j++) {
				if (paramTypes[j].isArray()) {
					useTemplate = false;
					break;
				}
			}
			if (useTemplate) {
				if (!isStatic) {
					return generateBodyTemplateInstance(buf,
							returnType != null, paramTypes.length, originalName);
				} else {
					return generateBodyTemplateStatic(buf, returnType != null,
							paramTypes.length, javaType, originalName);
				}
			}
		}
		fpi = 0;
		if (isStatic) {
			fpi = 1;
			device = "p0";
			buf.append("\tDo ..%PreInvokeStatic(p0,\"").append(javaType).append("\")\r\n");
		} else {
			device = "..Gateway";
			buf.append("\tDo ..%PreInvoke()\r\n");
		}
		buf.append("\tSet x=$zobjexport(\"").append(originalName).append("\",18)\r\n");
		buf.append("\tSet x=$zobjexport(-1,18)\r\n");
		for (j = 0; j < paramTypes.length; j++) {
			if (paramTypes[j].isArray()) {
				buf.append("\tDo ..%WriteArray(").append(device).append(",\"").append(paramTypes[j].getName()).append(
						"\",p").append(j + fpi).append(")\r\n");
			} else {
				// Java argument j is proxy argument p(j+fpi): a static method with two arguments
				// uses p1 and p2, because p0 is reserved for the value passed to %PreInvokeStatic.
				buf.append("\tSet x=$zobjexport(p").append(j + fpi).append(",18)\r\n");
			}
		}
		if (returnType == null) {
			buf.append("\tSet x=$zobjexport(\"Y1\",8)\r\n");
			buf.append("\tSet id=$zobjexport(9),fun=$zobjexport(15)\r\n");
			if (isStatic) {
				buf.append("\tDo:fun'=\"Y1\" ..%ProcessErrorStatic(p0,fun,id)\r\n");
			} else {
				buf.append("\tDo:fun'=\"Y1\" ..%ProcessError(fun,id)\r\n");
			}
			for (j = 0; j < paramTypes.length; j++) {
				buf.append("\tSet:$zobjexport(17) p").append(j + fpi).append("=..%ReadArrayArgument(").append(
						device).append(")\r\n");
			}
			if (isStatic) {
				buf.append("\tDo:fun'=\"Y5\" ..%PostInvokeStatic(p0)\r\n");
			} else {
				buf.append("\tDo:fun'=\"Y5\" ..%PostInvoke()\r\n");
			}
		} else {
			buf.append("\tSet x=..%GetObject(").append(device).append(")\r\n");
			for (j = 0; j < paramTypes.length; j++) {
				buf.append("\tSet:$zobjexport(17) p").append(j + fpi).append("=..%ReadArrayArgument(").append(
						device).append(")\r\n");
			}
			if (isStatic) {
				buf.append("\tDo ..%PostInvokeStatic(p0)\r\n");
			} else {
				buf.append("\tDo ..%PostInvoke()\r\n");
			}
			buf.append("\tQuit x\r\n");
		}
		return buf.toString();
	}

	private String generateBodyTemplateInstance(StringBuffer buf,
			boolean returns, int paramCount, String name) {
		// paramCount above 5 never reaches here; with 0 only the name is passed, as in Do
		// ..%I("run").
		if (returns) {
			buf.append("\tQuit ..%IR(\"").append(name).append("\"");
		} else {
			buf.append("\tDo ..%I(\"").append(name).append("\"");
		}
		if (paramCount == 1) {
			buf.append(",.p0");
		} else if (paramCount == 2) {
			buf.append(",.p0,.p1");
		} else if (paramCount == 3) {
			buf.append(",.p0,.p1,.p2");
		} else if (paramCount == 4) {
			buf.append(",.p0,.p1,.p2,.p3");
		} else if (paramCount == 5) {
			buf.append(",.p0,.p1,.p2,.p3,.p4");
		}
		buf.append(")\r\n");
		return buf.toString();
	}

	private String generateBodyTemplateStatic(StringBuffer buf,
			boolean returns, int paramCount, String javaType, String name) {
		if (returns) {
			buf.append("\tQuit ..%SR(p0,\"").append(name).append("\",\"").append(javaType).append("\"");
		} else {
			buf.append("\tDo ..%S(p0,\"").append(name).append("\",\"").append(javaType).append("\"");
		}
		if (paramCount == 1) {
			buf.append(",.p1");
		} else if (paramCount == 2) {
			buf.append(",.p1,.p2");
		} else if (paramCount == 3) {
			buf.append(",.p1,.p2,.p3");
		} else if (paramCount == 4) {
			buf.append(",.p1,.p2,.p3,.p4");
		} else if (paramCount == 5) {
			buf.append(",.p1,.p2,.p3,.p4,.p5");
		}
		buf.append(")\r\n");
		return buf.toString();
	}

	private String generateOverloadBodyTemplate(StringBuffer buf,
			boolean isStatic, boolean returns, int paramCount, String javaType, String name) {
		String temp, par1, par2, par3, par4, par5, staticS;
		if (isStatic) {
			temp = "(p0,\"" + name + "\",\"" + javaType + "\"";
			par1 = "p1";
			par2 = "p2";
			par3 = "p3";
			par4 = "p4";
			par5 = "p5";
			staticS = "SOL";
		} else {
			temp = "(\"" + name + "\"";
			par1 = "p0";
			par2 = "p1";
			par3 = "p2";
			par4 = "p3";
			par5 = "p4";
			staticS = "IOL";
		}
		if (returns) {
			staticS += "R";
		}
		// Lines are emitted from the largest arity down, each guarded by $D of its last argument,
		// so the call passes as many leading arguments as are defined. For an instance method "f"
		// that returns, with paramCount 2: Quit:$D(p1) ..%IOLR("f",.p0,.p1), then Quit:$D(p0)
		// ..%IOLR("f",.p0), then Quit ..%IOLR("f").
		temp = staticS + temp;
		if (paramCount == 5) {
			if (returns) {
				buf.append("\tQuit:$D(").append(par5).append(") ..%").append(temp).append(",.").append(par1).append(",.").append(
						par2).append(",.").append(par3).append(",.").append(par4).append(",.").append(par5).append(")\r\n");
			} else {
				buf.append("\tIf $D(").append(par5).append(") Do ..%").append(temp).append(",.").append(
						par1).append(",.").append(par2).append(",.").append(par3).append(",.").append(par4).append(",.").append(
						par5).append(") Quit\r\n");
			}
		}
		if (paramCount >= 4) {
			if (returns) {
				buf.append("\tQuit:$D(").append(par4).append(") ..%").append(temp).append(",.").append(
						par1).append(",.").append(par2).append(",.").append(par3).append(",.").append(par4).append(")\r\n");
			} else {
				buf.append("\tIf $D(").append(par4).append(") Do ..%").append(temp).append(",.").append(
						par1).append(",.").append(par2).append(",.").append(par3).append(",.").append(par4).append(") Quit\r\n");
			}
		}
		if (paramCount >= 3) {
			if (returns) {
				buf.append("\tQuit:$D(").append(par3).append(") ..%").append(temp).append(",.").append(
						par1).append(",.").append(par2).append(",.").append(par3).append(")\r\n");
			} else {
				buf.append("\tIf $D(").append(par3).append(") Do ..%").append(temp).append(",.").append(
						par1).append(",.").append(par2).append(",.").append(par3).append(") Quit\r\n");
			}
		}
		if (paramCount >= 2) {
			if (returns) {
				buf.append("\tQuit:$D(").append(par2).append(") ..%").append(temp).append(",.").append(
						par1).append(",.").append(par2).append(")\r\n");
			} else {
				buf.append("\tIf $D(").append(par2).append(") Do ..%").append(temp).append(",.").append(
						par1).append(",.").append(par2).append(") Quit\r\n");
			}
		}
		if (paramCount >= 1) {
			if (returns) {
				buf.append("\tQuit:$D(").append(par1).append(") ..%").append(temp).append(",.").append(
						par1).append(")\r\n");
			} else {
				buf.append("\tIf $D(").append(par1).append(") Do ..%").append(temp).append(",.").append(
						par1).append(") Quit\r\n");
			}
		}
		if (returns) {
			buf.append("\tQuit ..%").append(temp).append(")\r\n");
		} else {
			buf.append("\tDo ..%").append(temp).append(") Quit\r\n");
		}
		return buf.toString();
	}

	/// Converts a java type to its cache application
	/// type equivalent. Arrays requires a very different
	/// behaviour from other data types
	private String getCacheType(String javaType) {
		// Type names starting with "[[" map to %ListOfObjects; any type not in cacheTypes becomes
		// %ObjectHandle.
		if (javaType.startsWith("[[")) {
			return "%ListOfObjects";
		}
		String t = cacheTypes.get(javaType);
		if (t != null) {
			return t;
		}
		return "%ObjectHandle";
	}

}
