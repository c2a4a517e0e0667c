package com.obmenix.isxc.license;

import java.util.EventListener;

public interface LicenseListener extends EventListener
{
    /**
     * This notifies listeners that a license was added or deleted.
     *
     * @param event LicenseEvent
     * @throws com.obmenix.isxc.license.LicenseException if an error occurs
     */
    public void licenseUpdate(LicenseEvent event) throws LicenseException;
}
