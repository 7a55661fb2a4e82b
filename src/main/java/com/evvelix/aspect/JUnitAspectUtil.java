/*
 * Builds a per-test trace file path relative to the working directory and creates its folder. For
 * a within type com.acme.FooTest and a method testBar, it returns
 * evvelix/JUnitTraceFiles/FooTest/testBar.
 */
package com.evvelix.aspect;

import java.io.File;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.reflect.SourceLocation;

public class JUnitAspectUtil {
  public static String getTraceFileNameForTest(JoinPoint joinPoint) {
    SourceLocation sourceLocation = joinPoint.getSourceLocation();
    String testClass = sourceLocation.getWithinType().getName();
    // Only the simple class name is kept; a class in the default package is used whole.
    if (testClass.lastIndexOf('.') != -1) {
        testClass = testClass.substring(testClass.lastIndexOf('.') + 1);
    }
    String traceFolderName = "evvelix" + File.separator + "JUnitTraceFiles" + File.separator + testClass;
    File traceFolder = new File(traceFolderName);
    // The folder and its parents are created before the path is returned.
    traceFolder.mkdirs();
    String testCaseName = joinPoint.getStaticPart().getSignature().getName();
    return traceFolderName + File.separator + testCaseName;
  }
}
