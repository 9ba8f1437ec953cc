/*
 * Checked exception that carries only a caller-supplied message string.
 */
package com.gardatix.cresstoreredis;

public class CresStoreException extends Exception {
	public CresStoreException(String message) {
		super(message);
	}
}
