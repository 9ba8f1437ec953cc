package com.gardatix.cresstoreredis;

/**
 * Implemented by callers and passed to subscribeCallback; native code invokes it when a subscribed
 * pattern updates or a receive fails.
 */
public interface CresStoreClientCallback {
	/**
	 * Method called by library when subscription event is triggered for CresStoreClient with registered subscription
	 * @param payload JSON value of key's value received from module
	 */
	void update(String payload);
	
	/**
	 * Method called by library when an error has occurred trying to receive a pubsub message
	 */
	void onError();
}
