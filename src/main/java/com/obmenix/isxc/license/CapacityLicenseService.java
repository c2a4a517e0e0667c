/*
 * Registers a handler for the CAPACITY code with a LicenseService and listens for its license
 * events, but reports a fixed usage and requests no action on any license change.
 */
package com.obmenix.isxc.license;

import java.util.Collection;

public class CapacityLicenseService implements LicensableService, LicenseListener
{
    public void setLicenseService(LicenseService service)
    {
        service.register(NBCLicenseKey.Code.CAPACITY, this);
        service.addLicenseListener(this);
    }

    public int getUsedLicenseCount(NBCLicenseKey.Code code)
    {
        // Usage is always 1, whatever code is passed, so the service's count for CAPACITY never
        // changes with activity.
        return 1;
    }

    public LicenseChangeAction licenseCreated(NBCLicenseKey licenseAdded, Collection<NBCLicenseKey> prevLicenses)
    {
        return LicenseChangeAction.DO_NOTHING;
    }

    public LicenseChangeAction licenseDeleted(NBCLicenseKey license, Collection<NBCLicenseKey> existingLicenses)
    {
        return LicenseChangeAction.DO_NOTHING;
    }

    public void licenseUpdate(LicenseEvent event)
    {
    }
}
