package com.obmenix.isxc.license;

import com.obmenix.isxc.license.model.LicenseResourceBundle;
import com.obmenix.isxc.util.HostUtils;
import com.obmenix.isxc.util.TEA;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.ResourceBundle;
import java.util.zip.CRC32;

public abstract class NBCGenerator
{
    // modes, determines which parts of key is available for checking
    // and how the values were encoded
    public static final int GENERAL_MODE = 0x01;        // total license: mode+type+code (8+8+8=24 bits)
    public static final int MAC_MODE = 0x02;            // mac: 64 bits
    public static final int EXPIRE_MODE = 0x04;         // expire date: 32 bits

    public static final int NO_TYPE = 1;  // no count value
    public static final int TOTAL_COUNT_TYPE = 2;  // static values
    public static final int ADDITIVE_COUNT_TYPE = 3;  // values can *add* to themselves
    public static final int GENERATE_TYPE = 4;

    // amounts of bits that will be used to represent given
    // section of the key
    private static final int MODE_BITLEN = 8;       // bit position 0-7 (byte 0)
    private static final int TYPE_BITLEN = 8;       // bit position 8-15 (byte 1)
    private static final int CODE_BITLEN = 8;       // bit position 16-23 (byte 2)
    private static final int MAC_BITLEN = 64;       // bit position 24-87 (byte 3-10)
    private static final int TIME_BITLEN = 32;      // bit position 88-119: expiration time (byte 11-14)
    private static final int COUNT_BITLEN = 16;     // bit position 120-135: counter
    private static final int CRC_BITLEN = 32;       // bit position 192-223: crc
    private static final int TOTAL_SIZE = 24;       // total bytes covered by the crc (192 bits)

    private static final int NBC_BOT_PACK = 0x65;   // 101
    private static final int NBC_SURV_PACK = 0x66;
    private static final int NBC_DB_KEY = 0x67;

    // TEA encryption key
    private static final int[] nb_k = {0x00000000, 0x00000000, 0x00000000, 0x00000000};

    private static final TEA nb_t = new TEA(nb_k);

    private static ResourceBundle _bundle = LicenseResourceBundle.getBundle(
            "com.obmenix.isxc.license.model.LicenseResourceBundle");

    /**
     * Available options to encode:
     * <ul>
     * <li/>mac address, use null if value not used.
     * <li/>expiration days, use zero or any negative number to skip
     * <li/>NBC_BOT_PACK, NBC_SURV_PACK, NBC_DB_KEY
     * <li/>count value, ignored if type is not ADDITIVE_COUNT or TOTAL_COUNT
     * <li/>types, any of:
     * <ul>
     * <li/>NO_TYPE - no count value is encoded, count field value ignored (unlimited)
     * <li/>TOTAL_COUNT_TYPE
     * <li/>ADDITIVE_COUNT_TYPE
     * </ul>
     * Any other type is encoded as NO_TYPE.
     */
    public static String generateKey(String macAddress, int expireDays, int code, int count, int type)
    {
        byte[] buffer = new byte[32];
        int mode = GENERAL_MODE;

        if (macAddress != null)
        {
            mode = MAC_MODE;
        }
        if (expireDays > 0)
        {
            mode = mode | EXPIRE_MODE;
        }
        if (type != TOTAL_COUNT_TYPE && type != ADDITIVE_COUNT_TYPE)
        {
            type = NO_TYPE;
        }

        int x = 0;
        setBits(buffer, mode, x, MODE_BITLEN);
        x += MODE_BITLEN;
        setBits(buffer, type, x, TYPE_BITLEN);
        x += TYPE_BITLEN;
        setBits(buffer, code, x, CODE_BITLEN);
        x += CODE_BITLEN;

        // mac address, if necessary
        if ((mode & MAC_MODE) > 0)
        {
            long macLong = HostUtils.macToLong(macAddress);
            setBits(buffer, macLong, x, MAC_BITLEN);
            x += MAC_BITLEN;
        }

        // expire date, if necessary
        if ((mode & EXPIRE_MODE) > 0)
        {
            setBits(buffer, expireDays, x, TIME_BITLEN);
            x += TIME_BITLEN;
        }

        if (type == TOTAL_COUNT_TYPE || type == ADDITIVE_COUNT_TYPE)
        {
            setBits(buffer, count, x, COUNT_BITLEN);
            x += COUNT_BITLEN;
        }

        // system time for creation of key
        if ((mode & MAC_MODE) > 0 && type == ADDITIVE_COUNT_TYPE)
        {
            setBits(buffer, System.currentTimeMillis(), x, 32);
            x += 32;
        }

        // crc of the first 24 bytes; 32 bits, stored at bit 192
        CRC32 crc = new CRC32();
        crc.update(buffer, 0, TOTAL_SIZE);
        long chksum = crc.getValue();
        setBits(buffer, chksum, 192, CRC_BITLEN);

        int[] enc = nb_t.encode(buffer, buffer.length);
        return nb_t.binToHex(enc);
    }


    public static NBCLicenseKey parseKey(String key) throws LicenseException
    {
        // decode hex key
        byte[] raw = null;
        try
        {
            int[] enc = nb_t.hexToBin(key);
            raw = nb_t.decode(enc);
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            throw new LicenseException(e.getMessage(), e);
        }

        // check crc first
        CRC32 crc = new CRC32();
        crc.update(raw, 0, 24);
        long chksum = crc.getValue();
        long embeded = getLong(raw, 192, 32);

        if (embeded != chksum)
        {
            throw new LicenseException(MessageFormat.format(
                    _bundle.getString("license.error.crc"), key));
        }
        int x = 0;
        int mode = getInt(raw, x, 8);
        x += MODE_BITLEN;
        int type = getInt(raw, x, 8);
        x += TYPE_BITLEN;
        int code = getInt(raw, x, 8);
        x += CODE_BITLEN;

        String mac = null;
        long expire = 0;
        int totalCount = 0;

        // mac
        if ((mode & MAC_MODE) > 0)
        {
            long macLong = getLong(raw, x, 64);
            x += 64;
            mac = HostUtils.macToString(macLong);
        }

        // expire
        if ((mode & EXPIRE_MODE) > 0)
        {
            expire = getLong(raw, x, 32);
            x += 32;
            Calendar cal = Calendar.getInstance();
            cal.set(2000, Calendar.JANUARY, 1, 12, 0, 0);
            cal.add(Calendar.DATE, (int)expire);
            expire = cal.getTimeInMillis();
        }

        if (type != NO_TYPE)
        {
            // -- total Count ---
            totalCount = (int)getLong(raw, x, 16);
            x += COUNT_BITLEN;
        }

        if ((mode & MAC_MODE) > 0 && type == ADDITIVE_COUNT_TYPE)
        {
            x += 32;
        }

        return new NBCLicenseKey(key, mode, type, code, mac, expire, totalCount);
    }


    /**
     * @throws LicenseException if the key is bound to a different MAC address
     */
    public static void checkLicenseKey(NBCLicenseKey key) throws LicenseException
    {
        if (key.isMacMode())
        {
            String myMac = System.getProperty("MAC_ADDRESS");
            String keyMac = key.getMac();

            if (keyMac == null || !(myMac.equals(keyMac)))
            {
                throw new LicenseException(MessageFormat.format(_bundle.getString("license.error.mac.msg"), myMac, keyMac));
            }
        }
    }

    private static void setBits(byte[] buff, long value, int bitStart, int bitLen)
    {
        int index = bitStart / 8;
        int span = bitLen / 8;
        byte[] mask = new byte[span];
        long all = 255;

        for (int i = 0; i < span; i++)
        {
            int shift = (i * 8);
            long tmp = (value & (all << shift));
            mask[i] = (byte)(tmp >> shift);
        }

        for (int i = span - 1; i >= 0; i--, index++)
        {
            buff[index] = mask[i];
        }


    }

    private static long getLong(byte[] buff, int bitStart, int bitLen)
    {
        long value = 0x00;
        int index = bitStart / 8;
        int span = bitLen / 8;

        for (int i = span - 1; i >= 0; i--, index++)
        {
            int shift = (i * 8);
            long tmp = buff[index];
            tmp = tmp & (0xff);
            value |= (tmp << shift);
        }
        return value;
    }

    private static int getInt(byte[] buff, int bitStart, int bitLen)
    {
        return (int)getLong(buff, bitStart, bitLen);
    }


    private static byte getByte(byte[] buff, int bitStart, int bitLen)
    {
        return (byte)getLong(buff, bitStart, bitLen);
    }

}
