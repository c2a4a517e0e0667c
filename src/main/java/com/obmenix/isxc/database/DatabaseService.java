package com.obmenix.isxc.database;

import java.io.InputStream;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Creates the tables that an XML resource lists, each as
 * &lt;table name="..."&gt;CREATE TABLE ...&lt;/table&gt; inside &lt;tables&gt;.
 */
public class DatabaseService extends JdbcDaoSupport
{
    /**
     * @param resource absolute classpath path of the XML resource
     * @return the names of the tables created, spelled as in the resource; a table that the
     *         database already holds (names compared ignoring case) is left as it is
     */
    public Set<String> createTables(String resource)
    {
        NodeList tables;
        try (InputStream in = getClass().getResourceAsStream(resource))
        {
            tables = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("table");
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Unable to read the tables of " + resource, e);
        }

        Set<String> existing = getJdbcTemplate().execute((ConnectionCallback<Set<String>>)con ->
        {
            Set<String> names = new HashSet<String>();
            try (ResultSet rs = con.getMetaData().getTables(null, con.getSchema(), "%", null))
            {
                while (rs.next())
                {
                    names.add(rs.getString("TABLE_NAME").toUpperCase());
                }
            }
            return names;
        });

        Set<String> created = new LinkedHashSet<String>();
        for (int i = 0; i < tables.getLength(); i++)
        {
            Element table = (Element)tables.item(i);
            String name = table.getAttribute("name");
            if (!existing.contains(name.toUpperCase()))
            {
                getJdbcTemplate().execute(table.getTextContent().trim());
                created.add(name);
            }
        }
        return created;
    }
}
