/*
 * Serializable description of a method, holding its name, declaring type, modifier bits, and
 * return, parameter and exception type names as JVM class names. It renders these as readable
 * text, turning array descriptors into source-style names. getMediumName feeds the display strings
 * and also equality and hashing. Two signatures are therefore equal when return type, name,
 * parameter types and parameter names match, even if declaring type or modifiers differ.
 */
package com.evvelix.aspect;

import java.io.Serializable;
import java.lang.reflect.Modifier;

public class CallSignature implements Serializable{
	private static final long serialVersionUID = 1L;
	private String name, declaringTypeName;
	private int modifiers;
	private String  returnTypeName;
	private String[] exceptionTypeNames;
	private String[] parameterTypeNames;
	private String[] parameterNames;
    /**
     * With no dot, lastIndexOf gives -1, so the whole name is returned. Nested names keep '$', as
     * in "Map$Entry".
     */
    private static String removePackage(String name) {
        return name.substring(name.lastIndexOf('.')+1);
    }
    /**
     * Example: "[[Ljava.lang.Thread;" has its last '[' at index 1, so there are 2 dimensions and
     * the braces are "[][]". substring(3, length-1) gives "java.lang.Thread", which becomes
     * "Thread", so the result is "Thread[][]". Likewise "[I" becomes "int[]".
     */
    public static String getSimpleName(String input) {
    	if(!input.startsWith("[")) return removePackage(input);
    	int arrayDimension = input.lastIndexOf('[') + 1;
    	String arrayBraces = "";
    	for(int i = 0; i < arrayDimension; i++){
    		arrayBraces += "[]";
    	}
    	String arrayName = "";
    	if(input.endsWith("[Z")){
    		arrayName = "boolean";
    	} else if(input.endsWith("[B")){
    		arrayName = "byte";
    	} else if(input.endsWith("[C")){
    		arrayName = "char";
    	} else if(input.endsWith("[D")){
    		arrayName = "double";
    	} else if(input.endsWith("[F")){
    		arrayName = "float";
    	} else if(input.endsWith("[I")){
    		arrayName = "int";
    	} else if(input.endsWith("[J")){
    		arrayName = "long";
    	} else if(input.endsWith("[S")){
    		arrayName = "short";
    	} else if(input.indexOf("[L") != -1){
    		// Strips the leading '[' characters, the 'L' and the trailing ';'.
    		arrayName = input.substring(arrayDimension + 1, input.length() - 1);
    		arrayName = removePackage(arrayName);
    	}
    	return arrayName + arrayBraces;
	}
    /**
     * Arrays are stored as given, and the getters return these same array objects.
     */
    public CallSignature(String name, String declaringTypeName,
    		int modifiers, String returnTypeName, String[] paramTypeNames, String[] paramNames, String[] exceptionTypeNames){
    	super();
    	this.name = name;
    	this.declaringTypeName = declaringTypeName;
    	this.modifiers = modifiers;
    	this.returnTypeName = returnTypeName;
    	this.exceptionTypeNames = exceptionTypeNames;
    	this.parameterTypeNames = paramTypeNames;
    	this.parameterNames = paramNames;
    }
    public String getReturnTypeName(){
    	return getSimpleName(returnTypeName);
    }
    public String getReturnTypeNameNative(){
    	return returnTypeName;
    }
    public String[] getExceptionNames(){
    	return this.exceptionTypeNames;
    }
    public String[] getParamTypeNames(){
    	return this.parameterTypeNames;
    }
    public String[] getParamNames(){
    	return this.parameterNames;
    }
    public String getName(){
    	return this.name;
    }
    /**
     * Walks parameterNames and indexes parameterTypeNames with the same index, so both arrays must
     * be the same length. Example: "void run(String name)". An empty return type leaves a leading
     * space.
     */
    public String getMediumName(){
        StringBuffer params = new StringBuffer("(");
        if(parameterNames != null){
	        for (int i = 0; i < parameterNames.length; i++) {
	            if (i != 0) params.append(',');
	            params.append(getSimpleName(parameterTypeNames[i]) + " " + parameterNames[i]);
	        }
        }
        params.append(')');
        return getSimpleName(getReturnTypeName()) + " " + 
                getName() +  params.toString();
    }
    /**
     * The ":type" suffix is added only when a return type is known, as in "run(String name):void".
     * Records with an empty return type get no suffix.
     */
    public String getMediumNameForOutline(){
        StringBuffer params = new StringBuffer("(");
        if(parameterNames != null){
	        for (int i = 0; i < parameterNames.length; i++) {
	            if (i != 0) params.append(',');
	            params.append(getSimpleName(parameterTypeNames[i]) + " " + parameterNames[i]);
	        }
        }
        params.append(')');

        String methodName = getName() +  params.toString();

        String returnType = getReturnTypeName();
        if(returnType.length() > 0)
        	methodName += ":" + getSimpleName(returnType);
        return methodName;
    }
    
    /**
     * Example: "public void run() declared in Worker".
     */
    public String getLongName(){
    	String methodLongName = getModifierString() + getMediumName();
        methodLongName += " declared in " + getSimpleName(declaringTypeName);
        return methodLongName;
    }
    public int getModifiers(){
    	return this.modifiers;
    }
    /**
     * At most one visibility word is chosen, and it is placed after the other modifiers. For
     * example, synchronized public gives "synchronized public ", and package-private gives a
     * single trailing space.
     */
    public String  getModifierString(){
    	String access = " ";
        if (Modifier.isPrivate(modifiers)) {
            access = "private ";
        } else if (Modifier.isProtected(modifiers)) {
            access = "protected ";
        } else if (Modifier.isPublic(modifiers)) {
            access = "public ";
        }
        StringBuffer modStr = new StringBuffer();
        modStr.append(Modifier.isSynchronized(modifiers) ? "synchronized " : "");
        modStr.append(Modifier.isTransient(modifiers) ? "transient " : "");
        modStr.append(Modifier.isAbstract(modifiers) ? "abstract " : "");
        modStr.append(Modifier.isFinal(modifiers) ? "final " : "");
        modStr.append(Modifier.isNative(modifiers) ? "native " : "");
        modStr.append(access);
        return modStr.toString();
    }
    public String getDeclaringTypeName(){
    	return this.declaringTypeName;
    }
    public String toString(){
    	return getLongName();
    }
    /**
     * The exact runtime class name must be CallSignature, so subclass instances never compare
     * equal, even to each other.
     */
    public boolean equals(Object object){
    	if(object != null && object.getClass().getName().equals(CallSignature.class.getName())){
    		CallSignature secondSign = (CallSignature)object;
    		if(getMediumName().equals(secondSign.getMediumName())){
    			return true;
    		}
    	}
    	return false;
    }
    /**
     * Hashes the same string that equals compares, which keeps the two consistent.
     */
    public int hashCode(){
    	return getMediumName().hashCode();
    }
    public static void main(String[] args) throws Exception{
    	// Prints "Thread[][]".
    	System.out.println(getSimpleName(new Thread[2][3].getClass().getName()));
    }
}
