/*
 * Checks that the configurer in spring-beans.xml fills the Tomcat DataSource bean from
 * classpath:db.properties and lets a file named by a system property override it. When that
 * property is unset or names a file that does not exist, the file is skipped and the classpath
 * values stand.
 */
package com.rv.placeholders.spring;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.tomcat.jdbc.pool.DataSource;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Loads spring-beans.xml, whose configurer reads classpath:db.properties and then the file named by -Dplaceholders.test.file.
 */
public class PropertyPlaceHolderConfigurerTest {

    private static final String fileProperty = "placeholders.test.file";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void clearFileProperty() {
        System.clearProperty(fileProperty);
    }

    private static DataSource loadDataSource() {
        // A fresh context on each call makes the configurer read the current system property
        // again; the bean is fetched before the context is closed.
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("spring-beans.xml");
        try {
            return context.getBean(DataSource.class);
        } finally {
            context.close();
        }
    }

    @Test
    public void resolvesFromLocationsAndDefault() throws Exception {
        File file = folder.newFile("external.properties");
        // Only db.url is set here, so the username still comes from the classpath file and the
        // password from a default.
        Files.write(file.toPath(), "db.url=jdbc:h2:mem:external\n".getBytes(StandardCharsets.ISO_8859_1));
        System.setProperty(fileProperty, file.getPath());

        DataSource ds = loadDataSource();

        assertEquals("jdbc:h2:mem:external", ds.getUrl());
        assertEquals("cpuser", ds.getUsername());
        assertEquals("secret", ds.getPoolProperties().getPassword());
    }

    @Test
    public void unsetPropertyOrMissingFileIsDropped() {
        // Property unset: only the classpath url applies.
        assertEquals("jdbc:h2:mem:classpath", loadDataSource().getUrl());

        // Names a file that was never created; loading still succeeds and keeps the classpath url.
        System.setProperty(fileProperty, new File(folder.getRoot(), "missing.properties").getPath());
        assertEquals("jdbc:h2:mem:classpath", loadDataSource().getUrl());
    }
}
