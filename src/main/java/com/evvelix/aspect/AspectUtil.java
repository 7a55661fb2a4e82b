/*
 * Turns AspectJ join points into call records for the rest of the tracer. A join point's static
 * part gives a CallSignature, and the full join point gives a CallData, which also carries the
 * call's arguments reduced to strings or serialized forms. A third builder makes a record for an
 * SQL statement. The class also reads a node agent port from a system property and starts the
 * agent on its own thread when one is set.
 */
package com.evvelix.aspect;

import java.lang.reflect.Modifier;

import com.evvelix.aspect.multinodes.EvveLixNodeAgent;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.reflect.CodeSignature;
import org.aspectj.lang.reflect.MethodSignature;

public class AspectUtil {
	public static final String CLASS_NAME = "com.evvelix.aspect.mnjSerializedClazzNameMnJ";
	public static final String SQL_STATEMENT_PARAM_NAME = "sqlStatement";
	/**
	 * Returns null for static initializers. A return type is read only for method-call and
	 * method-execution kinds, so every other kind is recorded with an empty return type name.
	 */
	static CallSignature getCallSignature(JoinPoint.StaticPart staticpart){
		CallSignature methodSign = null;
		Class returnType = null;
        CodeSignature signature = (CodeSignature)staticpart.getSignature();
        // static initializers get no signature
        if(!"<clinit>".equals(signature.getName())) {
            if("method-call".equals(staticpart.getKind()) || "method-execution".equals(staticpart.getKind())){
                returnType = ((MethodSignature)signature).getReturnType();
            }
        	methodSign = new CallSignature(signature.getName(),signature.getDeclaringType().getName(),
        			signature.getModifiers(),returnType == null ? "" :returnType.getName(),
        			getTypeNames(signature.getParameterTypes()), signature.getParameterNames(),
        			getTypeNames(signature.getExceptionTypes()));
        } 
		return methodSign;
	}
	static CallData getCallSignature(JoinPoint joinpoint){
		CallData callData = null;
		Class returnType = null;
        CodeSignature signature = (CodeSignature)joinpoint.getSignature();
        if(!"<clinit>".equals(signature.getName())) {
        	JoinPoint.StaticPart staticpart = joinpoint.getStaticPart();
            if("method-call".equals(staticpart.getKind()) || "method-execution".equals(staticpart.getKind())){
                returnType = ((MethodSignature)signature).getReturnType();
            }
            // Each non-null argument is replaced in this array; nulls stay null. The order of
            // checks matters: super-primitives become their toString, arrays go to serializeArray,
            // java and javax instances are reduced to their class name, and anything else is
            // serialized.
            Object[] arguments = joinpoint.getArgs();
            if(arguments != null){
            	for(int i = 0; i < arguments.length; i++){
            		if(arguments[i] != null){
	            		Class argClass = arguments[i].getClass();
	            		if(Serializer.isSuperPrimitive(argClass)){
	            			arguments[i] = arguments[i].toString();
	            		} else if(argClass.isArray()){
	            			arguments[i] = Serializer.serializeArray(arguments[i]);
	            		} else if(isAPIClass(argClass.getName())){
	            			arguments[i] = argClass.getName();
	            		} else {
	            			arguments[i] = Serializer.serialize(arguments[i]);
	            		}
            		}
            	}
            }
        	callData = new CallData(signature.getName(),signature.getDeclaringType().getName(),
        			signature.getModifiers(),returnType == null ? "" :returnType.getName(),
        			getTypeNames(signature.getParameterTypes()), signature.getParameterNames(),
        			getTypeNames(signature.getExceptionTypes()),arguments);
        	
        } 
		return callData;
	}
	/**
	 * Builds a synthetic call record for an SQL statement: public, return type "void" and a
	 * single String parameter named sqlStatement.
	 */
	static CallData getCallSignature(String clazzName, String methodName, String sqlString){
		return new CallData(methodName, clazzName, Modifier.PUBLIC, "void", new String[]{String.class.getName()}, new String[]{SQL_STATEMENT_PARAM_NAME}, new String[0],new Object[]{sqlString});
	}

	/**
	 * A plain prefix test: "javax.swing.JPanel" and "java.lang.String" match, but
	 * "javafx.scene.Node" does not, because the dot is required.
	 */
	public static boolean isAPIClass(String className){
		if(className.startsWith("java.") || className.startsWith("javax.")) return true;
		return false;
	}
	/**
	 * Null gives an empty array. Class.getName gives JVM names for arrays, such as "[I", and
	 * CallSignature.getSimpleName later turns these into readable form.
	 */
	public static String[] getTypeNames(Class[] types){
		if(types == null) return new String[0];
		String[] typeNames = new String[types.length];
		for(int i = 0; i < types.length; i++){
			typeNames[i] = types[i].getName();
		}
		return typeNames;
	}
	/**
	 * Returns -1 when the property is missing, empty or not an integer. For example, "abc" fails
	 * parsing, the exception is swallowed, and -1 comes back.
	 */
	static int getNodeAgentPort(){
		int agentPort = -1;
		String nodeAgentPort = System.getProperty(JoinPointMap.NODE_AGENT_PORT_VM_ARG);
		if(nodeAgentPort != null && nodeAgentPort.length() > 0){
			try{
				agentPort = Integer.parseInt(nodeAgentPort);
			} catch(Exception ex){
				
			}
		} 
		return agentPort;
	}
	static void startNodeAgent(){
		startNodeAgent(getNodeAgentPort());
	}
	/**
	 * A port of -1 means the agent is disabled. The agent is built on a new thread so the caller
	 * does not block, and a failure is only printed to stderr, never thrown.
	 */
	public static void startNodeAgent(final int agentPort){
		if(agentPort == -1) return;

		Runnable nodeAgentRunnable = new Runnable(){
			public void run(){
				try{
					new EvveLixNodeAgent(agentPort);
				} catch(Exception ex){
					System.err.println("Starting node agent on port " + agentPort + " failed");
					ex.printStackTrace();
				}
			}
		};
		new Thread(nodeAgentRunnable).start();
	}
	/**
	 * Prints "java.lang.String", the form getTypeNames produces.
	 */
	public static void main(String[] args) {
		System.out.println(String.class.getName());
	}
}
