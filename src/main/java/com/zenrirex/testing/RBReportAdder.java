/*
 * Declares two reporting hooks: one with no arguments, and one given a text builder, a line-ending
 * string and a URI list.
 */
package com.zenrirex.testing;

import android.net.Uri;

import java.util.ArrayList;

@SuppressWarnings({ "WeakerAccess", "unused" })
public interface RBReportAdder
{
	void crashlyticsReportLogInfo();

	void addToReport(StringBuilder stringBuilder, String eol, ArrayList<Uri> diskItems);
}
