/*
 * Declares an empty public class with no fields or methods.
 */
package com.pridatra.ae;

public class DataBindingInfo {
}
