package kd.macc.cad.common.utils;

import java.lang.management.ManagementFactory;

/**
 * Whether the service instance that runs a task is still up. Everything runs in this one JVM, so
 * only its own instance (the JVM's runtime name) is alive.
 */
public class InstanceAliveHelper {
    public static boolean isAlive(String instanceId) {
        return ManagementFactory.getRuntimeMXBean().getName().equals(instanceId);
    }
}
