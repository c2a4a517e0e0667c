/*
 * Holds one parsed license key: the key string, decoded mode bits, count type, product Code,
 * optional MAC, expiry time and count. Callers also set an id, a used count, an install date and
 * an expired flag. The constructor maps the numeric code to a Code and rejects any other value.
 * Equality and hashing use only the key string, while compareTo groups keys by code and puts
 * usable, later-expiring keys first.
 */
package com.obmenix.isxc.license;

import com.obmenix.isxc.license.model.LicenseResourceBundle;

import java.io.Serializable;
import java.util.Date;
import java.util.ResourceBundle;

/**
 * NBC License key implementation; contains verification information about its properties, such as
 * mode, type, code, MAC address, expiration and count.
 */
public class NBCLicenseKey implements Comparable<NBCLicenseKey>
{
    // these modes/types are duplicated from the NBCGenerator class;
    // although they are used to check against raw, encoded data,
    // they are also sometimes necessary for the product application level
    public static final int GENERAL_MODE = 0x01;
    /**
     * Modes are bit flags tested with &, so one mode can hold both: 0x02|0x04 = 0x06 marks a key
     * bound to a MAC that also expires.
     */
    public static final int MAC_MODE = 0x02;
    public static final int EXPIRE_MODE = 0x04;
    /**
     * Types are compared for equality, not masked; when NBCGenerator parses a key of NO_TYPE, the
     * count passed in stays 0.
     */
    public static final int NO_TYPE = 1;
    public static final int TOTAL_COUNT_TYPE = 2;
    public static final int ADDITIVE_COUNT_TYPE = 3;
    public static final int GENERATE_TYPE = 4;

    private int identifier;
    private String key;
    private int mode;
    private int type;
    private Code code;
    private String mac;
    private long expire;
    private int totalCount;
    /**
     * The used count never comes from the key; it stays 0 until setUsedCount is called, while
     * totalCount is fixed at construction.
     */
    private int used;
    /**
     * Null until one of the setInstalledDate overloads is called.
     */
    private Date installedDate;
    /**
     * This flag is separate from the expire time: nothing in this class compares expire to the
     * clock, so it stays false until setExpired(true).
     */
    private boolean _expired;  /* set if license is expired */

    /* These code values are encoded in license keys, do not change. */
    public enum Code implements Serializable
    {
        BOT_PAK(0x65),
        SURVEILLANCE(0x66),
        CAPACITY(0x69),
        CHANGE(0x6a);

        private int _value;

        Code(int value)
        {
            _value = value;
        }

        public int getValue()
        {
            return _value;
        }

        /**
         * Enum constants are shared across the JVM, so changing the value changes which int the
         * constructor maps to this constant and where compareTo sorts it.
         */
        public void setValue(int val)
        {
            _value = val;
        }

        public String getDescription()
        {
            // The bundle is looked up again on each call. The key is "license." plus the constant
            // name, so CAPACITY reads "license.CAPACITY".
            ResourceBundle _bundle = LicenseResourceBundle.getBundle(
                    "com.obmenix.isxc.license.model.LicenseResourceBundle");
            return _bundle.getString("license." + this.name());
        }

        public String toString()
        {
            // Returns the number, not the name, so the "code" line of NBCLicenseKey.toString
            // prints the numeric value and the next line prints the description.
            return String.valueOf(_value);
        }
    }

    public NBCLicenseKey(String key,
                         int mode,
                         int type,
                         int code,
                         String mac,
                         long expire,
                         int count)
    {

        this.key = key;
        this.mode = mode;
        this.type = type;
        this.mac = mac;
        this.expire = expire;
        this.totalCount = count;

        // Matches on getValue(). An unknown number throws the unchecked IllegalArgumentException,
        // which NBCGenerator.parseKey can raise after the CRC check passes.
        if (Code.BOT_PAK.getValue() == code)
        {
            this.code = Code.BOT_PAK;
        }
        else if (Code.SURVEILLANCE.getValue() == code)
        {
            this.code = Code.SURVEILLANCE;
        }
        else if (Code.CAPACITY.getValue() == code)
        {
            this.code = Code.CAPACITY;
        }
        else if (Code.CHANGE.getValue() == code)
        {
            this.code = Code.CHANGE;
        }
        else
        {
            throw new IllegalArgumentException("Invalid license code [" + code + "]");
        }
    }

    /**
     * License identifier, or zero if not set.
     */
    public int getId()
    {
        return identifier;
    }

    public void setId(int x)
    {
        identifier = x;
    }

    public int getUsedCount()
    {
        return used;
    }

    public void setUsedCount(int val)
    {
        used = val;
    }

    public String getKey()
    {
        return key;
    }

    public int getMode()
    {
        return mode;
    }

    public boolean isMacMode()
    {
        return (mode & MAC_MODE) > 0;
    }

    public boolean isExpireMode()
    {
        return (mode & EXPIRE_MODE) > 0;
    }

    public boolean isExpired()
    {
        return _expired;
    }

    public void setExpired(boolean v)
    {
        _expired = v;
    }

    // developer defined types, ie: static count, self counts up, no limit
    public int getType()
    {
        return type;
    }

    public Code getCode()
    {
        return code;
    }

    public String getCodeDescription()
    {
        return code.getDescription();
    }

    public Date getInstalledDate()
    {
        return installedDate;
    }

    public void setInstalledDate(long time)
    {
        // The long is taken as epoch milliseconds.
        installedDate = new Date(time);
    }

    public void setInstalledDate(Date time)
    {
        installedDate = time;
    }

    public String getMac()
    {
        return mac;
    }

    public long getExpireTime()
    {
        // Epoch milliseconds, or 0 when the key has no expire mode. From parseKey, 10 encoded days
        // gives noon on 11 January 2000 in the default time zone.
        return expire;
    }

    public Date getExpireDate()
    {
        // For a key without an expire mode this is the epoch instant, because expire is 0.
        return new Date(expire);
    }

    public int getCount()
    {
        return totalCount;
    }

    public boolean equals(Object obj)
    {
        if (obj instanceof NBCLicenseKey)
        {
            NBCLicenseKey other = (NBCLicenseKey)obj;
            // Id, used count and install date are ignored, so two objects built from the same key
            // string are equal and share a hashCode.
            return getKey().equals(other.getKey());
        }
        return false;
    }

    public int hashCode()
    {
        return getKey().hashCode();
    }

    public String toString()
    {
        return "NBCLicenseKey:" +
                "\n\tmode          = " + mode +
                " isMac=" + isMacMode() +
                " isExpire=" + isExpireMode() +
                "\n\ttype          = " + type +
                "\n\tcode          = " + code +
                "\n\tcode (str)    = " + getCodeDescription() +
                "\n\tmac           = " + mac +
                "\n\texpire        = " + expire +
                "\n\texp date      = " + getExpireDate() +
                "\n\tcount         = " + totalCount;
    }

    /**
     * Sort licenses with the lowest priority at the end
     *
     * @param other license to be compared.
     * @return  -1, 0, 1 as LHS is <, ==, > than RHS.
     */
    public int compareTo(NBCLicenseKey other)
    {
        int rc = 0;
        // Same code: an expired key sorts after an unexpired one, and two expired keys give 0. Two
        // unexpired keys put the later expiry first: 5000 against 3000 gives -1. Equal times give
        // 1, and a non-expiring key (expire 0) sorts after expiring ones.
        if (getCode().getValue() == other.getCode().getValue())
        {
            if (isExpired())
            {
                if (!other.isExpired())
                {
                    rc = 1;
                }
            }
            else if (other.isExpired())
            {
                rc = -1;
            }
            else
            // both non-expired keys
            {
                // get latest 'key'
                rc = getExpireTime() > other.getExpireTime() ? -1 : 1;
            }
        }
        else
        {
            // Different codes sort by ascending numeric value, so BOT_PAK comes before CAPACITY.
            rc = getCode().getValue() < other.getCode().getValue() ? -1 : 1;
        }
        return rc;
    }
}
