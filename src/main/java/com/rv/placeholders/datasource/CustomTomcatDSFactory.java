package com.rv.placeholders.datasource;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

import org.apache.tomcat.jdbc.pool.DataSourceFactory;

/**
 * Tomcat jdbc pool DataSourceFactory that resolves and replaces ${key:default} placeholders with values loaded
 * from the property sources listed in the 'ext_properties' parameter, separated by ';'.
 * A source is either '-D' followed by the name of a system property holding the path of an external
 * properties file, or 'classpath:' followed by a classpath resource.
 */
public class CustomTomcatDSFactory extends DataSourceFactory {

    /**
     * Non-greedy, so a match stops at the first closing brace and each placeholder in a value is
     * found on its own.
     */
    private static final Pattern _propRefPattern = Pattern.compile("\\$\\{.*?\\}");
    private static final String patternStart = "${";
    private static final String patternDefaultSeparator = ":";
    private static final String patternEnd = "}";
    private static final String propertyField = "ext_properties";
    private static final String propertySeparator = ";";
    private static final String classpathOrigin = "classpath:";
    private static final String jvmPropertyOrigin = "-D";

    /**
     * Read again from the Reference on every call, but only used while the property cache is still
     * empty.
     */
    private RefAddr properties;

    @Override
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment)
            throws Exception {
        // Anything other than a Reference goes to the parent untouched.
        if (obj instanceof Reference) {
            Reference ref = (Reference) obj;

            properties = ref.get(propertyField);

            int properties_idx = -1;

            for (int i = 0; i < ref.size(); i++) {
                RefAddr addr = ref.get(i);
                String tag = addr.getType();
                if (propertyField.equals(tag)) {
                    properties_idx = i;
                }

                String value = (String) addr.getContent();

                Matcher matcher = _propRefPattern.matcher(value);
                if (matcher.find()) {
                    // Each placeholder is resolved on its own and replaced where it stands, so
                    // '${db.url:jdbc:h2:mem}' looks up 'db.url' with default 'jdbc:h2:mem' and text
                    // around a placeholder is kept. One with no value and no default makes the
                    // whole value null.
                    String resolvedValue;
                    StringBuffer resolved = new StringBuffer();
                    do {
                        String placeholder = matcher.group();
                        resolvedValue = resolve(placeholder.substring(patternStart.length(), placeholder.length() - patternEnd.length()));
                        if (resolvedValue == null) {
                            break;
                        }
                        matcher.appendReplacement(resolved, Matcher.quoteReplacement(resolvedValue));
                    } while (matcher.find());
                    if (resolvedValue != null) {
                        resolvedValue = matcher.appendTail(resolved).toString();
                    }
                    // Replacing at the same index keeps the address order and the loop bound
                    // unchanged.
                    ref.remove(i);
                    ref.add(i, new StringRefAddr(tag, resolvedValue));
                }

            }

            //Remove properties from params
            if (properties_idx >= 0) {
                ref.remove(properties_idx);
            }

        }
        return super.getObjectInstance(obj, name, nameCtx, environment);
    }

    /**
     * Filled on the first resolve and kept for the life of this factory, so each source is read
     * only once.
     */
    private Properties cachedProperties = null;

    private String resolve(String value) {

        String key = value;
        String _default = null;

        // Splits at the first ':' only, and a ':' at index 0 gives no default, so the whole text
        // becomes the key.
        if (value.indexOf(patternDefaultSeparator) > 0) {
            _default = value.substring(value.indexOf(patternDefaultSeparator) + 1);
            key = value.substring(0, value.indexOf(patternDefaultSeparator));
        }

        if (cachedProperties == null) {
            String[] propertiesList = new String[0];
            if (properties != null && properties.getContent() != null) {
                propertiesList = ((String) properties.getContent()).split(propertySeparator);
            }
            cachedProperties = new Properties();

            // A source that matches neither prefix, including an empty one, loads nothing.
            for (String source : propertiesList) {
                try {
                    InputStream is = null;
                    // This prefix is case-sensitive, unlike 'classpath:' below.
                    if (source.startsWith(jvmPropertyOrigin)) {
                        String extFileName = System.getProperty(source.substring(jvmPropertyOrigin.length()));
                        if (extFileName != null) {
                            File f = new File(extFileName);
                            if (f.exists() && f.isFile()) {
                                is = new FileInputStream(f);
                            }
                        }

                    } else if (source.toLowerCase(Locale.ENGLISH).startsWith(classpathOrigin)) {
                        is = this.getClass().getClassLoader().getResourceAsStream(source.substring(classpathOrigin.length()));
                    }
                    // Sources load in list order, so a later one overwrites keys from earlier
                    // ones.
                    if (is != null) {
                        try {
                            Properties temp = new Properties();
                            temp.load(is);
                            cachedProperties.putAll(temp);
                        } finally {
                            is.close();
                        }
                    }
                } catch (Throwable t) {
                    // A source that fails to load is printed and skipped, and the remaining
                    // sources still load.
                    t.printStackTrace();
                }
            }
        }

        if (cachedProperties != null && cachedProperties.getProperty(key) != null) {
            return cachedProperties.getProperty(key);
        }

        // Null when the key is missing and no default was given.
        return _default;
    }
}
