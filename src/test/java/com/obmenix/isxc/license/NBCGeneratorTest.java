package com.obmenix.isxc.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;

import org.junit.Test;

public class NBCGeneratorTest
{
    @Test
    public void keyReadsBackAndAChangedDigitIsRefused() throws LicenseException
    {
        String key = NBCGenerator.generateKey("00-1a-2b-3c-4d-5e", 20000,
                NBCLicenseKey.Code.BOT_PAK.getValue(), 600, NBCGenerator.TOTAL_COUNT_TYPE);
        assertEquals(64, key.length());

        NBCLicenseKey license = NBCGenerator.parseKey(key);
        assertEquals(NBCGenerator.MAC_MODE | NBCGenerator.EXPIRE_MODE, license.getMode());
        assertEquals(NBCGenerator.TOTAL_COUNT_TYPE, license.getType());
        assertEquals(NBCLicenseKey.Code.BOT_PAK, license.getCode());
        assertEquals("00:1A:2B:3C:4D:5E", license.getMac());
        assertEquals("2054-10-04", new SimpleDateFormat("yyyy-MM-dd").format(license.getExpireDate()));
        assertEquals(600, license.getCount());

        String changed = (key.charAt(0) == 'A' ? "B" : "A") + key.substring(1);
        try
        {
            NBCGenerator.parseKey(changed);
            fail("a changed key was read");
        }
        catch (LicenseException e)
        {
            assertEquals("The license key [" + changed + "] is not valid.", e.getMessage());
        }
    }

    @Test
    public void checkLicenseKeyRefusesAnotherMac() throws LicenseException
    {
        System.setProperty("MAC_ADDRESS", "00:1A:2B:3C:4D:5E");
        NBCGenerator.checkLicenseKey(NBCGenerator.parseKey(NBCGenerator.generateKey("001A2B3C4D5E", 0,
                NBCLicenseKey.Code.CAPACITY.getValue(), 0, NBCGenerator.NO_TYPE)));
        try
        {
            NBCGenerator.checkLicenseKey(NBCGenerator.parseKey(NBCGenerator.generateKey("00:1A:2B:3C:4D:5F", 0,
                    NBCLicenseKey.Code.CAPACITY.getValue(), 0, NBCGenerator.NO_TYPE)));
            fail("a key for another MAC passed");
        }
        catch (LicenseException e)
        {
            assertEquals("The license key MAC address does not match the MAC address of this server.",
                    e.getMessage());
        }
    }
}
