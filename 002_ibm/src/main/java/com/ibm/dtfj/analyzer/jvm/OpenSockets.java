/*
 * Builds a report on socket-related objects found in a Java runtime image. produceReport first
 * prints a summary table of the java.net.SocketImpl instances (local port, remote port, address,
 * object). It then prints a "Detailed information" section that holds one subsection per socket,
 * stream, channel or dispatcher class, each giving its instance count and one print group per
 * instance. Instances are found through ObjectWrapperCollection including subclasses, and field
 * values are printed through ObjectWrapper paths. printInternetAddressAtPath turns the int held by
 * an address object into four dot-separated numbers. Sections opened on the report must be closed
 * in reverse order, so each startSection or startFormatSection has a matching endSection.
 */
package com.ibm.dtfj.analyzer.jvm;

import com.ibm.dtfj.analyzer.base.SimpleAnalyzerBean;
import com.ibm.dtfj.analyzer.ext.IAnalysisReport;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectFinder;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapper;
import com.ibm.dtfj.analyzer.helpers.objectwrapper.ObjectWrapperCollection;
import com.ibm.dtfj.analyzer.util.LongTextFormatter;
import com.ibm.dtfj.image.DTFJException;

public class OpenSockets extends SimpleAnalyzerBean {

  public String getVersion() {
    return "0.0.1.20070911-EXPERIMENTAL(alpha)";
  }

  public String getShortDescription() {
    return getString("OpenSockets.ShortDesc");
  }

  /**
   * The first two paragraphs are passed as text already looked up through getString, while the
   * last three are passed as key names to addParagraph.
   */
  public String getLongDescription() {
    LongTextFormatter txt = new LongTextFormatter(this);
    txt.addTranslatedParagraph(getShortDescription(), 0);
    txt.addTranslatedParagraph(getString("OpenSockets.LongDesc_Version") + getVersion(), 0);
    txt.addParagraph("OpenSockets.LongDesc_Line1", 0);
    txt.addParagraph("OpenSockets.LongDesc_Line2", 0);
    txt.addParagraph("OpenSockets.LongDesc_Line3", 0);
    return txt.toString();
  }

  public boolean isPrimaryAnalyzer() {
    return true;
  }

  /**
   * Creates the finder on first use only, for the current Java runtime, and registers caching
   * patterns for class names under java/net and sun/nio; later calls return the same instance.
   */
  private ObjectFinder getObjectFinder() {
    if (theObjectFinder == null) {
      theObjectFinder = ObjectFinder.getInstance(getContext(), getContext().getCurrentJavaRuntime());
      theObjectFinder.addCachingPattern("java/net/.*", 1000);
      theObjectFinder.addCachingPattern("sun/nio/.*", 1000);
    }
    return theObjectFinder;
  }

  /**
   * Null until getObjectFinder runs, after which every later call on this analyzer shares it.
   */
  private ObjectFinder theObjectFinder = null;

  /**
   * The finder is set up before any instance lookup. Sections are then written in a fixed order:
   * the summary, then the wrapping detailed section and its subsections, each of which reloads
   * instances and restarts the i loop.
   */
  public IAnalysisReport produceReport() {

    IAnalysisReport out = null;
    ObjectWrapperCollection instances;
    ObjectWrapper obj;
    IAnalysisReport out2;
    int printMode = 1;

    int i;
    out = allocateReport(this);

    printReportInfoHeader(out);

    theObjectFinder = getObjectFinder();

    // This section stays open until every instance row has been written.
    out.startSection("Summary information: java.net.SocketImpl objects and subclasses of java.net.SocketImpl", "TAG_MAJORHEADING");

    instances = ObjectWrapperCollection.getObjectInstancesWithSubClasses(getContext(), "java/net/SocketImpl");

    out.printField("Number of instances", instances.size());
    // Header row of four literal column titles; each instance row below uses the same "1 1 1 1"
    // layout so the cells line up.
    out.startFormatSection("FORMAT_COLUMNS", "1 1 1 1");
    out.printLiteral("Local port");
    out.printLiteral("Remote port");
    out.printLiteral("Address");
    out.printLiteral("Object");
    out.endSection();

    for (i=0; i < instances.size(); i++) {
      obj = (ObjectWrapper)instances.get(i);
      out.startFormatSection("FORMAT_COLUMNS", "1 1 1 1");
      // Empty labels keep the row cells bare, since the header row names the columns; the remote
      // port is read through the field qualified by its declaring class.
      obj.printValueAtPath(out, "", "localport");
      obj.printValueAtPath(out, "", "java.net.SocketImpl.port");
      printInternetAddressAtPath(out, obj, "", "address");
      // An empty path prints the object itself in the fourth column.
      obj.printValueAtPath(out, "", "");
      out.endSection();
    }
    out.endSection();

    // Wraps all the detail subsections and is closed only after the final SocketImpl subsection.
    out.startSection("Detailed information", "TAG_MAJORHEADING");

    out.startSection("Details: java.net.Socket objects and subclasses", "TAG_MAJORHEADING");

    instances = ObjectWrapperCollection.getObjectInstancesWithSubClasses(getContext(), "java/net/Socket");
    out.printField("Number of instances", instances.size());

    for (i=0; i < instances.size(); i++) {
      obj = (ObjectWrapper)instances.get(i);
      // startPrintGroup returns the report this object's values go to; every field of the group is
      // written to out2, and the group is closed with endPrintGroup before the next instance.
      out2 = obj.startPrintGroup(out, "Object", obj, printMode, "TAG_STANDOUT");
      // created, bound and connected share one three-column row; the remaining fields follow
      // outside it, reached through the impl field.
      out2.startFormatSection("FORMAT_COLUMNS", "1 1 1");
      obj.printValueAtPath(out2, "created", "created");
      obj.printValueAtPath(out2, "bound", "bound");
      obj.printValueAtPath(out2, "connected", "connected");
      out2.endSection();
      obj.printValueAtPath(out2, "impl", "impl");
      // The plain port path and the class-qualified java.net.SocketImpl.port path are printed as
      // two separate fields.
      obj.printValueAtPath(out2, "port", "impl/port");
      obj.printValueAtPath(out2, "port (from java.net.SocketImpl", "impl/java.net.SocketImpl.port");
      obj.printValueAtPath(out2, "localport", "impl/localport");
      printInternetAddressAtPath(out2, obj, "address", "impl/address");
      obj.endPrintGroup();
    }

    out.endSection();

    out.startSection("Details: java.net.ServerSocket objects and subclasses", "TAG_MAJORHEADING");

    instances = ObjectWrapperCollection.getObjectInstancesWithSubClasses(getContext(), "java/net/ServerSocket");
    out.printField("Number of instances", instances.size());

    for (i=0; i < instances.size(); i++) {
      obj = (ObjectWrapper)instances.get(i);
      out2 = obj.startPrintGroup(out, "Object", obj, printMode, "TAG_STANDOUT");
      // Uses the same field layout as the Socket groups, reaching ports and address through impl.
      out2.startFormatSection("FORMAT_COLUMNS", "1 1 1");
      obj.printValueAtPath(out2, "created", "created");
      obj.printValueAtPath(out2, "bound", "bound");
      obj.printValueAtPath(out2, "connected", "connected");
      out2.endSection();
      obj.printValueAtPath(out2, "impl", "impl");
      obj.printValueAtPath(out2, "port", "impl/port");
      obj.printValueAtPath(out2, "port (from java.net.SocketImpl", "impl/java.net.SocketImpl.port");
      obj.printValueAtPath(out2, "localport", "impl/localport");
      printInternetAddressAtPath(out2, obj, "address", "impl/address");
      obj.endPrintGroup();
    }

    out.endSection();
    out.startSection("Details: java.net.DatagramSocket objects and subclasses", "TAG_MAJORHEADING");

    instances = ObjectWrapperCollection.getObjectInstancesWithSubClasses(getContext(), "java/net/DatagramSocket");
    out.printField("Number of instances", instances.size());

    for (i=0; i < instances.size(); i++) {
      obj = (ObjectWrapper)instances.get(i);
      // For the datagram, stream, channel and dispatcher classes only the object header of each
      // instance is printed; the group is opened and closed with nothing in between.
      out2 = obj.startPrintGroup(out, "Object", obj, printMode, "TAG_STANDOUT");
      obj.endPrintGroup();
    }

    out.endSection();

    out.startSection("Details: java.net.SocketInputStream objects and subclasses", "TAG_MAJORHEADING");

    instances = ObjectWrapperCollection.getObjectInstancesWithSubClasses(getContext(), "java/net/SocketInputStream");
    out.printField("Number of instances", instances.size());

    for (i=0; i < instances.size(); i++) {
      obj = (ObjectWrapper)instances.get(i);
      out2 = obj.startPrintGroup(out, "Object", obj, printMode, "TAG_STANDOUT");
      obj.endPrintGroup();
    }

    out.endSection();

    out.startSection("Details: java.net.SocketOutputStream objects and subclasses", "TAG_MAJORHEADING");

    instances = ObjectWrapperCollection.getObjectInstancesWithSubClasses(getContext(), "java/net/SocketOutputStream");
    out.printField("Number of instances", instances.size());

    for (i=0; i < instances.size(); i++) {
      obj = (ObjectWrapper)instances.get(i);
      out2 = obj.startPrintGroup(out, "Object", obj, printMode, "TAG_STANDOUT");
      obj.endPrintGroup();
    }

    out.endSection();
    out.startSection("Details: sun.nio.ch.SocketChannelImpl objects and subclasses", "TAG_MAJORHEADING");

    instances = ObjectWrapperCollection.getObjectInstancesWithSubClasses(getContext(), "sun/nio/ch/SocketChannelImpl");
    out.printField("Number of instances", instances.size());

    for (i=0; i < instances.size(); i++) {
      obj = (ObjectWrapper)instances.get(i);
      out2 = obj.startPrintGroup(out, "Object", obj, printMode, "TAG_STANDOUT");
      obj.endPrintGroup();
    }

    out.endSection();
    out.startSection("Details: sun.nio.ch.ServerSocketChannelImpl objects and subclasses", "TAG_MAJORHEADING");

    instances = ObjectWrapperCollection.getObjectInstancesWithSubClasses(getContext(), "sun/nio/ch/ServerSocketChannelImpl");
    out.printField("Number of instances", instances.size());

    for (i=0; i < instances.size(); i++) {
      obj = (ObjectWrapper)instances.get(i);
      out2 = obj.startPrintGroup(out, "Object", obj, printMode, "TAG_STANDOUT");
      obj.endPrintGroup();
    }

    out.endSection();
    out.startSection("Details: sun.nio.ch.SocketDispatcher objects and subclasses", "TAG_MAJORHEADING");

    instances = ObjectWrapperCollection.getObjectInstancesWithSubClasses(getContext(), "sun/nio/ch/SocketDispatcher");
    out.printField("Number of instances", instances.size());

    for (i=0; i < instances.size(); i++) {
      obj = (ObjectWrapper)instances.get(i);
      out2 = obj.startPrintGroup(out, "Object", obj, printMode, "TAG_STANDOUT");
      obj.endPrintGroup();
    }

    out.endSection();

    // Repeats the SocketImpl lookup from the summary, here printing each instance's fields as
    // labelled values in its own group instead of table cells.
    out.startSection("Details: java.net.SocketImpl objects and subclasses of java.net.SocketImpl", "TAG_MAJORHEADING");

    instances = ObjectWrapperCollection.getObjectInstancesWithSubClasses(getContext(), "java/net/SocketImpl");

    out.printField("Number of instances", instances.size());

    for (i=0; i < instances.size(); i++) {
      obj = (ObjectWrapper)instances.get(i);
      out2 = obj.startPrintGroup(out, "Object", obj, printMode, "TAG_STANDOUT");
      obj.printValueAtPath(out2, "port", "port");
      obj.printValueAtPath(out2, "port (from java.net.SocketImpl)", "java.net.SocketImpl.port");
      obj.printValueAtPath(out2, "localport", "localport");
      printInternetAddressAtPath(out2, obj, "address", "address");
      obj.endPrintGroup();
    }

    out.endSection();

    out.endSection(); // end detailed information

    return out;

  }

  // helper functions
  private void printInternetAddressAtPath(IAnalysisReport out, ObjectWrapper target, String label, String path) {
    // Follows path from target to an address object, reads that object's int field named address,
    // and prints its four bytes as decimals, most significant first; a null address object prints
    // the text null.
    try {
      ObjectWrapper addr = target.getValueAtPath(path);
      if (addr != null) {
        ObjectWrapper val = addr.getValueAtPath("address");
        int ival = val.getIntegerValue();
        StringBuffer buf = new StringBuffer();
        // The top byte uses >>> because the masked value is negative when the high bit is set, and
        // >> would sign-extend. Example: ival 0x81020304 yields 129, then 2, 3 and 4, joined with
        // dots.
        buf.append( (ival & 0xff000000) >>> 24);
        buf.append(".");
        // The lower bytes are masked first, which leaves non-negative values, so the signed >> is
        // enough here.
        buf.append( (ival & 0xff0000) >> 16);
        buf.append(".");
        buf.append( (ival & 0xff00) >> 8);
        buf.append(".");
        buf.append(  ival & 0xff);
        out.printField(label, buf.toString());
      }
      else {
        out.printField(label, "null");
      }
    }
    catch (DTFJException e) {
      // A DTFJException from any lookup is logged under this label and only this field is skipped;
      // the rest of the report continues.
      logExceptionMessage(label, e, out);
    }
  }

}
