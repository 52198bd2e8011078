/*
 * Checks Node as an ordered list of nodes: insertion order, removal shifting later entries,
 * membership in several lists at once, and update advancing each entry once per call. Probe
 * appends its name on each advance, so the order of calls shows up in a string.
 */
package com.pellevel.actiongame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class NodeTest {
	/** A node that records the order in which it is advanced. */
	static class Probe extends Node {
		/**
		 * Shared by all probes in a test, so their appends record the calls in order.
		 */
		final StringBuffer log;
		final String name;

		Probe(StringBuffer log, String name) {
			this.log = log;
			this.name = name;
		}

		public void advance(long elapsed) {
			log.append(name);
		}
	}

	@Test
	public void listKeepsInsertionOrderAndRemovalShiftsLaterEntries() {
		final StringBuffer log = new StringBuffer();
		final Node list = new Node(), other = new Node();
		final Probe a = new Probe(log, "a"), b = new Probe(log, "b"), c = new Probe(log, "c");
		list.add(a);
		list.add(b);
		list.add(c);
		other.add(b);

		list.removeAt(0);
		assertEquals(2, list.size());
		assertSame(b, list.get(0));
		assertSame(c, list.get(1));
		// A node stays in every list it was added to
		assertSame(b, other.get(0));
	}

	@Test
	public void updateAdvancesInOrderAndNodesAddedMeanwhileWait() {
		final StringBuffer log = new StringBuffer();
		final Node list = new Node();
		list.add(new Probe(log, "a") {
			public void advance(long elapsed) {
				super.advance(elapsed);
				list.add(new Probe(log, "z"));
			}
		});
		list.add(new Probe(log, "b"));

		// The first update advances only a and b: z, added while a was being advanced, first runs
		// on the next update, which by then has three entries.
		list.update(0);
		assertEquals("ab", log.toString());
		list.update(0);
		assertEquals("ababz", log.toString());
	}
}
