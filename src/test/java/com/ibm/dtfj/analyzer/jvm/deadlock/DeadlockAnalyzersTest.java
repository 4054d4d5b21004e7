/*
 * The deadlock package's analyzers are run on cycle.xml and nocycle.xml in text and HTML, and its
 * rules script on both. Deadlock is named twice in each analyze run. The patterns require the
 * cycle's members in order, each account followed by its owner, 0x106000 with teller-1 and then
 * 0x106010 with teller-2.
 */
package com.ibm.dtfj.analyzer.jvm.deadlock;

import static org.junit.Assert.assertFalse;
import static com.ibm.dtfj.analyzer.jvm.Reports.assertHas;
import static com.ibm.dtfj.analyzer.jvm.Reports.script;


import org.junit.Test;

import com.ibm.dtfj.analyzer.AnalyzerRun;

/**
 * The monitor analyzers on cycle.xml (teller-1 and teller-2 each own the account the other waits to enter) and
 * nocycle.xml (the same chain broken: teller-2 waits for nothing; eleven monitors).
 */
public class DeadlockAnalyzersTest {
	private static final String CYCLE = AnalyzerRun.resource("/com/ibm/dtfj/analyzer/jvm/deadlock/cycle.xml");
	private static final String NO_CYCLE = AnalyzerRun.resource("/com/ibm/dtfj/analyzer/jvm/deadlock/nocycle.xml");
	private static final String PKG = "com.ibm.dtfj.analyzer.jvm.deadlock.";

	@Test
	public void deadlockFindsTheTwoThreadCycle() throws Exception {
		String r = AnalyzerRun.run(CYCLE, "-format:text", "analyze", PKG + "Deadlock", PKG + "Deadlock");
		assertHas(r, "deadlocks=2",
				"Deadlock cycle detected\\s+[^\\n]*app/Account@0x106000[^\\n]*teller-1[^\\n]*\\s+"
				+ "[^\\n]*app/Account@0x106010[^\\n]*teller-2",
				"is owned by thread: teller-1 \\(java.lang.Thread@0x00105000\\) which is waiting on",
				"Thread: teller-1 \\(java.lang.Thread@0x00105000\\)\\s+owned monitors");
		// auditor is blocked in transfer as well, as ShowBlocked lists, but it is not part of the
		// cycle, so the deadlock report must not name it.
		assertFalse(r, r.contains("auditor"));
		r = AnalyzerRun.run(CYCLE, "-format:html", PKG + "Deadlock");
		// In HTML, each thread heading may be a heading element of any level.
		assertHas(r, "<h\\d>Thread: teller-2 \\(java.lang.Thread@0x00105010\\)</h\\d>");
	}

	@Test
	public void deadlockFindsNoneInAChain() throws Exception {
		String r = AnalyzerRun.run(NO_CYCLE, "-format:text", "analyze", PKG + "Deadlock", PKG + "Deadlock");
		assertHas(r, "deadlocks=0",
				"No deadlocks");
		assertFalse(r, r.contains("Deadlock cycle detected"));
	}

	@Test
	public void monitorsCountsOwnersAndWaiters() throws Exception {
		String r = AnalyzerRun.run(CYCLE, "-format:text", "analyze", PKG + "Monitors");
		// Three monitors, two of them owned, with the waiter counts ranging from none to two.
		assertHas(r, "totalMonitors=3\\s+totalOwnedMonitors=2\\s+minWaiters=0\\s+maxWaiters=2");
	}

	@Test
	public void showBlockedListsEachThreadWithItsFrames() throws Exception {
		String r = AnalyzerRun.run(CYCLE, "-format:text", PKG + "ShowBlocked");
		// teller-1 is listed with its frame app.Account.transfer, marked public synchronized,
		// before teller-2.
		assertHas(r, "Blocked threads \\* \\*:\\s+teller-1\\s+app.Account.transfer public synchronized\\s+teller-2",
				"auditor\\s+app.Account.transfer");
	}

	private static String rules(String dump) throws Exception {
		return script(dump, "/com/ibm/dtfj/analyzer/jvm/deadlock/deadlock-rules.sml");
	}

	@Test
	public void rulesOnTheCycle() throws Exception {
		String r = rules(CYCLE);
		assertHas(r, "deadlock = ERROR",
				"monitors = OK",
				"above10 = OK");
	}

	@Test
	public void rulesOnElevenMonitorsWithoutACycle() throws Exception {
		String r = rules(NO_CYCLE);
		// With eleven monitors the above-10 rule is TRUE but above-100 is not, and with no cycle
		// the deadlock rule is OK.
		assertHas(r, "deadlock = OK",
				"above10 = TRUE",
				"above100 = OK");
	}
}
