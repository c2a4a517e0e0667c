package com.obmenix.isxc.license;

import com.obmenix.isxc.database.DatabaseService;
import com.obmenix.isxc.license.impl.JdbcLicenseDao;
import com.obmenix.isxc.license.impl.LicenseServiceImpl;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The wiring a host does, on an in-memory H2 database: adds each key given on the command line,
 * then lists the licences and the count of each code. The host sets the system properties
 * MAC_ADDRESS and SERVER_TYPE.
 */
public class LicenseExample
{
    public static void main(String[] args)
    {
        LicenseServiceImpl service = wire("jdbc:h2:mem:licenses");
        service.addLicenseListener(event -> System.out.println(
                (event.wasAdded() ? "Added " : "Deleted ") + event.getLicenseKey().getCodeDescription()
                        + ": " + event.getLicenses().size() + " license(s) of this code"));

        for (String key : args)
        {
            try
            {
                service.create(key);
            }
            catch (LicenseException e)
            {
                System.out.println(e.getMessage());
            }
        }

        for (NBCLicenseKey license : service.getLicenses())
        {
            System.out.println(license.getCodeDescription() + ": count " + license.getCount()
                    + ", used " + license.getUsedCount() + ", expired " + license.isExpired()
                    + ", expires " + (license.isExpireMode() ? license.getExpireDate() : "never"));
        }
        for (NBCLicenseKey.Code code : NBCLicenseKey.Code.values())
        {
            System.out.println(code.getDescription() + " count: " + service.getCount(code));
        }
    }

    /**
     * Creates the database's tables, the DAO, the licence service and its two licensable services.
     */
    static LicenseServiceImpl wire(String url)
    {
        DriverManagerDataSource dataSource = new DriverManagerDataSource(url + ";DB_CLOSE_DELAY=-1");
        DatabaseService database = new DatabaseService();
        database.setDataSource(dataSource);

        JdbcLicenseDao dao = new JdbcLicenseDao();
        dao.setDataSource(dataSource);
        dao.setDatabaseService(database);
        dao.init();

        LicenseServiceImpl service = new LicenseServiceImpl();
        service.setLicenseDao(dao);
        service.init();
        new CapacityLicenseService().setLicenseService(service);
        new ChangeLicenseService().setLicenseService(service);
        return service;
    }
}
