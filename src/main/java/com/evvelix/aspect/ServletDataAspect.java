/*
 * Declares an empty abstract AspectJ aspect with no pointcuts or advice of its own.
 */
package com.evvelix.aspect;

import org.aspectj.lang.annotation.Aspect;

@Aspect
public abstract class ServletDataAspect {

}
