/*
 * Declares an empty public class with no fields or methods.
 */
package com.ralmera.manual_search;

public class RalmeRaPhoneNumber {
}
