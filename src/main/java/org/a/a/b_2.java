/*
 * Declares an empty public interface with no methods, constants or supertypes.
 */
package org.a.a;

public interface b_2 {
}
