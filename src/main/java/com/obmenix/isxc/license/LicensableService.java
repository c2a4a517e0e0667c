package com.obmenix.isxc.license;

import java.util.Collection;

public interface LicensableService
{

    /**
     * Implementors must return the current usage.
     * @param code constant denoting the type of number to report.
     * @return the current usage for the given code.
     */
    public int getUsedLicenseCount(NBCLicenseKey.Code code);

    /**
     * Callback notifies the implementor of an added license. The implementor is expected
     * to make a descision based on whether or not they must update their internal state.
     * They may make no action at all, restart their service's server or GUI app.
     *
     * @param licenseAdded the new license, different than the prevLicenses param
     * @param prevLicenses collection of valid existing licenses
     *
     * @return action which must be taken
     */
    public LicenseChangeAction licenseCreated(NBCLicenseKey licenseAdded, Collection<NBCLicenseKey> prevLicenses);

    /**
     * Callback notifies the implementor of a deleted license. The implementor is expected
     * to make a descision based on whether or not they must update their internal state.
     * They may make no action at all, restart their service's server or GUI app.
     *
     * @param licenseDeleted the license which was deleted, it is not one of the existingLicenses param
     * @param existingLicenses collection of valid existing licenses
     *
     * @return action which must be taken
     */
    public LicenseChangeAction licenseDeleted(NBCLicenseKey licenseDeleted, Collection<NBCLicenseKey> existingLicenses);
}
