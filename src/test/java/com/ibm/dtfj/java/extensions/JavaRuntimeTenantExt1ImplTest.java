package com.ibm.dtfj.java.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.ibm.dtfj.java.ITenantSubContext;
import com.ibm.dtfj.java.JavaClassLoader;
import com.ibm.dtfj.java.JavaRuntimeTenantExt1;
import com.ibm.dtfj.java.JavaThread;
import com.ibm.dtfj.java.extensions.search.SearchCriteriaList;
import com.ibm.dtfj.java.search.SearchClassCriteria;
import com.ibm.dtfj.java.search.SearchClassResult;
import com.ibm.dtfj.plugins.DTFJContext;
import com.ibm.java.diagnostics.utils.IContext;
import com.ibm.java.diagnostics.utils.commands.ICommand;
import com.ibm.java.diagnostics.utils.plugins.PluginManager;

import org.junit.Test;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class JavaRuntimeTenantExt1ImplTest {

	/**
	 * The viewer's !tenantcontexthelper command, which the host supplies: here it prints the lines
	 * it is given, one thread (JNIEnv) address a line, and keeps the arguments it was run with.
	 */
	private static class TenantHelper implements ICommand {
		/**
		 * Printed as given, one line per thread, including lines that are not addresses.
		 */
		private final String[] lines;
		/**
		 * Kept as Arrays.toString text so the test can compare the arguments with one string.
		 */
		private String args;

		TenantHelper(String... lines) {
			this.lines = lines;
		}

		public boolean recognises(String command, IContext context) {
			// Only the exact command name is claimed.
			return command.equals("!tenantcontexthelper");
		}

		public void run(String command, String[] args, IContext context, PrintStream out) {
			this.args = Arrays.toString(args);
			for (String line : lines) {
				out.println(line);
			}
		}

		public List<String> getCommandDescriptions() {
			return Collections.emptyList();
		}

		public void printDetailedHelp(PrintStream out) {
		}
	}

	@Test
	public void tenantRuntimeKeepsToItsLoadersAndAsksTheHostForItsThreads() throws Exception {
		Ext1Dump dump = new Ext1Dump();
		DTFJContext context = new DTFJContext(1, 7, dump.image, dump.space, dump.process, dump.runtime);
		context.initManager(new PluginManager());
		context.addTenantContext(0x106000);
		context.addTenantContext(0x106100);
		TenantHelper helper = new TenantHelper("0x6200", "no address", "0x6300");
		context.addGlobalCommand(helper);
		// The first sub-context belongs to the first tenant added, 0x106000, as the helper's
		// recorded arguments confirm.
		ITenantSubContext tenant = (ITenantSubContext) context.getSubContexts().get(0);
		JavaRuntimeTenantExt1 runtime = DTFJExt1Adapter.adapt(dump.runtime, JavaRuntimeTenantExt1.class);
		// init supplies the tenant address and the context holding the helper. The loader, search
		// and thread calls below rely on it.
		runtime.init(tenant.getTenantContextAddr(), context);

		Iterator<?> loaders = runtime.getJavaClassLoaders();
		// Only the loader at 0x102000 belongs to this tenant.
		assertEquals(0x102000, ((JavaClassLoader) loaders.next()).getObject().getID().getAddress());
		assertFalse(loaders.hasNext());

		SearchCriteriaList<SearchClassCriteria> criteria = new SearchCriteriaList<SearchClassCriteria>(SearchClassCriteria.class);
		criteria.add("demo/Main");
		criteria.add("demo/Plugin");
		List<SearchClassResult> results = runtime.findObjects(criteria);
		assertEquals(1, results.size());
		// Only one of the two classes has instances under this tenant's loaders, and it has three.
		assertEquals(3, results.get(0).getCount());

		// the unparsable line is skipped; an address that is no thread's JNIEnv gives null
		Iterator<JavaThread> threads = runtime.getThreads();
		assertEquals("worker", threads.next().getName());
		assertNull(threads.next());
		assertFalse(threads.hasNext());
		// The helper is run with the tenant address in decimal followed by "threads".
		assertEquals("[" + 0x106000 + ", threads]", helper.args);
	}
}
