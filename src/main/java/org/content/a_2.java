/*
 * Declares an empty public class with only its implicit default constructor.
 */
package org.content;

public class a_2 {
}
