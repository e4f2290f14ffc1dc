/*
 * Runs the route once from the command line: main starts a context and blocks on a latch that the
 * route releases after posting the batch, or on any exception, and then stops the context.
 */
package net.solderel.servicemix.helpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.camel.CamelContext;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.impl.DefaultCamelContext;

/**
 * The beans in one route, as ServiceMix would run them: Example INPUT_FOLDER GATEWAY_URL reads the
 * folder's files, logs each txt record as XML and posts the files to the gateway.
 */
public class Example extends RouteBuilder {

	private final String folder;
	private final String url;
	private final CountDownLatch done = new CountDownLatch(1);

	public Example(String folder, String url) {
		this.folder = folder;
		this.url = url;
	}

	@Override
	public void configure() {
		onException(Exception.class).process(exchange -> done.countDown());
		// noop=true leaves the files in place; a constant key with batch completion gathers every
		// file of one poll into one exchange before its text is split into lines.
		from("file:" + folder + "?noop=true").setHeader("fileType", simple("${file:ext}"))
				.aggregate(constant(true), new CRIAggregationStrategy()).completionFromBatchConsumer()
				.split(body().regexTokenize("\n+"))
					.setHeader("propertyFile", constant("helpers.properties")).setHeader("prefix", constant("record"))
					.bean(TextReplacer.class).log("${body}")
				.end()
				.process(exchange -> {
					// The split hands back the aggregated text, so the list is read from the
					// folder: every regular file, txt or not, without subfolders.
					List<String> files = new ArrayList<>();
					for (File file : new File(folder).listFiles(File::isFile)) {
						files.add(file.getPath());
					}
					exchange.getIn().setBody(files);
				})
				.setHeader("convId", method(new DateTimeProvider(), "now()")).setHeader("Url", constant(url))
				.bean(JentrataMessageCreator.class).log("message id: ${body}")
				.process(exchange -> done.countDown());
	}

	public static void main(String[] args) throws Exception {
		Example example = new Example(args[0], args[1]);
		CamelContext context = new DefaultCamelContext();
		context.addRoutes(example);
		context.start();
		example.done.await();
		context.stop();
	}
}
