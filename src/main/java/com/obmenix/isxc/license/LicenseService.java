/*
 * Contract for a central license registry. Services register per Code and are queried for usage,
 * keys are created from and deleted by their string form, and listeners are added or removed for
 * change events. Counts, expiry and host checks are asked per code or per key.
 */
package com.obmenix.isxc.license;

import java.util.Collection;

/**
 * LicenseService provides a central place for NBC products to manage licenses.
 */
public interface LicenseService
{

    public void register(NBCLicenseKey.Code code, LicensableService service);

    public Collection<NBCLicenseKey> getLicenses();

    public NBCLicenseKey create(String key) throws LicenseException;

    public void delete(String key) throws LicenseException;

    public int getCount(NBCLicenseKey.Code code);

    /**
     * Unlike the other per-code methods, this one takes the code as a plain int rather than a
     * Code.
     */
    public void setMaximumCount(int code, int maxCount);

    public boolean isExpired(NBCLicenseKey.Code code);

    public boolean isLicensedFor(NBCLicenseKey.Code code);

    public void addLicenseListener(LicenseListener listener);

    public void removeLicenseListener(LicenseListener listener);

    public boolean isValidLicenseForThisServer(NBCLicenseKey nbcLicenseKey) throws LicenseException;

    public int getMaxBotNodesAllowed();
}
