/*
 * Manages license keys on top of JdbcLicenseDao. Before a key is stored, it is checked against the
 * codes this server type accepts, a per-code add cap and the machine's MAC address. Each
 * registered service's usage is spread across the stored licenses. init must run after
 * setLicenseDao and before any other call, because it creates the maps and sets the accepted codes
 * and caps from ServerUtils.isCentral(). create and delete re-read licenses through getLicenses,
 * which fills in used counts, and hand the licenses of the affected code to registered listeners.
 * The counting and expiry queries read the DAO directly, so they see no usage figures.
 */
package com.obmenix.isxc.license.impl;

import com.obmenix.isxc.license.LicensableService;
import com.obmenix.isxc.license.LicenseEvent;
import com.obmenix.isxc.license.LicenseException;
import com.obmenix.isxc.license.LicenseListener;
import com.obmenix.isxc.license.LicenseService;
import com.obmenix.isxc.license.NBCGenerator;
import com.obmenix.isxc.license.NBCLicenseKey;
import com.obmenix.isxc.license.NBCLicenseKey.Code;
import com.obmenix.isxc.license.model.LicenseResourceBundle;
import com.obmenix.isxc.util.ServerUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.springframework.util.Assert;

public class LicenseServiceImpl implements LicenseService {
  protected final Logger log = Logger.getLogger(getClass());
  private JdbcLicenseDao _dao;
  //A mapping of registered NBCLicenseKey.Code's to LicensableService's.
  private Map<NBCLicenseKey.Code, LicensableService> _services;
  // Optional upper limit on the total count per license code.
  private Map<Integer, Integer> _maxCount;
  /**
   * Cap that create checks against the total after adding; init sets it only for BOT_PAK on
   * central servers.
   */
  private Map<Integer, Integer> _maxLicenseAddCount;
  private ResourceBundle _bundle;
  /**
   * Code values create accepts; a key with any other code is rejected.
   */
  private Collection<Integer> _allowedTypes;
  private int _maxBotNodes;
  /**
   * Changed only inside the synchronized add and remove methods.
   */
  private ArrayList<LicenseListener> _listenerList; 

  public void setLicenseDao(JdbcLicenseDao dao) {
    _dao = dao;
  }

  public void init() {
    // Spring's Assert throws IllegalArgumentException here if no DAO was set.
    Assert.notNull(_dao);
    _services = new ConcurrentHashMap<NBCLicenseKey.Code, LicensableService>();
    _maxCount = new ConcurrentHashMap<Integer, Integer>();
    _maxLicenseAddCount = new ConcurrentHashMap<Integer, Integer>();
    _allowedTypes = new ArrayList<Integer>();
    _bundle = 
    	LicenseResourceBundle.
    		getBundle(
    				"com.obmenix.isxc.license.model.LicenseResourceBundle");
    _listenerList = new ArrayList<LicenseListener>();
    // Central servers get both caps plus four accepted codes. Other servers get only the count
    // cap, with no add cap, and accept BOT_PAK alone.
    if (ServerUtils.isCentral()) {
      // On central servers the BOT_PAK count is capped at 1025.
      _maxBotNodes = 1025;
      _maxCount.put(Code.BOT_PAK.getValue(), _maxBotNodes);
      _maxLicenseAddCount.put(Code.BOT_PAK.getValue(), _maxBotNodes);
      _allowedTypes.add(Code.BOT_PAK.getValue());
      _allowedTypes.add(Code.CAPACITY.getValue());
      _allowedTypes.add(Code.CHANGE.getValue());
      //only NBC.
      _allowedTypes.add(Code.SURVEILLANCE.getValue());
    }
    else {
      // On ISXSM servers, however, we need to set the max count of BOT_PAK
      // at the server's maximum capacity.
      _maxBotNodes = 100;
      _maxCount.put(Code.BOT_PAK.getValue(), _maxBotNodes);
      _allowedTypes.add(Code.BOT_PAK.getValue());

    }
  }

  public void register(NBCLicenseKey.Code code, LicensableService service) {
    if (log.isDebugEnabled())
      log.debug("Registered [" + service.getClass().getName() + "] for license key code [" + code	+ "]");

    // A second registration for the same code replaces the earlier service.
    _services.put(code, service);
  }

  /**
   * Returns true or throws; it never returns false.
   */
  public boolean isValidLicenseForThisServer(NBCLicenseKey license) 
  		throws LicenseException {

    if (license.isMacMode()) {
      String myMac = System.getProperty("MAC_ADDRESS").trim();
      String keyMac = license.getMac();
      if (!myMac.equals(keyMac))
        throw new LicenseException(_bundle.getString("license.error.mac.msg"));
    }
    return true;
  }

  public NBCLicenseKey create(String key) throws LicenseException {
    NBCLicenseKey created = NBCGenerator.parseKey(key);

    // The checks run in order (accepted code, add cap, MAC), and all of them happen before
    // anything is written.
    if (!_allowedTypes.contains(new Integer(created.getCode().getValue()))) {
      String msg;
      if (ServerUtils.isCentral())
        msg = "license.error.notNBC";
      else
        msg = "license.error.notISXSM";
      throw new LicenseException(
          MessageFormat.format(_bundle.getString(msg), key, 
              created.getCodeDescription()));
    }

    // Don't allow the count to be increased past a hardcoded threshold value.
    Integer maxLicenseAddCount =
    		_maxLicenseAddCount.get(new Integer(created.getCode().getValue()));
    if (maxLicenseAddCount != null) {
    	// Example on a central server: stored unexpired BOT_PAK counts of 600 and 400 plus a new
    	// count of 30 give 1030, which is over 1025 and is rejected; a count of 25 gives exactly
    	// 1025 and is accepted.
    	int countAfterAdd = 
    		getLicenseAddCount(created.getCode()) + created.getCount();
    	if (countAfterAdd > maxLicenseAddCount.intValue()) {
	    	throw new LicenseException(
	    			MessageFormat.format(_bundle.getString("license.error.server.max"), 
	    					key, maxLicenseAddCount));
    	}
    }

    if (created.isMacMode()) {
      String myMac = System.getProperty("MAC_ADDRESS").trim();
      String keyMac = created.getMac();
      if (!myMac.equals(keyMac))
        throw new LicenseException(_bundle.getString("license.error.mac.msg"));
    }

    // Add the license.
    // A key already stored is not inserted again and fires no event, but the stored license is
    // still returned.
    boolean duplicate = _dao.exists(key);
    if (!duplicate) {
      _dao.create(key);
      log.info("Created license key [" + key + "] for " + created.getCode());
    }

    Collection<NBCLicenseKey> licenses =
        filterByCode(this.getLicenses(), created.getCode());

    // We load the license from the DAO so we get the correct installed date (after getLicenses
    // is called, the returned license object is updated to reflect usage).
    for (NBCLicenseKey license: licenses) {
      // Keys are matched by string, so the stored instance, carrying its install date, expiry flag
      // and used count, replaces the parsed one.
      if (license.getKey().equals(created.getKey())) {
        created = license;
        break;
      }
    }

    if (!duplicate)
      notifyLicenseChange(created, LicenseEvent.ADDED_LICENSE, licenses);
    return created;
  }

  public void delete(String key) throws LicenseException {
    delete(key, true);
  }

  public void delete(String key, boolean notify) throws LicenseException {
    Collection<NBCLicenseKey> licenses = getLicenses();
    NBCLicenseKey deleted = null;

    // The lookup goes through getLicenses, so the event carries a license with its used count; an
    // unknown key does nothing and raises no error.
    for (NBCLicenseKey license: licenses) {
      if (key.equals(license.getKey())) {
        deleted = license;
        break;
      }
    }

    if (deleted != null) {
      NBCLicenseKey.Code code = deleted.getCode();
      // Only unexpired BOT_PAK licenses are refused; an expired one can be removed.
      if (code.equals(Code.BOT_PAK) && !deleted.isExpired())
        throw new LicenseException(
            MessageFormat.format(_bundle.getString("license.error.removeBotPak"), 
                deleted.getCodeDescription()));

      // Dropped from the in-memory list so listeners receive only the licenses that remain for the
      // code.
      licenses.remove(deleted);
      _dao.delete(key);

      if (log.isDebugEnabled())
        log.debug("Deleted license key [" + key + "] for " + code);

      if (notify) {
        licenses = filterByCode(licenses, deleted.getCode());
        notifyLicenseChange(deleted, LicenseEvent.DELETED_LICENSE, licenses);
      }
    }
  }

  private Collection<NBCLicenseKey> filterByCode(
      Collection<NBCLicenseKey> toFilter, NBCLicenseKey.Code code) {
    Collection<NBCLicenseKey> filtered = new ArrayList<NBCLicenseKey>();
    for (NBCLicenseKey license: toFilter) {
      if (license.getCode().equals(code))
        filtered.add(license);
    }
    return filtered;
  }

  /**
   * We need to compute usages and then set it on all of the licenses
   * retrieved
   * from the DAO.
   */
  public Collection<NBCLicenseKey> getLicenses() {
    ArrayList<NBCLicenseKey> licenses =
        new ArrayList<NBCLicenseKey>(_dao.getLicenses());

    NBCLicenseKey[] licenseArray =
        licenses.toArray(new NBCLicenseKey[licenses.size()]);

    // The array holds the same objects as the list, so usage is applied in the keys' natural order
    // while the returned list keeps DAO order.
    Arrays.sort(licenseArray);

    for (NBCLicenseKey.Code code: NBCLicenseKey.Code.values()) {
      LicensableService service = _services.get(code);

      // Licenses whose code has no registered service get no used count set here.
      if (service != null) {
        // Service is registered for this code. Iterate through the list and
        // apply usage.
        int used = service.getUsedLicenseCount(code);

        for (NBCLicenseKey license: licenseArray) {
          if (license.getCode().equals(code)) {
            // Example: 7 used, with sorted licenses of counts 5 and 10. The first gets 5 and 2
            // remain; the second gets 2; any later license gets 0.
            if (used >= license.getCount())
              license.setUsedCount(license.getCount());
            else
              license.setUsedCount(used);

            used = Math.max(0, used - license.getCount());
          }
        }
      }
    }

    return licenses;
  }

  /**
   * Returns the uncapped total of unexpired licenses of the code. create compares this with the
   * add cap.
   */
  public int getLicenseAddCount(NBCLicenseKey.Code code) {
    int count = 0;
    for (NBCLicenseKey license: _dao.getLicenses()) {
      if (!license.isExpired() &&
          code.equals(license.getCode()))
      {
    	  	count += license.getCount();
      }
    }
    return count;
  }
  
  public int getCount(NBCLicenseKey.Code code) {
    int count = 0;
    // Sums unexpired licenses and then applies the count cap; for example, on a non-central server
    // a BOT_PAK total of 150 returns 100.
    Integer maxCount = _maxCount.get(new Integer(code.getValue()));
	  for (NBCLicenseKey license: _dao.getLicenses()) {
	      if (!license.isExpired() &&
	          code.equals(license.getCode()))
	      {
	        count += license.getCount();
	      }
	    }
	    if ((maxCount != null) && (count > maxCount.intValue()))
	      count = maxCount.intValue();
	    return count;
  }

  /**
   * Adds or replaces only the count cap used by getCount; the add cap checked by create stays as
   * it is.
   */
  public void setMaximumCount(int code, int count) {
    _maxCount.put(new Integer(code), new Integer(count));
  }

  public boolean isExpired(NBCLicenseKey.Code code) {
    // With no licenses of the code the answer stays true.
    boolean isExpired = true;
    for (NBCLicenseKey license: _dao.getLicenses()) {
      if (!license.isExpired() && code.equals(license.getCode())) {
        isExpired = false;
        break;
      }
    }
    return isExpired;
  }

  public boolean isLicensedFor(NBCLicenseKey.Code code) {
    if (code == null)
      return false;
    boolean isLicensedFor = false;
    // Expired licenses count too; only the code matters.
    for (NBCLicenseKey license: _dao.getLicenses()) {
      if (code.equals(license.getCode())) {
        isLicensedFor = true;
        break;
      }
    }
    return isLicensedFor;
  }
	public synchronized void addLicenseListener(LicenseListener listener) {
		_listenerList.add(listener);
	}
	 
	public synchronized void removeLicenseListener(LicenseListener listener) {
		_listenerList.remove(listener);
	}

	private void notifyLicenseChange(NBCLicenseKey nbcLicenseKey, short eventType, 
			Collection<NBCLicenseKey> licenses)
			throws LicenseException {
		// Listeners run in registration order on the caller's thread. An exception from one
		// propagates and skips the rest; in create the key is already stored by then.
		LicenseEvent event = new LicenseEvent(nbcLicenseKey, eventType, licenses);
		if (_listenerList != null) {
			for (int i = 0; i < _listenerList.size(); i++) {
				LicenseListener listener = _listenerList.get(i);
				listener.licenseUpdate(event);
			}
		}
	}
	/**
	 * 1025 on central servers, 100 elsewhere, and 0 if init has not run.
	 */
	public int getMaxBotNodesAllowed() {
		return _maxBotNodes;
	}
}
