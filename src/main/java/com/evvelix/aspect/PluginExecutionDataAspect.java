package com.evvelix.aspect;

import com.evvelix.swing.SwingStartStop;

import org.aspectj.lang.annotation.Aspect;

/**
 * This aspect is loaded when using the evvelix as a plugin.
 */
@Aspect
public abstract class PluginExecutionDataAspect extends ExecutionDataAspect {
	static {
		JoinPointMap.setAddJoinPoint(true);
		SwingStartStop.main(new String[0]);
	}
}
