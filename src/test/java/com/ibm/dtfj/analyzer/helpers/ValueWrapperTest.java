/*
 * Opens values.xml once for the class and keeps two heap objects. The object at 0x1000 is read
 * through OneJavaObject, whose field values come back as ValueWrappers; the object at 0x1100 is a
 * String that tests wrap directly. The tests check the type tests, the typed getters, the error a
 * getter of the wrong type raises, reference values, and equality between wrappers.
 */
package com.ibm.dtfj.analyzer.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Iterator;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.dtfj.analyzer.AnalyzerRun;
import com.ibm.dtfj.analyzer.ext.IAnalyzerContext;
import com.ibm.dtfj.analyzer.internal.OpenDump;
import com.ibm.dtfj.analyzer.util.AnalyzerException;
import com.ibm.dtfj.image.DTFJException;
import com.ibm.dtfj.java.JavaHeap;
import com.ibm.dtfj.java.JavaObject;

/** ValueWrapper over the field values of one heap object read from values.xml. */
public class ValueWrapperTest {
	/**
	 * Shared by every test and set once in open. If either address is absent from the heap, the
	 * matching field stays null and the tests using it fail.
	 */
	private static IAnalyzerContext context;
	private static OneJavaObject values;
	private static JavaObject string;

	@BeforeClass
	public static void open() throws Exception {
		context = OpenDump.context(AnalyzerRun.resource("/com/ibm/dtfj/analyzer/helpers/values.xml"), null, "0.0.0");
		JavaHeap heap = (JavaHeap)context.getCurrentJavaRuntime().getHeaps().next();
		// getObjects returns a raw Iterator, so each element is cast to JavaObject.
		for (Iterator it = heap.getObjects(); it.hasNext();) {
			JavaObject o = (JavaObject)it.next();
			if (o.getID().getAddress() == 0x1000) {
				values = OneJavaObject.getInstance(context, o);
			} else if (o.getID().getAddress() == 0x1100) {
				string = o;
			}
		}
	}

	private static ValueWrapper field(String name) throws DTFJException {
		return values.getFieldValue(name, false);
	}

	@Test
	public void eachPrimitiveFieldHasItsOwnTypeAndGetter() throws Exception {
		assertTrue(field("i").isInteger());
		assertFalse(field("i").isLong() || field("i").isJavaObject() || field("i").isString());
		// Each typed getter returns the primitive held, so 42 compares as an int.
		assertEquals(42, field("i").getIntegerValue());
		assertTrue(field("j").isLong());
		assertEquals(9000000000L, field("j").getLongValue());
		assertTrue(field("s").isShort());
		assertEquals(-300, field("s").getShortValue());
		assertTrue(field("b").isByte());
		assertEquals(7, field("b").getByteValue());
		assertTrue(field("c").isCharacter());
		assertEquals('q', field("c").getCharacterValue());
		assertTrue(field("z").isBoolean());
		assertTrue(field("z").getBooleanValue());
		assertTrue(field("d").isDouble());
		assertEquals(0.25, field("d").getDoubleValue(), 0);
		assertTrue(field("f").isFloat());
		assertEquals(1.5f, field("f").getFloatValue(), 0);
		// The type signature of an int field is the boxed class name in dotted form, while
		// isInstanceOf takes a name with slashes and also matches superclasses such as Number.
		assertEquals("java.lang.Integer", field("i").getTypeSignature());
		assertTrue(field("i").isInstanceOf("java/lang/Number"));
	}

	@Test
	public void aGetterOfAnotherTypeThrows() throws Exception {
		try {
			field("i").getLongValue();
			fail("an int is not a long");
		} catch (DTFJException e) {
			// getClass is compared rather than using instanceof, so the getter must throw exactly
			// AnalyzerException and not a subclass.
			assertEquals(AnalyzerException.class, e.getClass());
		}
		try {
			field("boxed").getJavaClassValue();
			fail("an object is not a class");
		} catch (DTFJException e) {
			assertEquals(AnalyzerException.class, e.getClass());
		}
		try {
			field("boxed").getStringValue();
			fail("an Integer is not a String");
		} catch (DTFJException e) {
			assertEquals(AnalyzerException.class, e.getClass());
		}
	}

	@Test
	public void referencesAreHeapObjectsReadThroughTheirClasses() throws Exception {
		ValueWrapper text = field("text");
		// A field of type String is reported as a string and read as its text, not as an object
		// reference.
		assertTrue("a String field is read as its text", text.isString());
		assertEquals("hello", text.getStringValue());
		assertTrue(text.isInstanceOf("java/lang/Object"));

		// Wrapping the String heap object itself gives a wrapper that is both a Java object and
		// readable as a string. It returns the same JavaObject it was given.
		ValueWrapper heapString = ValueWrapper.getValueWrapperInstance(context, string);
		assertTrue(heapString.isJavaObject());
		assertTrue(heapString.isInstanceOf("java/lang/String"));
		assertTrue(heapString.isInstanceOf("java/lang/Object"));
		assertFalse(heapString.isInstanceOf("java/lang/Number"));
		assertEquals("hello", heapString.getStringValue());
		assertEquals("java.lang.String", heapString.getTypeSignature());
		assertEquals(string, heapString.getJavaObjectValue());

		ValueWrapper boxed = field("boxed");
		assertTrue(boxed.isInstanceOf("java/lang/Number"));
		// For a boxed Integer in the heap, getIntegerValue reads the object's value field, yet
		// getStringValue on it throws, as shown above.
		assertEquals("a boxed value in the heap gives its value field", 17, boxed.getIntegerValue());

		// Wrapping a JavaClass gives a class wrapper whose OneJavaClass carries the dotted type
		// name.
		ValueWrapper cls = ValueWrapper.getValueWrapperInstance(context, string.getJavaClass());
		assertTrue(cls.isJavaClass());
		assertTrue(cls.isInstanceOf("java/lang/Object"));
		assertEquals("java.lang.String", cls.getOneJavaClassValue().getTypeSignature());
		// A field the object does not have gives null rather than an exception.
		assertNull(field("none"));
	}

	@Test
	public void wrappersAreEqualWhenTheirValuesAre() throws Exception {
		// i and i2 are separate fields with equal values, and their wrappers compare equal with
		// equal hash codes. A wrapper never equals the raw Integer it holds.
		assertEquals(field("i"), field("i2"));
		assertEquals(field("i").hashCode(), field("i2").hashCode());
		assertEquals(field("text"), field("text"));
		assertNotEquals(field("i"), field("j"));
		assertNotEquals(field("text"), field("boxed"));
		assertNotEquals(field("i"), Integer.valueOf(42));
	}
}
