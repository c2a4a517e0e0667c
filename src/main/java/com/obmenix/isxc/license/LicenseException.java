/*
 * Checked exception for license failures. The two-string constructor joins msg and info with one
 * space, so "Bad key" and "X" give "Bad key X"; a null info leaves msg alone.
 */
package com.obmenix.isxc.license;

public class LicenseException extends Exception
{

    public LicenseException(String msg)
    {
        super(msg);
    }

    public LicenseException(String msg, String info)
    {
        super(getExceptionMessage(msg, info));
    }

    public LicenseException(String msg, Throwable cause)
    {
        super(msg, cause);
    }


    private static String getExceptionMessage(String msg, String info)
    {
        if (info == null)
        {
            return msg;
        }

        return msg + " " + info;
    }
}
