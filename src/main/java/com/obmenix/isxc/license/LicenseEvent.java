package com.obmenix.isxc.license;

import java.util.Collection;
import java.util.EventObject;

/**
 * This LicenseEvent notifies listeners that the status of a licnese has changed. Newly added or
 * deleted licenses are reported by this event.
 */
public class LicenseEvent extends EventObject
{
    public static final short ADDED_LICENSE = 0;
    public static final short DELETED_LICENSE = 1;
    private short _eventType;
    private NBCLicenseKey _nbcLicenseKey;
    private Collection<NBCLicenseKey> _licenses;

    public LicenseEvent(NBCLicenseKey nbcLicenseKey,
                        short eventType,
                        Collection<NBCLicenseKey> licenses)
    {

        super(nbcLicenseKey);
        _nbcLicenseKey = nbcLicenseKey;
        _eventType = eventType;
        _licenses = licenses;
    }

    /**
     * Gets the associated LicenseKey object.
     *
     * @return LicenseKey the lisence key object
     */
    public NBCLicenseKey getLicenseKey()
    {
        return _nbcLicenseKey;
    }

    /**
     * Gets the event type, either ADDED_LICENSE or DELETED_LICENSE.
     *
     * @return short the event type.
     */
    public short getEventType()
    {
        return _eventType;
    }

    public boolean wasAdded()
    {
        return _eventType == ADDED_LICENSE;
    }

    public boolean wasDeleted()
    {
        return _eventType == DELETED_LICENSE;
    }

    public boolean isBotPack()
    {
        return _nbcLicenseKey.getCode().equals(NBCLicenseKey.Code.BOT_PAK);
    }

    public boolean isSurveillance()
    {
        return _nbcLicenseKey.getCode().equals(NBCLicenseKey.Code.SURVEILLANCE);
    }

    public boolean isCapacityManagement()
    {
        return _nbcLicenseKey.getCode().equals(NBCLicenseKey.Code.CAPACITY);
    }

    public boolean isChangeManagement()
    {
        return _nbcLicenseKey.getCode().equals(NBCLicenseKey.Code.CHANGE);
    }

    public Collection<NBCLicenseKey> getLicenses()
    {
        return _licenses;
    }

}
