/*
 * Supplies English text for license key errors, the console restart prompt and the product pack
 * display names as a Java resource bundle. Callers look strings up by key through the standard
 * ResourceBundle API, and the {0} and {1} markers are positional placeholders in MessageFormat
 * style.
 */
package com.obmenix.isxc.license.model;

import java.util.ListResourceBundle;

public class LicenseResourceBundle extends ListResourceBundle {

    @Override
    protected Object[][] getContents() {
        // Hands back the shared static table itself, which the ListResourceBundle base class reads
        // to build its key lookup on first use.
        return contents;
    }

    /**
     * Each row is a key then its text; a key or value left null makes the base class throw when it
     * loads the table.
     */
    static final Object[][] contents = {
        {"license.error.mac.msg", "The license key MAC address does not match the MAC address of this server."},
        {"license.error.mac.info", "License: [{0}]. Server: [{1}]"},
        {"license.error.notNBC", "The license key [{0}], for {1} is not applicable to an InfraStruXure Central"},
        {"license.error.notISXSM", "The license key [{0}], for {1} is not applicable to an InfraStruXure Site Manager"},
        {"license.error.notForStandard", "The license key [{0}], for {1} is not applicable to a Standard model InfraStruXure Central"},
        {"license.error.removeBotPak", "Removing a [{0}] license key is not supported."},
        {"license.restartGui.msg", "The Console must restart due to a license key change."},
        {"license.restartGui.info", "Pressing OK will exit the console."},
        {"license.error.crc", "The license key [{0}] is not valid."},
        {"license.error.server.max", "Adding the license key[{0}] exceeds the server capacity of {1} for this license type."},
        {"license.BOT_PAK", "InfraStruXure Central Device Pack"},
        {"license.SURVEILLANCE", "InfraStruXure Central Surveillance Pack"},
        {"license.CAPACITY", "InfraStruXure Central Capacity Management"},
        {"license.CHANGE", "InfraStruXure Central Change Management"},
		
    };
}
