package com.evvelix.aspect;

import com.evvelix.swing.SwingStartStop;

import org.aspectj.lang.annotation.Aspect;

/**
 * This ExecutionAspect is invoked when using as a plugin.
 */
@Aspect
public abstract class PluginExecutionAspect extends ExecutionAspect {
	static {
		JoinPointMap.setAddJoinPoint(true);
		SwingStartStop.main(new String[0]);
	}
}
