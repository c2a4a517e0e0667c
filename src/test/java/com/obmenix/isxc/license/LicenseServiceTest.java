package com.obmenix.isxc.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obmenix.isxc.license.NBCLicenseKey.Code;
import com.obmenix.isxc.license.impl.LicenseServiceImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Each test runs on its own in-memory database, wired as LicenseExample wires it.
 */
public class LicenseServiceTest
{
    private static final String MAC = "00:1A:2B:3C:4D:5E";
    private static final int UNEXPIRED = 20000;
    private static final int EXPIRED = 1;
    private static int _databases;

    private final List<LicenseEvent> _events = new ArrayList<LicenseEvent>();

    @Before
    public void centralServer()
    {
        System.setProperty("MAC_ADDRESS", MAC);
        System.clearProperty("SERVER_TYPE");
    }

    private LicenseServiceImpl wire()
    {
        LicenseServiceImpl service = LicenseExample.wire("jdbc:h2:mem:test" + (++_databases));
        service.addLicenseListener(_events::add);
        return service;
    }

    private static String key(Code code, int count, int expireDays)
    {
        return NBCGenerator.generateKey(MAC, expireDays, code.getValue(), count, NBCGenerator.TOTAL_COUNT_TYPE);
    }

    private static void assertRefused(LicenseService service, String key, String message)
    {
        try
        {
            service.create(key);
            fail("stored " + key);
        }
        catch (LicenseException e)
        {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void daoInitStoresTheDefaultKeyOnFirstInstallOnly()
    {
        LicenseExample.wire("jdbc:h2:mem:dao");
        LicenseServiceImpl service = LicenseExample.wire("jdbc:h2:mem:dao");
        JdbcTemplate db = new JdbcTemplate(new DriverManagerDataSource("jdbc:h2:mem:dao"));
        assertEquals(Integer.valueOf(1), db.queryForObject("SELECT COUNT(*) FROM licenses", Integer.class));
        // the default key does not decode under this build's TEA key, so it is left out
        assertTrue(service.getLicenses().isEmpty());
    }

    @Test
    public void addStoresEachCodeOnceAndNotifies() throws LicenseException
    {
        LicenseServiceImpl service = wire();
        for (Code code : Code.values())
        {
            String key = key(code, 10, UNEXPIRED);
            service.create(key);
            LicenseEvent event = _events.get(_events.size() - 1);
            assertEquals(LicenseEvent.ADDED_LICENSE, event.getEventType());
            assertEquals(code, event.getLicenseKey().getCode());
            assertEquals(1, event.getLicenses().size());
        }
        assertEquals(4, _events.size());

        String again = key(Code.BOT_PAK, 10, UNEXPIRED);
        NBCLicenseKey stored = service.create(again);
        assertNotNull(stored.getInstalledDate());
        assertEquals(4, _events.size());
        assertEquals(4, service.getLicenses().size());
    }

    @Test
    public void addRefusesCodesNotForThisServerAndOtherMacs()
    {
        LicenseServiceImpl central = wire();
        String otherMac = NBCGenerator.generateKey("00:1A:2B:3C:4D:5F", 0, Code.BOT_PAK.getValue(), 10,
                NBCGenerator.TOTAL_COUNT_TYPE);
        assertRefused(central, otherMac,
                "The license key MAC address does not match the MAC address of this server.");
        assertTrue(central.getLicenses().isEmpty());

        System.setProperty("SERVER_TYPE", "isxsm");
        LicenseServiceImpl siteManager = wire();
        String capacity = key(Code.CAPACITY, 1, UNEXPIRED);
        assertRefused(siteManager, capacity, "The license key [" + capacity
                + "], for InfraStruXure Central Capacity Management is not applicable to an InfraStruXure Site Manager");
        assertTrue(siteManager.getLicenses().isEmpty());
        assertTrue(_events.isEmpty());
    }

    @Test
    public void addIsCappedOnTheTotalOnCentral() throws LicenseException
    {
        LicenseServiceImpl service = wire();
        service.create(key(Code.BOT_PAK, 600, UNEXPIRED));
        service.create(key(Code.BOT_PAK, 100, UNEXPIRED + 1));
        String over = key(Code.BOT_PAK, 326, UNEXPIRED + 2);
        assertRefused(service, over, "Adding the license key[" + over
                + "] exceeds the server capacity of 1,025 for this license type.");
        assertEquals(2, service.getLicenses().size());
        assertEquals(700, service.getCount(Code.BOT_PAK));
    }

    @Test
    public void deleteRemovesAllButUnexpiredBotPacks() throws LicenseException
    {
        LicenseServiceImpl service = wire();
        String live = key(Code.BOT_PAK, 10, UNEXPIRED);
        String dead = key(Code.BOT_PAK, 10, EXPIRED);
        String capacity = key(Code.CAPACITY, 1, UNEXPIRED);
        service.create(live);
        service.create(dead);
        service.create(capacity);

        try
        {
            service.delete(live);
            fail("an unexpired BOT_PAK key was removed");
        }
        catch (LicenseException e)
        {
            assertEquals("Removing a [InfraStruXure Central Device Pack] license key is not supported.",
                    e.getMessage());
        }

        service.delete(dead);
        LicenseEvent event = _events.get(_events.size() - 1);
        assertEquals(LicenseEvent.DELETED_LICENSE, event.getEventType());
        assertEquals(dead, event.getLicenseKey().getKey());
        assertEquals(live, event.getLicenses().iterator().next().getKey());
        assertEquals(1, event.getLicenses().size());

        service.delete(capacity);
        assertTrue(_events.get(_events.size() - 1).getLicenses().isEmpty());

        service.delete(key(Code.CHANGE, 1, UNEXPIRED));
        assertEquals(5, _events.size());
        assertEquals(1, service.getLicenses().size());
    }

    @Test
    public void listSpreadsReportedUsageOverTheLicenses() throws LicenseException
    {
        LicenseServiceImpl service = wire();
        service.create(key(Code.CAPACITY, 1, UNEXPIRED));
        service.create(key(Code.BOT_PAK, 100, UNEXPIRED));
        service.create(key(Code.BOT_PAK, 100, UNEXPIRED + 1));
        service.register(Code.BOT_PAK, new LicensableService()
        {
            public int getUsedLicenseCount(Code code)
            {
                return 150;
            }

            public LicenseChangeAction licenseCreated(NBCLicenseKey added, Collection<NBCLicenseKey> prev)
            {
                return LicenseChangeAction.DO_NOTHING;
            }

            public LicenseChangeAction licenseDeleted(NBCLicenseKey deleted, Collection<NBCLicenseKey> existing)
            {
                return LicenseChangeAction.DO_NOTHING;
            }
        });

        Set<Integer> botPakUsed = new HashSet<Integer>();
        for (NBCLicenseKey license : service.getLicenses())
        {
            if (license.getCode() == Code.CAPACITY)
            {
                assertEquals(1, license.getUsedCount());
            }
            else
            {
                botPakUsed.add(license.getUsedCount());
            }
        }
        assertEquals(new HashSet<Integer>(Arrays.asList(100, 50)), botPakUsed);
    }

    @Test
    public void countsTakeUnexpiredLicensesUpToTheCap() throws LicenseException
    {
        LicenseServiceImpl central = wire();
        assertEquals(1025, central.getMaxBotNodesAllowed());
        assertTrue(central.isExpired(Code.BOT_PAK));
        assertFalse(central.isLicensedFor(Code.BOT_PAK));
        central.create(key(Code.BOT_PAK, 10, EXPIRED));
        assertTrue(central.isExpired(Code.BOT_PAK));
        assertTrue(central.isLicensedFor(Code.BOT_PAK));
        assertEquals(0, central.getCount(Code.BOT_PAK));

        System.setProperty("SERVER_TYPE", "ISXSM");
        LicenseServiceImpl siteManager = wire();
        assertEquals(100, siteManager.getMaxBotNodesAllowed());
        siteManager.create(key(Code.BOT_PAK, 80, UNEXPIRED));
        siteManager.create(key(Code.BOT_PAK, 80, UNEXPIRED + 1));
        assertFalse(siteManager.isExpired(Code.BOT_PAK));
        assertEquals(100, siteManager.getCount(Code.BOT_PAK));
        siteManager.setMaximumCount(Code.BOT_PAK.getValue(), 500);
        assertEquals(160, siteManager.getCount(Code.BOT_PAK));
    }
}
