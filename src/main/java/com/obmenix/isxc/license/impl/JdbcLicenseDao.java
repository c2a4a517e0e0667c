/*
 * Stores license key strings in a licenses table through Spring JDBC and parses them back into
 * NBCLicenseKey objects when they are read. init must run after the data source and database
 * service are set. It builds the compiled insert and delete statements and creates tables from an
 * XML resource, and it seeds a default key when createTables reports the licenses table. Writes go
 * through the two SqlUpdate helpers, while reads and the existence check use the JdbcTemplate.
 */
package com.obmenix.isxc.license.impl;

import com.obmenix.isxc.database.DatabaseService;
import com.obmenix.isxc.license.LicenseException;
import com.obmenix.isxc.license.NBCGenerator;
import com.obmenix.isxc.license.NBCLicenseKey;
import com.obmenix.isxc.spring.jdbc.SqlParameterType;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.object.SqlUpdate;

public class JdbcLicenseDao extends JdbcDaoSupport {
	  /**
	   * Key that init inserts when the licenses table is reported as created.
	   */
	  private static final String DEFAULT_LICENSE_KEY = 
	      "17B1FD661CE5FA360DB09036580D795D0DB09036580D795D22CDFBBF517C776B";
	  /**
	   * Key that create skips without any database call.
	   */
	  private static final String OLD_DEFAULT_LICENSE_KEY = 
		  "EF92056255D0A0A00DB09036580D795D0DB09036580D795D991C1B19578B8B9F";
	  private DatabaseService _database;

	  private Insert _insert;
	  private Delete _delete;

	  /**
	   * create and delete dereference _insert and _delete, so init must build them before the
	   * default key is inserted below and before any outside call to create or delete.
	   */
	  public void init() {
	    _insert = new Insert(this.getDataSource());
	    _delete = new Delete(this.getDataSource());

	    Set<String> tables = _database.createTables(
	        "/com/obmenix/isxc/license/impl/tables.xml");

	    if (tables.contains("licenses")) {
	      // Create the default license if we are installing for the first time.
	      this.create(DEFAULT_LICENSE_KEY);
	    }
	  }

	  public void setDatabaseService(DatabaseService service) {
	    _database = service;
	  }

	  @SuppressWarnings("unchecked")
	  public Collection<NBCLicenseKey> getLicenses() throws DataAccessException {
	    // Each row comes back as a map keyed by column name.
	    List results = this.getJdbcTemplate().queryForList(
	        "SELECT license_key, install_date FROM licenses");

	    // Read once, so every row is compared against the same instant.
	    long now = System.currentTimeMillis();

	    Collection<NBCLicenseKey> licenses = 
	        new ArrayList<NBCLicenseKey>(results.size());

	    for (Object obj: results) {
	      Map<String, Object> map = (Map<String, Object>)obj;
	      String key = (String)map.get("license_key");
	      Timestamp ts = (Timestamp)map.get("install_date");

	      try {
	        NBCLicenseKey license = NBCGenerator.parseKey(key);
	        license.setInstalledDate(ts.getTime());

	        // A key in expire mode whose expire time equals or precedes now is marked expired; for
	        // example, an expire time equal to now counts as expired.
	        if (license.isExpireMode() && (license.getExpireTime() <= now)) {
	          // Expired!!
	          license.setExpired(true);
	        }

	        licenses.add(license);
	      }
	      catch (LicenseException le) {
	        logger.error("Unable to parse license key [" + key + "]", le);
	      }
	    }

	    return licenses;
	  }

	  /**
	   * A null key returns without touching the database; any other key except the old default
	   * becomes one row whose install date is the database's NOW().
	   */
	  public void create(String key) throws DataAccessException {
		// The old default license key is never stored.
		if (key != null && !key.equals(OLD_DEFAULT_LICENSE_KEY)) {
			_insert.insert(key);
	      }
	  }

	  public void delete(String key) throws DataAccessException {
	    _delete.delete(key);
	  }

	  public boolean exists(String licenseKey) {
	    String query = "SELECT COUNT(license_key) FROM licenses WHERE license_key=?";
	    Object args[] = {licenseKey};
	    // Any matching row, including duplicates, makes the count positive.
	    return this.getJdbcTemplate().queryForInt(query, args) > 0;
	  }

	  /**
	   * Compiled once with a single VARCHAR parameter for the key; the database supplies the
	   * install date.
	   */
	  private static class Insert extends SqlUpdate {
	    public Insert(DataSource ds) {
	      super(ds, "INSERT INTO licenses (license_key, install_date) " +
	          "VALUES (?,NOW())");
	      this.declareParameter(SqlParameterType.VARCHAR);
	      this.compile();
	    }

	    public void insert(String value) {
	      super.update(value);
	    }
	  }

	  /**
	   * Removes every row whose key matches, so duplicate rows go together.
	   */
	  private static class Delete extends SqlUpdate {
	    public Delete(DataSource ds) {
	      super(ds, "DELETE FROM licenses WHERE license_key=?");
	      this.declareParameter(SqlParameterType.VARCHAR);
	      this.compile();
	    }

	    public void delete(String value) {
	      super.update(value);
	    }
	  }
}
