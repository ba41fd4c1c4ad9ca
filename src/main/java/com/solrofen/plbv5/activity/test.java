/*
 * Declares an empty public class named test with no members.
 */
package com.solrofen.plbv5.activity;

public class test {}
