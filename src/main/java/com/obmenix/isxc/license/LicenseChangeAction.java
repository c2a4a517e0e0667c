package com.obmenix.isxc.license;

/**
 * Denotes the action that must be taken when a license is added or deleted to reload the license
 */
public enum LicenseChangeAction
{
    DO_NOTHING,
    RESTART_GUI,
    RESTART_SERVER;
}
