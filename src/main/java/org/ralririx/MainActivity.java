/*
 * Adds nothing to JustMath; only the class name differs.
 */
package org.ralririx;

public class MainActivity extends JustMath {
}
