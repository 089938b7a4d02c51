/*
 * Declares an empty public class marked deprecated, with no declared members.
 */
package com.rv.placeholders.datasource;

@Deprecated
public class CustomDataSourceFactory {
}
