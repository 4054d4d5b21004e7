package com.ibm.dtfj.analyzer.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.BreakIterator;

/**
 * Utility class to add long segments of text to an output buffer at a given indent,
 * wrapping lines at word boundaries.
 * 
 *
 */
public class LongTextFormatter
{
	StringWriter buf;
	PrintWriter writer;
	BreakIterator breakIterator;
	TranslatableMessageLogger translator;
	private static final int LINE_LENGTH = 80;

	/**
	 * Output accumulates in buf across every paragraph added; toString returns all of it, and
	 * nothing ever clears it.
	 */
	public LongTextFormatter(TranslatableMessageLogger translator)
	{
		this.translator = translator;
		this.buf = new StringWriter();
		this.writer = new PrintWriter(buf);
		breakIterator = BreakIterator.getLineInstance();
	}

	/**
	 * Add paragraph of text as a message, identifying the body of the text by a
	 * resource key to be handled by the translator
	 * 
	 * @param body the resource key of the text body to output
	 * @param indent the white space indent
	 */
	public void addParagraph(String body, int indent)
	{
		addTranslatedParagraph(translator.getString(body), indent);
	}

	/**
	 * Add paragraph of text to the output stream as given, without translation
	 * 
	 * @param body the body text
	 * @param indent the indent
	 */
	public void addTranslatedParagraph(String body, int indent)
	{
		// A null body throws here. The indent must be from zero up to the length of the space
		// string below, or substring throws.
		int bodyLength = body.length();
		// Create an indent that will be prepended to follow-on lines that
		// need to be wrapped - the indent is cut from a pre-initialized
		// string of spaces.
		String indentStr = "                                                                         ".substring(0, indent); //$NON-NLS-1$ 
		// Set the default output length per line to the standard LINE_LENGTH (80 characters)
		// less the indent spaces, so that the wrap re-indents the follow-on line by the
		// indent of the given paragraph.
		int lineLength = LINE_LENGTH - indent;
		// Set the current offset to the beginning of the input body string
		int curOffset = 0;
		boolean firstLine = true;
		// Set the break text to our body string
		breakIterator.setText(body);
		// Each wrapped line totals LINE_LENGTH columns. The first line has no indent and gets all
		// 80; later lines get the indent plus up to 80 - indent characters. With indent 4, a
		// follow-on line is 4 spaces plus at most 76 characters.
		while (curOffset < bodyLength)
		{
			if (firstLine)
			{
				// Make the first line 80 characters to compensate for the fact that the 
				// indent only applies to lines following the first
				lineLength = LINE_LENGTH;
			}
			else
			{
				// All following lines are at least the indent
				writer.print(indentStr);
				lineLength = LINE_LENGTH - indent;
			}
			if ((bodyLength - curOffset) <= lineLength)
			{
				// Check to see if we can put the whole remainder of the segment on the next line
				writer.println(body.substring(curOffset));
				// All done
				break;
			}
			// Get the preceding offset to split the line
			int nextOffset = breakIterator.preceding(curOffset + lineLength);
			// DONE, or a break no later than the current offset, means there is no break in this
			// line, so the rest of the body is printed unsplit on one line.
			if (nextOffset == BreakIterator.DONE || nextOffset <= curOffset)
			{
				// line too long or some other failure to split it... just put it out as is
				writer.println(body.substring(curOffset));
				break;
			}
			// Dump out segment and calculate new offset
			writer.println(body.substring(curOffset, nextOffset));
			curOffset = nextOffset;
			firstLine = false;
		}
	}

	/**
	 * Get the resulting stream contents formatted by above
	 * 
	 * @return string of stream contents
	 */
	public String toString()
	{
		return buf.toString();
	}
}
