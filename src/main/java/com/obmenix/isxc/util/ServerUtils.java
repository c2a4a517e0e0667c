package com.obmenix.isxc.util;

public class ServerUtils
{
    /**
     * Read from the system property SERVER_TYPE on each call: ISXSM (any case) is a Site Manager
     * server; anything else, or unset, is a central server.
     */
    public static boolean isCentral()
    {
        return !"ISXSM".equalsIgnoreCase(System.getProperty("SERVER_TYPE"));
    }
}
