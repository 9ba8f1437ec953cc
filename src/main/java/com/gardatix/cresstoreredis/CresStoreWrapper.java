package com.gardatix.cresstoreredis;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Java handle to one native cresstore client. Instances come only from createInstance, which caps
 * live instances at MAX_INSTANCE_AMOUNT. Call dispose to free both the native client and its slot.
 */
public class CresStoreWrapper {
	
	/**
	 * Native handle from cresstoreCreate. Null means disposed or never created; every call then
	 * fails fast with CRESSTORE_FAILURE_NULL_OBJECT or, for get, an exception.
	 */
	private Long cresStorePointer = null;
	
	/**
	 * Registry of live instances, built on the first createInstance. Its size is what the instance
	 * cap is checked against.
	 */
	private static ArrayList<CresStoreWrapper> cresStores = null;
	
	public static final int MAX_INSTANCE_AMOUNT = 4;
	
	private static final String TAG = CresStoreWrapper.class.getSimpleName(); 
	
	/**
	 * Cached copy of the native flag, updated only after the native call succeeds.
	 */
	private boolean ignoreOwnSets = false;
	
	static {
		// Loads the JNI library when the class loads, before any native method can run.
		System.loadLibrary("cresstore_jsonJNI");
	}
	
	private CresStoreWrapper() throws CresStoreException {
		cresStorePointer = cresstoreCreate();
		if (cresStorePointer == null) {
			Log.e(TAG, "FAILED TO CREATE CRESSTORE CLIENT! VERY BAD");
			throw new CresStoreException("Failed to create cresstore client");
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Releases the native client if the wrapper is collected without dispose having been
		// called.
		dispose();
		super.finalize();
	}
	
	/**
	 * Removes this wrapper from the registry first, then destroys the native client. The handle is
	 * cleared only when destroy succeeds; after that, further calls do nothing.
	 */
	public void dispose() {
		
		if (cresStorePointer != null) {
			if (cresStores != null) {
				for(Iterator<CresStoreWrapper> iter = cresStores.iterator(); iter.hasNext(); ) {
					CresStoreWrapper cres = iter.next();
					if (cres.cresStorePointer == cresStorePointer) {
						Log.d(TAG, "successfully removed object");
						iter.remove();
						break;
					}
				}
			}
			
			// The registry slot is already freed at this point, even if destroy fails.
			int result = cresstoreDestroy(cresStorePointer);
			if (result == CresStoreResult.CRESSTORE_SUCCESS.getValue()) {
				cresStorePointer = null;
			} else {
				Log.e(TAG, "cresstore_destroy failed with error code: " + result);
			}
		}
	}
	
	/**
	 * Method to set key and value in redis server.
	 * @param jsonCommand JSON string to add value to redis server
	 * @param retain true to retain value in database, false does not retain just updates live value.
	 * @return CresStoreResult enum which contains possible errors
	 */
	public CresStoreResult set(String jsonCommand, boolean retain) {
		if (cresStorePointer == null) {
			Log.e(TAG, "current object is disposed or failed to be created, please recreate new object");
			return CresStoreResult.CRESSTORE_FAILURE_NULL_OBJECT;
		}
		
		// Unknown native codes come back as CRESSTORE_FAILURE_UNSPECIFIED through getEnum.
		int result = setCall(cresStorePointer, jsonCommand, retain);
		return CresStoreResult.getEnum(result);
	}
	
	/**
	 * Method to get key from redis server.
	 * @param historical true to get all the historical values, false to get the most recent value.
	 * @param jsonCommand String to use as arguments for get call 
	 * @return Error response formatted as JSON and/or value associated to key in JSON format. 
	 * @throws CresStoreException if the object is disposed or no result is returned
	 */
	public String get(boolean historical, String jsonCommand) throws CresStoreException {
		if (cresStorePointer == null) {
			Log.e(TAG, "current object is disposed or failed to be created, please recreate new object. Returning null.");
			throw new CresStoreException("Failed to get results");
		}
		
		String result = getCall(cresStorePointer, historical, jsonCommand);
		// Only a null from the native get is a failure. Error replies arrive as JSON strings and
		// are returned as they are.
		if (result != null) {
			return result;
		} else {
			throw new CresStoreException("Failed to get results");
		}
	}

	/**
	 * Method to subscribe CresStoreClientCallback to a specified key.
	 * @param jsonPattern Patterns to subscribe to.
	 * @param cresstoreClientCallback CresStoreClientCallback methods will be invoked when subscription finds updates. by redis server
	 * @return  CresStoreResult enum which contains possible errors
	 */
	public CresStoreResult subscribeCallback(String jsonPattern, CresStoreClientCallback cresstoreClientCallback) {
		if (cresStorePointer == null) {
			Log.e(TAG, "current object is disposed or failed to be created, please recreate new object");
			return CresStoreResult.CRESSTORE_FAILURE_NULL_OBJECT;
		}
		
		int result = subscribeCall(cresStorePointer, jsonPattern, cresstoreClientCallback);
		return CresStoreResult.getEnum(result);
	}
	
	/**
	 * Method to unsubscribe from key
	 * @param jsonPattern pattern to unsubscribe, same pattern used for subscription needs to be used for unsubscribing.
	 *                (i.e. subscribing to pattern "hel" means will get subscription calls for hello and help,
	 *                  unsubscribing requires pattern of "hel" not "hello" or "help")
	 * @return CresStoreResult enum which contains possible errors
	 */
	public CresStoreResult unsubscribe(String jsonPattern) {
		if (cresStorePointer == null) {
			Log.e(TAG, "current object is disposed or failed to be created, please recreate new object");
			return CresStoreResult.CRESSTORE_FAILURE_NULL_OBJECT;
		}
		
		int result = unsubscribeCall(cresStorePointer, jsonPattern);
		return CresStoreResult.getEnum(result);
	}
	
	/**
	 * Method to ignore own set values.
	 * @param ignoreOwnSets true to ignore own set values, false to not ignore.
	 * @return Success or failure code
	 */
	public CresStoreResult setIgnoreOwnSets(boolean ignoreOwnSets) {
		if (cresStorePointer == null) {
			Log.e(TAG, "current object is disposed or failed to be created, please recreate new object");
			return CresStoreResult.CRESSTORE_FAILURE_NULL_OBJECT;
		}
		
		int result = ignoreOwnSetsCall(cresStorePointer, ignoreOwnSets);
		
		CresStoreResult convertedResult = CresStoreResult.getEnum(result);
		// The flag is cached only when the native side accepted it, so getIgnoreOwnSets follows
		// the native state.
		if (convertedResult == CresStoreResult.CRESSTORE_SUCCESS) {
			this.ignoreOwnSets = ignoreOwnSets;
		}
		
		return convertedResult;
	}
	
	/**
	 * Method to get flag if set ignores own set values.
	 * @return true if ignoring own sets, false if not ignoring.
	 */
	public boolean getIgnoreOwnSets() {
		return ignoreOwnSets;
	}
	
	/**
	 * Method to create a managed instance of this object.
	 * @return CresStoreWrapper object to interact with CresStoreClient functionality
	 * @throws CresStoreException Exception thrown if unable to connect or error with c++ jni code
	 */
	public static CresStoreWrapper createInstance() throws CresStoreException {
		if (cresStores == null) {
			cresStores = new ArrayList<>(MAX_INSTANCE_AMOUNT);
		}
		
		// The cap is checked once, before any retries. A full registry throws without touching
		// native code.
		if (cresStores.size() < MAX_INSTANCE_AMOUNT) {
			CresStoreWrapper wrapper = null;
			int count = 0;
			
			// Retry creating the native client, waiting a second between attempts, up to 20 tries
			// An interrupt during a wait stops the retries and throws, keeping the interrupt status
			while (wrapper == null) {
				try {
					wrapper = new CresStoreWrapper();
				} catch(CresStoreException e) {
					wrapper = null;
					Log.e(TAG, "Failed to create cresstore pointer, tried: " + (count + 1), e);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException interrupted) {
						Thread.currentThread().interrupt();
						throw new CresStoreException("Interrupted while waiting to connect to server");
					}
				}
				
				// A handle of 0 also counts as a failed create and is retried after a one-second
				// pause.
				if (wrapper.cresStorePointer == 0) {
					wrapper = null;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException interrupted) {
						Thread.currentThread().interrupt();
						throw new CresStoreException("Interrupted while waiting to connect to server");
					}
				}
				
				// Every pass counts, so the loop throws once 20 passes have failed.
				count++;
				if (wrapper == null && count >= 20) {
					throw new CresStoreException("Failed to connect to server, Please check server");
				}
			}
			
			// Only a nonzero handle not already in the registry is recorded and returned. contains
			// compares handles through equals.
			if (wrapper.cresStorePointer != 0) {
				if (!cresStores.contains(wrapper)) {
					cresStores.add(wrapper);
					return wrapper;
				}
			}
			
			throw new CresStoreException("Failed to connect to server, Please wait and try again");
		} else {
			throw new CresStoreException("Can not create new client. Please dispose instance, max limit of " +  MAX_INSTANCE_AMOUNT + " clients reached");
		}
	}
	
	/**
	 * Method to get current amount of CresStoreWrapper instances created.
	 * @return Amount of CresStoreWrappers in use, max value is 4.
	 */
	public static int getSize() {
		// Reports 0 before the first createInstance, while the registry does not exist yet.
		if (cresStores != null) {
			return cresStores.size();
		} else {
			return 0;
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		// Equality is by native handle, which is what the registry's contains check relies on.
		if (!(obj instanceof CresStoreWrapper)) {
			return false;
		} else {
			CresStoreWrapper object = (CresStoreWrapper) obj;
			if (cresStorePointer == object.cresStorePointer) {
				return true;
			} else {
				return false;
			}
		}
	}
	

	/**
	 * Native entry points implemented in cresstore_jsonJNI. Each takes the handle returned by
	 * cresstoreCreate, and the int results are CresStoreResult codes.
	 */
	private native long cresstoreCreate();
	private native int cresstoreDestroy(long pointer);
	private native int setCall(long pointer, String jsonCommand, boolean retain);
	private native String getCall(long pointer, boolean historical, String jsonCommand);
	private native int subscribeCall(long pointer, String jsonPattern, CresStoreClientCallback callback);
	private native int unsubscribeCall(long pointer, String jsonPattern);
	private native int ignoreOwnSetsCall(long cresStorePointer, boolean ignoreOwnSets);
}
