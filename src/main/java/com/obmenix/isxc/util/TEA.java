package com.obmenix.isxc.util;

/**
 * The Tiny Encryption Algorithm: 64-bit blocks of two ints, 32 cycles, bytes packed big-endian
 * four to an int. Hex text is upper-case, eight digits an int.
 */
public class TEA
{
    private static final int DELTA = 0x9E3779B9;
    private static final int CYCLES = 32;

    private final int[] _key;

    public TEA(int[] key)
    {
        _key = key.clone();
    }

    /**
     * Enciphers the first len bytes of buf, zero-padded to whole blocks.
     */
    public int[] encode(byte[] buf, int len)
    {
        int[] v = new int[(len + 7) / 8 * 2];
        for (int i = 0; i < len; i++)
        {
            v[i / 4] |= (buf[i] & 0xff) << (24 - (i % 4) * 8);
        }
        for (int i = 0; i < v.length; i += 2)
        {
            int y = v[i];
            int z = v[i + 1];
            int sum = 0;
            for (int n = 0; n < CYCLES; n++)
            {
                sum += DELTA;
                y += ((z << 4) + _key[0]) ^ (z + sum) ^ ((z >>> 5) + _key[1]);
                z += ((y << 4) + _key[2]) ^ (y + sum) ^ ((y >>> 5) + _key[3]);
            }
            v[i] = y;
            v[i + 1] = z;
        }
        return v;
    }

    /**
     * Deciphers whole blocks; an odd number of ints throws ArrayIndexOutOfBoundsException.
     */
    public byte[] decode(int[] enc)
    {
        byte[] buf = new byte[enc.length * 4];
        for (int i = 0; i < enc.length; i += 2)
        {
            int y = enc[i];
            int z = enc[i + 1];
            int sum = DELTA * CYCLES;
            for (int n = 0; n < CYCLES; n++)
            {
                z -= ((y << 4) + _key[2]) ^ (y + sum) ^ ((y >>> 5) + _key[3]);
                y -= ((z << 4) + _key[0]) ^ (z + sum) ^ ((z >>> 5) + _key[1]);
                sum -= DELTA;
            }
            for (int b = 0; b < 4; b++)
            {
                buf[i * 4 + b] = (byte)(y >>> (24 - b * 8));
                buf[i * 4 + 4 + b] = (byte)(z >>> (24 - b * 8));
            }
        }
        return buf;
    }

    public String binToHex(int[] data)
    {
        StringBuilder hex = new StringBuilder(data.length * 8);
        for (int value : data)
        {
            hex.append(String.format("%08X", value));
        }
        return hex.toString();
    }

    public int[] hexToBin(String hex)
    {
        int[] data = new int[hex.length() / 8];
        for (int i = 0; i < data.length; i++)
        {
            data[i] = (int)Long.parseLong(hex.substring(i * 8, i * 8 + 8), 16);
        }
        return data;
    }
}
