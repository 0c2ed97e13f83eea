/*
 * Routes bulk transfers for each key through a BulkPathPolicy that lives only while the key keeps
 * being used. choose first drops states idle for more than 60_000 units of now, then finds or
 * creates the key's State, charging it to the shared NearbyMemoryBudget, and wraps the policy's
 * decision in a Choice whose owner points back at that state. sample and abandon send feedback for
 * such a Choice to the same policy, and close releases every state with its memory tickets.
 */
package org.telegram.messenger.nearby;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class NearbyBulkRoutes implements AutoCloseable {
	private final NearbyMemoryBudget budget;
	private final Map<String, State> states = new TreeMap<>();

	NearbyBulkRoutes(NearbyMemoryBudget budget) {
		this.budget = budget;
	}

	NearbyPrivateStream.Choice choose(String key, List<BulkPathPolicy.Path> paths, long session, long size, long now) {
		for (var iterator = states.values().iterator(); iterator.hasNext(); ) {
			var state = iterator.next();
			// Eviction runs before the lookup, so a key idle past the limit gets a fresh State and
			// policy instead of its old one; the entry is removed from the map before the state is
			// closed.
			if (now - state.touched > 60_000) {
				iterator.remove();
				state.close();
			}
		}
		var state = states.get(key);
		if (state == null) {
			// Charges two bytes per key character plus 1024 fixed, so a 10-character key asks for
			// 1044 bytes; a null ticket means the budget refused and no state is stored.
			var ticket = budget.tryAcquire((long) key.length() * 2 + 1024, NearbyMemoryBudget.Category.CONTROL);
			if (ticket != null) {
				try {
					state = new State(budget, ticket, now);
					states.put(key, state);
				} catch (RuntimeException | Error error) {
					ticket.close();
					throw error;
				}
			}
		}
		if (state == null) {
			// Without a state the call still answers with the first path, no owner and a range of
			// the smaller of session and size (session 4096, size 1000 gives 1000); sample and
			// abandon ignore such choices because their owner is not a Sample.
			return paths.isEmpty() ? null : new NearbyPrivateStream.Choice(paths.get(0).endpoint, null, Math.min(session, size));
		}
		state.touched = now;
		var decision = state.policy.choose(paths, session, size, now);
		return decision == null ? null : new NearbyPrivateStream.Choice(decision.endpoint, new Sample(state, decision), decision.rangeBytes, decision.epoch);
	}

	void sample(NearbyPrivateStream.Choice choice, long generation, long bytes, boolean local, long now) {
		if (choice != null && choice.owner instanceof Sample sample) {
			sample.state.touched = now;
			sample.state.policy.sample(sample.decision, generation, bytes, local, now);
		}
	}

	/**
	 * Unlike sample, abandon does not refresh touched, so abandoned work does not keep a state
	 * from idle eviction.
	 */
	void abandon(NearbyPrivateStream.Choice choice) {
		if (choice != null && choice.owner instanceof Sample sample) {
			sample.state.policy.abandon(sample.decision);
		}
	}

	@Override
	public void close() {
		for (var state : states.values()) state.close();
		states.clear();
	}

	private static final class Sample {
		final State state;
		final BulkPathPolicy.Decision decision;

		Sample(State state, BulkPathPolicy.Decision decision) {
			this.state = state;
			this.decision = decision;
		}
	}

	private static final class State implements AutoCloseable {
		final NearbyMemoryBudget.Ticket memory;
		final BulkPathPolicy policy;
		long touched;

		State(NearbyMemoryBudget budget, NearbyMemoryBudget.Ticket memory, long now) {
			this.memory = memory;
			this.touched = now;
			// The policy gets memory through this hook: each request takes its own CONTROL ticket
			// and gets back a closer that releases it, or null when the budget refuses.
			this.policy = new BulkPathPolicy(bytes -> {
				var ticket = budget.tryAcquire(bytes, NearbyMemoryBudget.Category.CONTROL);
				return ticket == null ? null : ticket::close;
			});
		}

		@Override
		public void close() {
			policy.close();
			memory.close();
		}
	}
}
