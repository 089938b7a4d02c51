/*
 * Declares an empty public class with no declared fields or methods.
 */
package com.rv.placeholders.datasource;

public class CustomBeanFactory {
}
