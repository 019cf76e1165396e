/*
 * Shared date and time patterns; zmanFormat uses a 12-hour clock with an AM/PM marker, and
 * zmanFormatHeb a 24-hour clock.
 */
package com.zenrirex.siddurlib;

public class SiddurLibConstants {


		public static final String luachUpcomingDateFormat = "EEE MMM d yyyy";
		public static final String zmanDateFormat = "EEE, MMM d, yyyy";
		public static final String zmanFormat = "h:mm:ss a";
		public static final String zmanFormatHeb = "H:mm:ss";
		public static final String scheduleFormat = "MMMM yyyy";

}
