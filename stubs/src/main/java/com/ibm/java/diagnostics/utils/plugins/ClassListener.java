/*
 * Stand-in for the interactive dump viewer's plugin framework, which can't be had here: a listener that the
 * viewer's plugin search tells of the classes it finds. The project's callers only collect and pass it on,
 * so it holds no member.
 */
package com.ibm.java.diagnostics.utils.plugins;

/**
 * A listener for the classes that the viewer's plugin search finds.
 */
public interface ClassListener {
}
