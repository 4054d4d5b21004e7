package com.ibm.java.diagnostics.core.cache;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the caches by their ID. A cache is enabled by the system property
 * <code>&lt;id&gt;.enabled=true</code>; its files go in the folder named by its ID under the cache
 * folder, which is the system property {@link #CACHE_DIR_PROPERTY} or, without it, a folder in the
 * temporary directory. A cache that is not enabled stores nothing.
 */
public class CacheManager {

	public static final String CACHE_DIR_PROPERTY = "com.ibm.java.diagnostics.core.cache.dir"; //$NON-NLS-1$

	private static final String ENABLED_SUFFIX = ".enabled"; //$NON-NLS-1$

	private static final String DEFAULT_DIR = "diagnostics-cache"; //$NON-NLS-1$

	private static final Map<String, ICacheInstance> caches = new HashMap<String, ICacheInstance>();

	/**
	 * @param id the cache ID
	 * @return true if the cache with this ID stores entries
	 */
	public static boolean isCacheEnabled(String id) {
		return Boolean.getBoolean(id + ENABLED_SUFFIX);
	}

	/**
	 * Get the cache with this ID; an enabled cache is the same instance on every call
	 * @param id the cache ID
	 * @return the cache, or one that stores nothing if it is not enabled
	 */
	public static synchronized ICacheInstance getCache(String id) {
		if (!isCacheEnabled(id)) {
			return new DisabledCacheInstance(id);
		}
		ICacheInstance cache = caches.get(id);
		if (cache == null) {
			File root = new File(System.getProperty(CACHE_DIR_PROPERTY,
					new File(System.getProperty("java.io.tmpdir"), DEFAULT_DIR).getPath())); //$NON-NLS-1$
			File location = new File(root, id);
			location.mkdirs();
			cache = new CacheInstance(id, location);
			caches.put(id, cache);
		}
		return cache;
	}
}
