/*
 * Maps report format names to formatter factories, looked up by exact name. getXMLFormatter
 * rejects unknown names with IllegalArgumentException. getFormatter also accepts "string" and
 * falls back to the first table entry, text, for any other name. main reads a file name and an
 * optional -format: option, builds the formatter on standard output and feeds it the file; on bad
 * arguments it prints a usage line that lists the known names.
 */
package com.ibm.dtfj.analyzer.util;

import com.ibm.dtfj.analyzer.internal.analysisreport.FormatterHTMLIsa;
import com.ibm.dtfj.analyzer.internal.analysisreport.FormatterHTMLPlain;
import com.ibm.dtfj.analyzer.internal.analysisreport.FormatterStrings;
import com.ibm.dtfj.analyzer.internal.analysisreport.FormatterText;
import com.ibm.dtfj.analyzer.internal.analysisreport.FormatterXML;
import com.ibm.dtfj.analyzer.internal.interfaces.IFormattable;
import com.ibm.dtfj.analyzer.internal.interfaces.IFormatter;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Utility for using analysis report formatters.
 */
public class FormatterUtil {

  /**
   * Pairs a format name with a factory for a formatter that writes to the given stream.
   */
  private static abstract class Formatter {
    final String format;
    Formatter(String format) { this.format = format; }
    abstract FormatterXML getFormatter(OutputStream out)
      throws IOException;
  }

  /**
   * Its generateOutput for a report always throws IOException; the only way to get one is the
   * "test-failure" name.
   */
  private static class FormatterFail extends FormatterXML {
    public FormatterFail(OutputStream out) { super(out); }
    public void generateOutput(IFormattable report) throws IOException {
      throw new IOException("Failure generated");
    }
    public void setDebug(boolean flag) {}
    public void setVerbose(boolean flag) {}
  }

  /**
   * Order matters: entry zero is the default for getFormatter and main, and the usage message
   * lists the names in this order.
   */
  private static final Formatter[] formatters = {
    new Formatter("text") {
      FormatterXML getFormatter(OutputStream out) throws IOException
      { return new FormatterText(out); }
    },
    new Formatter("xml") {
      FormatterXML getFormatter(OutputStream out) throws IOException
      { return new FormatterXML(out); }
    },
    new Formatter("html") {
      FormatterXML getFormatter(OutputStream out) throws IOException
      { return new FormatterHTMLPlain(out); }
    },
    new Formatter("html-isa") {
      FormatterXML getFormatter(OutputStream out) throws IOException
      { return new FormatterHTMLIsa(out); }
    },
    new Formatter("test-failure") {
      FormatterXML getFormatter(OutputStream out) throws IOException
      { return new FormatterFail(out); }
    },
  };

  public static FormatterXML getXMLFormatter(String format, OutputStream out)
    throws IOException
  {
    for (int i = 0; i < formatters.length; i++) {
      // Matching is case sensitive, so "XML" is an unknown name.
      if (formatters[i].format.equals(format)) {
        return formatters[i].getFormatter(out);
      }
    }
    throw new IllegalArgumentException();
  }

  public static IFormatter getFormatter(String format, OutputStream out)
    throws IOException
  {
    // "string" is not in the table, so getXMLFormatter and the usage message never offer it.
    if ("string".equals(format))
      return new FormatterStrings(new PrintStream(out));
    try {
      return getXMLFormatter(format, out);
    } catch (IllegalArgumentException ex) {
      // Fall through and get the default formatter
    }
    return formatters[0].getFormatter(out);
  }

  private static final String formatKey = "-format:";

  public static void main(String[] args)
  {
    try {
      String fileName;
      String format;
      // Find the input file and format
      if (args.length == 1) {
        fileName = args[0];
        format = formatters[0].format;
      } else if (args.length == 2) {
        // The option may come before or after the file name: both "report.xml -format:html" and
        // "-format:html report.xml" give file report.xml and format html.
        if (args[1].startsWith(formatKey)) {
          fileName = args[0];
          format = args[1].substring(formatKey.length());
        } else {
          format = args[0].substring(formatKey.length());
          fileName = args[1];
        }
      } else {
        throw new IllegalArgumentException();
      }
      // Initialise formatter
      FormatterXML formatter = FormatterUtil.getXMLFormatter(format, System.out);
      // And delegate
      FileReader fileReader = new FileReader(fileName);
      // The finally block closes the reader even when generating output throws.
      try {
        formatter.generateOutput(fileReader);
      } finally {
        fileReader.close();
      }
    } catch (IllegalArgumentException e) {
      // Reached for a wrong argument count and also for an unknown format name, since
      // getXMLFormatter throws the same exception type.
      System.err.println("Usage: formatter <input-file-name> [-format:xxx]");
      System.err.print("\tSupported formats: ");
      for (int i = 0; i < formatters.length; i++) {
        if (i != 0) System.err.print(", ");
        System.err.print(formatters[i].format);
      }
      System.err.println();
    } catch (Exception e) {
      // Other failures, such as a missing input file, are printed as a single line.
      System.err.println(e);
    }
  }

}
