package com.rv.placeholders.spring;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

/**
 * Uses Spring Property PlaceHolder Configurer to resolve and replace ${} placeholders with values loaded from property files.
 * A location whose file name starts with '-D' names a system property holding the path of an external properties file.
 * In order to make use of this:
 * 1. Add property 'locations' to spring-beans.xml, with locations of property files (can be external or classpath both).
 * 2. Add values for external properties as -D System properties.
 * 3. Add ${<property-name>:defaultValue} to the properties required to be resolved.
 */
public class PropertyPlaceHolderConfigurer extends PropertyPlaceholderConfigurer {

    @Override
    public void setLocations(Resource... locations) {
        List<Resource> resolvedResources = new ArrayList<Resource>();
        for (Resource resource : locations) {
            // Only the file name is checked, so '-DappConfig' names the system property
            // 'appConfig', whose value is the file path.
            if (resource != null && resource.getFilename() != null && resource.getFilename().startsWith("-D")) {
                String extProperties = System.getProperty(resource.getFilename().substring(2));
                if (extProperties != null) {
                    try {
                        File f = new File(extProperties);
                        // A missing property or file drops this location without failing.
                        if (f.exists() && f.isFile()) {
                            resolvedResources.add(new FileSystemResource(f));
                        }
                    } catch (Exception e) {
                        //ignore and continue
                    }
                }
            } else {
                // All other locations, null entries included, pass through unchanged.
                resolvedResources.add(resource);
            }
        }
        super.setLocations(resolvedResources.toArray(new Resource[resolvedResources.size()]));
    }

    @Override
    public void setLocation(Resource location) {
        super.setLocation(location);
    }

    @Override
    protected String resolvePlaceholder(String placeholder, Properties props) {
        // The whole placeholder, ':' included, is tried as a key first.
        String ret = super.resolvePlaceholder(placeholder, props);

        // Fall back to the "key:default" form
        if (ret == null && placeholder.indexOf(":") > -1) {
            // Splits at the first ':', so 'db.url:jdbc:h2:mem' gives key 'db.url' and default
            // 'jdbc:h2:mem'.
            String key = placeholder.substring(0, placeholder.indexOf(":"));
            String def = placeholder.substring(placeholder.indexOf(":") + 1);
            // A blank default counts as no default, so null is returned when the key is missing.
            if (def != null && def.trim().length() == 0) {
                def = null;
            }

            ret = super.resolvePlaceholder(key, props);
            if (ret == null) {
                ret = def;
            }
        }

        return ret;
    }
}
