package com.obmenix.isxc.util;

public class HostUtils
{
    /**
     * @param mac 12 hex digits, with ':' or '-' between pairs, or none
     */
    public static long macToLong(String mac)
    {
        return Long.parseLong(mac.replaceAll("[:-]", ""), 16);
    }

    /**
     * @return the form a host puts in the MAC_ADDRESS system property: upper-case pairs joined by
     *         ':', as in 00:1A:2B:3C:4D:5E
     */
    public static String macToString(long mac)
    {
        StringBuilder text = new StringBuilder(17);
        for (int shift = 40; shift >= 0; shift -= 8)
        {
            if (text.length() > 0)
            {
                text.append(':');
            }
            text.append(String.format("%02X", (mac >>> shift) & 0xff));
        }
        return text.toString();
    }
}
