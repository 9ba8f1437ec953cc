/*
 * Maps integer status codes to named results: zero means success, and each failure has its own
 * negative code from -1 to -17. getValue returns a constant's code, and getEnum turns a code back
 * into its constant.
 */
package com.gardatix.cresstoreredis;

public enum CresStoreResult {
	CRESSTORE_SUCCESS(0),
	CRESSTORE_FAILURE_UNSPECIFIED(-1),
	CRESSTORE_FAILURE_INVALID_KEY(-2),
	CRESSTORE_FAILURE_VALUE_TOO_BIG(-3),
	CRESSTORE_FAILURE_INVALID_JSON(-4),
	CRESSTORE_FAILURE_TIMEOUT(-5),
	CRESSTORE_FAILURE_NOT_IMPLEMENTED_YET(-6),
	CRESSTORE_FAILURE_NOT_CONNECTED(-7),
	CRESSTORE_FAILURE_SET_PROXY_ERROR(-8),
	CRESSTORE_FAILURE_JSONSET(-9),
	CRESSTORE_FAILURE_JSONPUBLISH(-10),
	CRESSTORE_FAILURE_NULL_REPLY(-11),
	CRESSTORE_FAILURE_ERROR_REPLY(-12),
	CRESSTORE_FAILURE_UNEXPECTED_REPLY_TYPE(-13),
	CRESSTORE_FAILURE_NULL_OBJECT(-14),
	CRESSTORE_FAILURE_GET_PROXY_ERROR(-15),
	CRESSTORE_FAILURE_NULL_LIST(-16),
	CRESSTORE_FAILURE_NULL_BUFFER(-17);
	
	/**
	 * The constructor fixes this code for each constant, and getValue returns it unchanged.
	 */
	private int value;
	
	private CresStoreResult(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return this.value;
	}
	
	/**
	 * Reverses getValue, so getEnum(c.getValue()) returns c for every constant c; for example, -7
	 * yields CRESSTORE_FAILURE_NOT_CONNECTED.
	 */
	public static CresStoreResult getEnum(int value) {
		switch(value) {
			case 0: return CRESSTORE_SUCCESS;
			case -1: return CRESSTORE_FAILURE_UNSPECIFIED;
			case -2: return CRESSTORE_FAILURE_INVALID_KEY;
			case -3: return CRESSTORE_FAILURE_VALUE_TOO_BIG;
			case -4: return CRESSTORE_FAILURE_INVALID_JSON;
			case -5: return CRESSTORE_FAILURE_TIMEOUT;
			case -6: return CRESSTORE_FAILURE_NOT_IMPLEMENTED_YET;
			case -7: return CRESSTORE_FAILURE_NOT_CONNECTED;
			case -8: return CRESSTORE_FAILURE_SET_PROXY_ERROR;
			case -9: return CRESSTORE_FAILURE_JSONSET;
			case -10: return CRESSTORE_FAILURE_JSONPUBLISH;
			case -11: return CRESSTORE_FAILURE_NULL_REPLY; 
			case -12: return CRESSTORE_FAILURE_ERROR_REPLY;
			case -13: return CRESSTORE_FAILURE_UNEXPECTED_REPLY_TYPE;
			case -14: return CRESSTORE_FAILURE_NULL_OBJECT;
			case -15: return CRESSTORE_FAILURE_GET_PROXY_ERROR;
			case -16: return CRESSTORE_FAILURE_NULL_LIST;
			case -17: return CRESSTORE_FAILURE_NULL_BUFFER;
			// Unknown codes such as 1 or -18 map to the unspecified failure, so the result is
			// never null.
			default: return CRESSTORE_FAILURE_UNSPECIFIED;
		}
	}
}
