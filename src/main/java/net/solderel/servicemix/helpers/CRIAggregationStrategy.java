/*
 * Merges Camel exchanges into the first one received: each exchange whose fileType header is "txt"
 * appends its string body after a newline, while any other type adds nothing.
 */
package net.solderel.servicemix.helpers;

import org.apache.camel.Exchange;
import org.apache.camel.processor.aggregate.AggregationStrategy;

public class CRIAggregationStrategy implements AggregationStrategy {

	public Exchange aggregate(Exchange oldExchange, Exchange newExchange) {

		// txt bodies are concatenated line by line.
		if ("txt".equals(newExchange.getIn().getHeader("fileType", String.class))) {
			if (oldExchange == null) {
				return newExchange;
			}
			String previous = oldExchange.getIn().getBody(String.class);
			String nieuw = newExchange.getIn().getBody(String.class);
			oldExchange.getIn().setBody(previous + "\n" + nieuw);
		} else {
			// Other file types contribute an empty body.
			if (oldExchange == null) {
				// An empty starting body means a later txt body follows a leading newline, e.g. ""
				// then "a" gives "\na".
				newExchange.getIn().setBody("");
				return newExchange;
			}
		}
		return oldExchange;
	}
}
