package com.ibm.dtfj.analyzer.j2se.wrappers;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapperCollection;

/**
 * The collection wrappers over the layouts of each JRE level: the runtime's version string picks the jre142, jre160
 * or jre170 variant (or the base class), and each reads the same contents from its own layout. The holder object of
 * each description (j2se/wrappers/jreNNN.xml) holds one collection of each kind.
 */
@RunWith(Parameterized.class)
public class J2seLayoutsTest {
	@Parameters(name = "jre{0}")
	public static Collection<Object[]> levels() {
		// level, the variant package expected for HashMap and ArrayList, for Hashtable, for LinkedList
		return Arrays.asList(new Object[][] {
			{ "142", "wrappers", "jre142", "jre142" },
			{ "150", "wrappers", "wrappers", "wrappers" },
			{ "160", "jre160", "wrappers", "jre160" },
			{ "170", "jre170", "wrappers", "jre170" },
		});
	}

	private final String level;
	private final String mapVariant;
	private final String tableVariant;
	private final String linkedVariant;
	private ObjectWrapper holder;

	public J2seLayoutsTest(String level, String mapVariant, String tableVariant, String linkedVariant) {
		this.level = level;
		this.mapVariant = mapVariant;
		this.tableVariant = tableVariant;
		this.linkedVariant = linkedVariant;
	}

	@Before
	public void openDescription() throws Exception {
		holder = ObjectWrapperCollection.getObjectInstances(
				Descriptions.context("/com/ibm/dtfj/analyzer/j2se/wrappers/jre" + level + ".xml"), "org/demo/Holder").getObjectWrapper(0);
	}

	private ObjectWrapper at(String field, Class wrapper, String variant) throws Exception {
		ObjectWrapper w = holder.getValueAtPath(field, wrapper.getName());
		String pkg = w.getClass().getPackage().getName();
		assertEquals(field, variant, pkg.substring(pkg.lastIndexOf('.') + 1));
		return w;
	}

	@Test
	public void hashedMapsAndSets() throws Exception {
		// HashMap: alpha and gamma chained in one slot, beta in another
		Map<String, String> map = Descriptions.strings((Map)at("map", HashMapWrapper.class, mapVariant));
		assertEquals("{alpha=1, gamma=3, beta=2}", map.toString());
		assertEquals(Arrays.asList("red", "green"), Descriptions.strings((Collection)at("set", HashSetWrapper.class, mapVariant)));
		Map<String, String> table = Descriptions.strings((Map)at("table", HashtableWrapper.class, tableVariant));
		assertEquals("{k1=v1, k2=v2}", table.toString());
	}

	@Test
	public void lists() throws Exception {
		// the 1.6 ArrayList keeps its elements between firstIndex and lastIndex of a longer array
		assertEquals(Arrays.asList("a", "b", "c"), Descriptions.strings((Collection)at("list", ArrayListWrapper.class, mapVariant)));
		List<String> linked = Descriptions.strings((Collection)at("linked", LinkedListWrapper.class, linkedVariant));
		assertEquals(Arrays.asList("x", "y"), linked);
	}

	@Test
	public void sortedMapsAndSets() throws Exception {
		// 1.6 nodes hold arrays of keys (the root b..c with a left node a); the others hold one key a node
		Map<String, String> tree = Descriptions.strings((Map)at("tree", TreeMapWrapper.class, mapVariant));
		assertEquals("{a=1, b=2, c=3}", tree.toString());
		assertEquals(Arrays.asList("p", "q"), Descriptions.strings((Collection)at("treeSet", TreeSetWrapper.class, mapVariant)));
	}
}
