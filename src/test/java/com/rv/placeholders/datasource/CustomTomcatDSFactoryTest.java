/*
 * Checks that CustomTomcatDSFactory resolves ${key:default} placeholders in a JNDI Reference from
 * the sources listed in ext_properties, builds a working Tomcat JDBC pool on H2, and falls back to
 * the inline defaults when no source supplies a key.
 */
package com.rv.placeholders.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;

import javax.naming.Reference;
import javax.naming.StringRefAddr;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Calls the factory with a Reference as Tomcat builds it from a {@code <Resource>}, against an in-memory H2 database.
 */
public class CustomTomcatDSFactoryTest {

    /**
     * System property holding the external file's path; ext_properties refers to it as -D followed
     * by this key.
     */
    private static final String fileProperty = "placeholders.test.file";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void clearFileProperty() {
        // Cleared after each test so a path set by one test does not reach the next, which expects
        // it unset.
        System.clearProperty(fileProperty);
    }

    private static Reference reference(String extProperties) {
        Reference ref = new Reference("javax.sql.DataSource");
        ref.add(new StringRefAddr("driverClassName", "org.h2.Driver"));
        ref.add(new StringRefAddr("ext_properties", extProperties));
        // With no source this resolves to jdbc:h2:mem:default;DB_CLOSE_DELAY=-1, and -1 keeps the
        // in-memory database open until the JVM exits.
        ref.add(new StringRefAddr("url", "jdbc:h2:mem:${db.name:default};DB_CLOSE_DELAY=${db.delay:-1}"));
        ref.add(new StringRefAddr("username", "${db.user:sa}"));
        ref.add(new StringRefAddr("password", "${db.password:secret}"));
        return ref;
    }

    @Test
    public void resolvesFromSourcesAndConnects() throws Exception {
        File file = folder.newFile("external.properties");
        Files.write(file.toPath(), "db.name=external\n".getBytes(StandardCharsets.ISO_8859_1));
        System.setProperty(fileProperty, file.getPath());
        // Semicolon-separated sources: db.properties on the classpath, then the file whose path
        // this system property holds.
        Reference ref = reference("classpath:db.properties;-D" + fileProperty);

        DataSource ds = (DataSource) new CustomTomcatDSFactory().getObjectInstance(ref, null, null, null);

        assertEquals("jdbc:h2:mem:external;DB_CLOSE_DELAY=-1", ds.getUrl());
        // The inline default is sa, so cpuser must come from classpath db.properties; the
        // temporary file only sets db.name.
        assertEquals("cpuser", ds.getUsername());
        assertEquals("secret", ds.getPoolProperties().getPassword());
        // The factory removes its ext_properties attribute from the Reference.
        assertNull(ref.get("ext_properties"));
        try (Connection connection = ds.getConnection();
                ResultSet rs = connection.createStatement().executeQuery("SELECT 1")) {
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
        } finally {
            ds.close();
        }
    }

    @Test
    public void missingSourcesLeaveDefaults() throws Exception {
        // Neither source exists, so every placeholder takes its default.
        Reference ref = reference("classpath:missing.properties;-D" + fileProperty);

        DataSource ds = (DataSource) new CustomTomcatDSFactory().getObjectInstance(ref, null, null, null);

        assertEquals("jdbc:h2:mem:default;DB_CLOSE_DELAY=-1", ds.getUrl());
        assertEquals("sa", ds.getUsername());
    }
}
