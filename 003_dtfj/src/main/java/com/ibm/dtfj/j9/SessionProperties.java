package com.ibm.dtfj.j9;

/**
 * Some static properties of interest.
 *
 */
public interface SessionProperties {
	/**
	 * Each constant is a lookup key. Changing a string breaks any caller or stored setting that
	 * still uses the old key.
	 */
	public static final String VERBOSE_MODE_PROPERTY = "verbose.mode";
	public static final String EXTRACT_PROPERTY = "extract.mode";
	public static final String CORE_FILE_PATH_PROPERTY = "core_file_path";
	public static final String IMAGE_FACTORY_PROPERTY = "image.factory";
	public static final String LOGGER_PROPERTY = "com.ibm.jvm.dtfjview.logger";
	public static final String PWD_PROPERTY = "pwd";
	public static final String SESSION_PROPERTY = "session";
	/**
	 * The property to set to enable the legacy zip mode
	 */
	public static final String LEGACY_ZIP_MODE_PROPERTY = "zip.mode.legacy";
}
