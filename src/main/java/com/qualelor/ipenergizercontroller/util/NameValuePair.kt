/*
 * Holds one name with its text value; neither may be null.
 */
package com.qualelor.ipenergizercontroller.util

class NameValuePair(val name: String, val value: String)
