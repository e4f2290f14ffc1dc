package net.solderel.servicemix.helpers;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class DateTimeProvider {

	/**
	 * nnnnnnnnn is nano-of-second padded to nine digits.
	 */
	private String format = "yyyy-MM-dd_HH:mm:ss.nnnnnnnnn";

	public DateTimeProvider() {
		super();
	}

	public DateTimeProvider(String myFormat) {
		this.setFormat(myFormat);
	}

	public String now() {
		String ldt = this.now(getFormat());
		return ldt;
	}

	public String now(String myFormat) {
		// The pattern is parsed on every call, and an invalid pattern throws
		// IllegalArgumentException.
		DateTimeFormatter myFormatter = DateTimeFormatter.ofPattern(myFormat);
		String ldt = LocalDateTime.now().format(myFormatter);
		return ldt;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}
}
