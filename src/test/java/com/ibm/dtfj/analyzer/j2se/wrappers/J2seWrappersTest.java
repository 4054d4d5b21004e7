package com.ibm.dtfj.analyzer.j2se.wrappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.junit.Test;

import com.ibm.dtfj.analyzer.AnalyzerRun;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapperCollection;
import com.ibm.dtfj.analyzer.internal.OpenDump;
import com.ibm.dtfj.java.JavaThread;

/**
 * The wrappers as the analyzers use them: the system properties and a thread pool's threads_ map through the
 * analyzers that print them, on a 1.4.2 and a 1.6.0 description; the layouts that no JRE level changes through the
 * wrappers' own members, on the 1.6.0 description (j2se/wrappers/jre160.xml).
 */
public class J2seWrappersTest {
	private static String description(String level) {
		return AnalyzerRun.resource("/com/ibm/dtfj/analyzer/j2se/wrappers/jre" + level + ".xml");
	}

	private static ObjectWrapper holder() throws Exception {
		IAnalyzerContext context = Descriptions.context("/com/ibm/dtfj/analyzer/j2se/wrappers/jre160.xml");
		return ObjectWrapperCollection.getObjectInstances(context, "org/demo/Holder").getObjectWrapper(0);
	}

	@Test
	public void systemPropertiesOfEachLevel() throws Exception {
		// 1.4.2: System.props, entries in "table"; 1.6.0: System.systemProperties, entries in "elementData", with defaults
		String old = AnalyzerRun.run(description("142"), "-format:text", "com.ibm.dtfj.analyzer.jvm.SystemProperties");
		assertTrue(old, old.contains("(Number of entries: 2 entries)"));
		assertTrue(old, old.contains("Name: java.version=Value: 1.4.2") && old.contains("Name: os.name=Value: AIX"));
		String report = AnalyzerRun.run(description("160"), "-format:text", "com.ibm.dtfj.analyzer.jvm.SystemProperties");
		assertTrue(report, report.contains("Name: java.version=Value: 1.6.0") && report.contains("Name: os.name=Value: Linux"));
		assertTrue(report, report.contains("Name: user.home=Value: /root"));
	}

	@Test
	public void threadPoolMapOfEachLevel() throws Exception {
		for (String level : new String[] { "142", "160" }) {
			String report = AnalyzerRun.run(description(level), "-format:text", "com.ibm.dtfj.analyzer.was.samples.WASThreadPoolsSample4");
			assertTrue(report, report.contains("Number of thread pools: 1"));
			assertTrue(report, report.contains("(Number of entries: 2 entries)"));
			assertTrue(report, report.matches("(?s).*Thread: \"w0\" +com\\.ibm\\.ws\\.util\\.ThreadPool\\$Worker@.*Thread: \"w1\".*"));
		}
	}

	@Test
	public void concurrentSynchronizedAndVectorLayouts() throws Exception {
		ObjectWrapper holder = holder();
		// three entries over two segments (the middle segment is null), c1 and c2 chained
		Map<String, String> chm = Descriptions.strings((Map)holder.getValueAtPath("chm", ConcurrentHashMapWrapper.class.getName()));
		assertEquals("{c1=one, c2=two, c3=three}", chm.toString());
		// the head node's null item is an unlinked node
		assertEquals(Arrays.asList("q1", "q2"),
				Descriptions.strings((Collection)holder.getValueAtPath("queue", ConcurrentLinkedQueueWrapper.class.getName())));
		assertEquals("{s1=one}", Descriptions.strings((Map)holder.getValueAtPath("syncMap", SynchronizedMapWrapper.class.getName())).toString());
		assertEquals(Arrays.asList("only"),
				Descriptions.strings((Collection)holder.getValueAtPath("syncSet", SynchronizedSetWrapper.class.getName())));
		// elementCount 2 of a 3-slot array
		assertEquals(Arrays.asList("v1", "v2"), Descriptions.strings((Collection)holder.getValueAtPath("vector", VectorWrapper.class.getName())));
	}

	@Test
	public void queueWhoseTailLagsBehindItsLastNode() throws Exception {
		IAnalyzerContext context = OpenDump.context(AnalyzerRun.variant(description("160"), "<field name=\"tail\" value=\"0x200880\"/>",
				"<field name=\"tail\" value=\"0x2008b0\"/>"), null, "0.0.0");
		ObjectWrapper holder = ObjectWrapperCollection.getObjectInstances(context, "org/demo/Holder").getObjectWrapper(0);
		assertEquals(Arrays.asList("q1", "q2"),
				Descriptions.strings((Collection)holder.getValueAtPath("queue", ConcurrentLinkedQueueWrapper.class.getName())));
	}

	@Test
	public void threadLocalValueOfEachThread() throws Exception {
		ThreadLocalWrapper local = (ThreadLocalWrapper)holder().getValueAtPath("local", ThreadLocalWrapper.class.getName());
		// main's table holds an entry of another thread local and one of this; idle has no table
		ThreadLocalWrapper.Data data = local.getData();
		assertEquals(1, data.countThreadsWithValue());
		Iterator it = data.getThreadsWithValue().iterator();
		JavaThread thread = (JavaThread)it.next();
		assertEquals("main", thread.getName());
		assertEquals("main's value", data.getValueForThread(thread).getStringValue());
	}

	@Test
	public void stringDateAndTimestamp() throws Exception {
		ObjectWrapper holder = holder();
		// "holder" at offset 3 of "xxxholder---"
		assertEquals("holder", holder.getValueAtPath("name").getStringValue());
		assertEquals(new Date(1700000000000L), ((DateWrapper)holder.getValueAtPath("date", DateWrapper.class.getName())).getDateValue());
		LongTimestampWrapper stamp = (LongTimestampWrapper)holder.getValueAtPath("stamp", LongTimestampWrapper.class.getName());
		assertEquals(new Date(1700000000000L), stamp.getDateValue());
		assertEquals("(" + new Date(1700000000000L) + ")", stamp.getIdentityString());
	}
}
