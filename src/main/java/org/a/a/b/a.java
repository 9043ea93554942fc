/*
 * Abstract base holding a protected a_2 value, returned by getContentType.
 */
package org.a.a.b;

import org.content.a_2;

public abstract class a {
	protected a_2 avt;
	public a_2 getContentType(){
		return avt;
	}
}
