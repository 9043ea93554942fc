/*
 * Declares interface c as extending b_2, adding no members.
 */
package org.a.a;

public interface c extends b_2 {

}
