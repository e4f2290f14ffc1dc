/*
 * Formats the current local date-time as a string, using either a pattern given for the call or a
 * stored pattern that defaults to date, time and nanoseconds.
 */
package net.solderel.servicemix.helpers;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class DateTimeProvider {

	/**
	 * The nnnnnnnnn part prints nano-of-second padded to nine digits.
	 */
	private String format = "yyyy-MM-dd_HH:mm:ss.nnnnnnnnn";

	public DateTimeProvider() {
		super();
	}

	public DateTimeProvider(String myFormat) {
		this.setFormat(myFormat);
	}

	public String now() {
		return this.now(getFormat());
	}

	public String now(String myFormat) {
		DateTimeFormatter myFormatter = DateTimeFormatter.ofPattern(myFormat);
		return LocalDateTime.now().format(myFormatter);
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}
}
