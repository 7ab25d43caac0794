/*
 * Declares an empty public class with no fields or methods.
 */
package org.ralririx;

public class Generate {
}
