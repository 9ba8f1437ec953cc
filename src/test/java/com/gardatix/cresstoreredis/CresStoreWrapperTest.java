/*
 * Exercises every wrapper job end to end against a running Redis server. Each test builds wrappers
 * through create(), which records them so disposeAll releases them afterwards and the shared
 * instance count starts each test at zero. Keys are written through json(), which adds a per-run
 * prefix so values retained by earlier runs cannot leak into assertions. Subscription tests gather
 * callback output in a blocking queue and poll it with timeouts, because updates are not delivered
 * on the calling line.
 */
package com.gardatix.cresstoreredis;

import static com.gardatix.cresstoreredis.CresStoreResult.*;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs each job of CresStoreWrapper through the native library and the Redis server on this
 * machine. The registry of instances is static, so each test disposes what it creates.
 */
@RunWith(RobolectricTestRunner.class)
public class CresStoreWrapperTest {
	private final List<CresStoreWrapper> created = new ArrayList<>();
	/**
	 * System.nanoTime makes the prefix differ between runs, so a key like $light is new each time
	 * on the same server.
	 */
	private final String prefix = "test" + System.nanoTime() + ".";

	/**
	 * Both update payloads and an "onError" marker go into one queue in arrival order; a poll
	 * returning null means nothing arrived within its timeout.
	 */
	private static class Updates extends LinkedBlockingQueue<String> implements CresStoreClientCallback {
		public void update(String payload) {
			add(payload);
		}

		public void onError() {
			add("onError");
		}
	}

	private CresStoreWrapper create() throws CresStoreException {
		CresStoreWrapper wrapper = CresStoreWrapper.createInstance();
		created.add(wrapper);
		return wrapper;
	}

	/** JSON written with ' for " and $ for this run's key prefix, so that each run's keys are new. */
	private String json(String text) {
		// With prefix "test7.", json("{'$a':1}") becomes {"test7.a":1}.
		return text.replace('\'', '"').replace("$", prefix);
	}

	@After
	public void disposeAll() {
		for (CresStoreWrapper wrapper : created) {
			wrapper.dispose();
		}
	}

	@Test
	public void createInstanceStopsAtTheCapUntilOneIsDisposed() throws Exception {
		for (int i = 0; i < CresStoreWrapper.MAX_INSTANCE_AMOUNT; i++) {
			create();
		}
		assertEquals(CresStoreWrapper.MAX_INSTANCE_AMOUNT, CresStoreWrapper.getSize());
		// At the cap, creation throws instead of returning another wrapper.
		assertThrows(CresStoreException.class, CresStoreWrapper::createInstance);
		created.get(0).dispose();
		assertEquals(CresStoreWrapper.MAX_INSTANCE_AMOUNT - 1, CresStoreWrapper.getSize());
		// Disposing one wrapper frees exactly one slot, so creation succeeds again.
		create();
		assertEquals(CresStoreWrapper.MAX_INSTANCE_AMOUNT, CresStoreWrapper.getSize());
	}

	@Test
	public void getReturnsRetainedValuesOnly() throws Exception {
		CresStoreWrapper store = create();
		assertEquals(CRESSTORE_SUCCESS, store.set(json("{'$light':40}"), true));
		assertEquals(CRESSTORE_SUCCESS, store.set(json("{'$light':50,'$name':'Lobby'}"), true));
		assertEquals(CRESSTORE_SUCCESS, store.set(json("{'$light':60,'$live':1}"), false));
		// The non-retained set of 60 is not read back: $light keeps its last retained value 50,
		// and $live, never retained, reads as null.
		assertEquals(json("{'$light':50,'$name':'Lobby','$live':null}"),
				store.get(false, json("['$light','$name','$live']")));
		// Passing true returns every retained value in set order, here 40 then 50, still without
		// the non-retained 60.
		assertEquals(json("{'$light':[40,50]}"), store.get(true, json("['$light']")));
	}

	@Test
	public void subscriptionGetsMatchingKeysUntilUnsubscribed() throws Exception {
		CresStoreWrapper store = create();
		Updates updates = new Updates();
		String pattern = json("['$room.']");
		assertEquals(CRESSTORE_SUCCESS, store.subscribeCallback(pattern, updates));
		// The pattern $room. should match $room.light but not $hall.light.
		store.set(json("{'$hall.light':1}"), false);
		store.set(json("{'$room.light':2}"), true);
		// Sets arrive in order, so the first update shows that the hall was skipped.
		assertEquals(json("{'$room.light':2}"), updates.poll(5, SECONDS));
		assertEquals(CRESSTORE_SUCCESS, store.unsubscribe(pattern));
		store.set(json("{'$room.light':3}"), false);
		// After unsubscribing, half a second passes with no update.
		assertNull(updates.poll(500, MILLISECONDS));
		// Unsubscribing a pattern that is no longer subscribed fails.
		assertNotEquals(CRESSTORE_SUCCESS, store.unsubscribe(pattern));
	}

	@Test
	public void ignoreOwnSetsSkipsOnlyThisClientsSets() throws Exception {
		CresStoreWrapper own = create();
		CresStoreWrapper other = create();
		Updates updates = new Updates();
		own.subscribeCallback(json("['$door']"), updates);
		// With the flag on, own's set is skipped, so the first delivered update is other's.
		assertEquals(CRESSTORE_SUCCESS, own.setIgnoreOwnSets(true));
		own.set(json("{'$door':'open'}"), false);
		other.set(json("{'$door':'shut'}"), false);
		assertEquals(json("{'$door':'shut'}"), updates.poll(5, SECONDS));
		own.setIgnoreOwnSets(false);
		own.set(json("{'$door':'open'}"), false);
		// Clearing the flag lets own's sets reach its callback again.
		assertEquals(json("{'$door':'open'}"), updates.poll(5, SECONDS));
	}

	@Test
	public void droppedSubscriptionCallsOnError() throws Exception {
		Updates updates = new Updates();
		create().subscribeCallback(json("['$']"), updates);
		// Kills every pub/sub connection on the local server, not only this test's, which should
		// drive onError.
		new ProcessBuilder("redis-cli", "client", "kill", "type", "pubsub").start().waitFor();
		assertEquals("onError", updates.poll(5, SECONDS));
	}

	@Test
	public void disposedWrapperFailsEveryCall() throws Exception {
		CresStoreWrapper store = create();
		store.dispose();
		assertEquals(0, CresStoreWrapper.getSize());
		assertEquals(CRESSTORE_FAILURE_NULL_OBJECT, store.set(json("{'$a':1}"), true));
		assertThrows(CresStoreException.class, () -> store.get(false, json("['$a']")));
		assertEquals(CRESSTORE_FAILURE_NULL_OBJECT, store.subscribeCallback(json("['$a']"), new Updates()));
		assertEquals(CRESSTORE_FAILURE_NULL_OBJECT, store.unsubscribe(json("['$a']")));
		assertEquals(CRESSTORE_FAILURE_NULL_OBJECT, store.setIgnoreOwnSets(true));
		// The getter gives false on a disposed wrapper instead of failing.
		assertFalse(store.getIgnoreOwnSets());
	}

	@Test
	public void invalidInputIsRejected() throws Exception {
		CresStoreWrapper store = create();
		assertEquals(CRESSTORE_FAILURE_INVALID_JSON, store.set("{oops", true));
		assertEquals(CRESSTORE_FAILURE_INVALID_KEY, store.set(json("{'$a':1,'':2}"), true));
		// The empty key made the whole earlier set fail, so $a was never stored.
		assertEquals(json("{'$a':null}"), store.get(false, json("['$a']")));
		// A JSON object where a key array is expected yields an error payload with code -4 rather
		// than an exception.
		assertEquals("{\"error\":-4}", store.get(false, json("{'$a':1}")));
		assertEquals(CRESSTORE_FAILURE_INVALID_JSON, store.subscribeCallback("[]", new Updates()));
		assertEquals(CRESSTORE_FAILURE_UNSPECIFIED, CresStoreResult.getEnum(5));
	}
}
