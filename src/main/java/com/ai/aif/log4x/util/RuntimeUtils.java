package com.ai.aif.log4x.util;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * 运行环境信息：进程号、主机IP、主机名，取一次后缓存
 */
public final class RuntimeUtils {

    /**
     * Both are read once at class load; a later change of host name or address is not seen.
     */
    private static final int PID = readPid();

    private static final InetAddress LOCAL_HOST = readLocalHost();

    private RuntimeUtils() {
    }

    /**
     * This JVM's process id.
     */
    public static int getPid() {
        return PID;
    }

    public static String getHostIp() {
        // After the loopback fallback this is the loopback address, such as 127.0.0.1.
        return LOCAL_HOST.getHostAddress();
    }

    /**
     * This host's name.
     */
    public static String getCurrServerName() {
        return LOCAL_HOST.getHostName();
    }

    private static int readPid() {
        // The runtime name is "pid@hostname" on the usual JVMs; Java 8 has no ProcessHandle.
        String name = ManagementFactory.getRuntimeMXBean().getName();
        int at = name.indexOf('@');
        try {
            // "12345@host" gives 12345; without an '@', or with it first, the whole name is tried,
            // and a name that is not a number gives -1.
            return Integer.parseInt(at > 0 ? name.substring(0, at) : name);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static InetAddress readLocalHost() {
        // A host name that does not resolve falls back to the loopback address.
        try {
            return InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress();
        }
    }
}
