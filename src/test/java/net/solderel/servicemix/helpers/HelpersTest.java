/*
 * Tests the helper beans through direct endpoints of a fresh Camel context for each test, which
 * startCamel builds and starts before the test and stopCamel stops after it. The aggregator feeds
 * a mock endpoint, and the sending test runs the gateway stub on a free port and checks the line
 * it prints for what was posted.
 */
package net.solderel.servicemix.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Year;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.camel.CamelContext;
import org.apache.camel.CamelExecutionException;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.component.mock.MockEndpoint;
import org.apache.camel.impl.DefaultCamelContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import jentrata.JentrataStub;

public class HelpersTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private CamelContext context;
	private ProducerTemplate template;

	@Before
	public void startCamel() throws Exception {
		context = new DefaultCamelContext();
		context.addRoutes(new RouteBuilder() {
			@Override
			public void configure() {
				// Groups complete after three messages rather than per batch, so the six sends
				// below give exactly two groups.
				from("direct:aggregate").aggregate(constant(true), new CRIAggregationStrategy()).completionSize(3)
						.to("mock:aggregated");
				from("direct:now").bean(DateTimeProvider.class, "now()");
				// The body is passed as the pattern argument, so the test can hand in both a valid
				// and an invalid pattern.
				from("direct:nowIn").bean(DateTimeProvider.class, "now(${body})");
				from("direct:replace").bean(TextReplacer.class);
				from("direct:send").bean(JentrataMessageCreator.class);
			}
		});
		context.start();
		template = context.createProducerTemplate();
	}

	@After
	public void stopCamel() throws Exception {
		context.stop();
	}

	@Test
	public void aggregatorJoinsTxtBodiesAndStartsEmptyFromOtherTypes() throws Exception {
		MockEndpoint aggregated = context.getEndpoint("mock:aggregated", MockEndpoint.class);
		aggregated.expectedBodiesReceived("a;1\nb;2", "\nc;3");
		// With groups of three, a;1 starts the first group, the pdf adds nothing and b;2 is joined
		// after a newline; the second group starts from a pdf, so it is empty, c;3 is appended
		// after a newline and the last pdf again adds nothing.
		String[][] files = { { "txt", "a;1" }, { "pdf", "%PDF" }, { "txt", "b;2" }, { "pdf", "%PDF" }, { "txt", "c;3" },
				{ "pdf", "%PDF" } };
		for (String[] file : files) {
			template.sendBodyAndHeader("direct:aggregate", file[1], "fileType", file[0]);
		}
		aggregated.assertIsSatisfied();
	}

	@Test
	public void dateTimeProviderFormatsNowInItsPatternOrAGivenOne() {
		String now = template.requestBody("direct:now", null, String.class);
		assertTrue(now, now.matches("\\d{4}-\\d{2}-\\d{2}_\\d{2}:\\d{2}:\\d{2}\\.\\d{9}"));
		assertEquals(Year.now().toString(), template.requestBody("direct:nowIn", "yyyy", String.class));
		try {
			template.requestBody("direct:nowIn", "yyyy{", String.class);
			fail("an invalid pattern is refused");
		} catch (CamelExecutionException e) {
			// Camel wraps the bean's exception, so the refused pattern shows up as the cause.
			assertTrue(e.getCause() instanceof IllegalArgumentException);
		}
	}

	@Test
	public void textReplacerTurnsARecordIntoEscapedXml() {
		Map<String, Object> headers = new HashMap<>();
		headers.put("propertyFile", "helpers.properties");
		headers.put("prefix", "record");
		// Five fields, the last two empty, give three elements, with & and < escaped as entities.
		assertEquals("<record>\n<data>\n<id>7</id>\n<name>Smith &amp; Sons</name>\n<remark>a &lt; b</remark>\n</data>\n</record>",
				template.requestBodyAndHeaders("direct:replace", "7;Smith & Sons;a < b;;", headers, String.class));
		// Each exchange's properties file names its elements, not the first one loaded.
		headers.put("propertyFile", "other.properties");
		assertEquals("<other>\n<data>\n<code>7</code>\n</data>\n</other>",
				template.requestBodyAndHeaders("direct:replace", "7", headers, String.class));
	}

	@Test
	public void sendPostsTheFilesAndReturnsTheGatewaysMessageId() throws Exception {
		ByteArrayOutputStream seen = new ByteArrayOutputStream();
		HttpServer gateway = JentrataStub.start(0, new PrintStream(seen, true));
		try {
			String csv = Files.write(folder.newFile("records.csv").toPath(), "a;1\n".getBytes()).toString();
			String pdf = Files.write(folder.newFile("report.pdf").toPath(), "%PDF-1.4\n".getBytes()).toString();
			List<String> files = Arrays.asList(csv, pdf);
			Map<String, Object> headers = new HashMap<>();
			headers.put("Url", "http://localhost:" + gateway.getAddress().getPort() + "/");
			headers.put("convId", "conv-1");
			String first = template.requestBodyAndHeaders("direct:send", files, headers, String.class);
			String second = template.requestBodyAndHeaders("direct:send", files, headers, String.class);
			// The sizes are the written contents: a;1 plus a newline is 4 bytes and %PDF-1.4 plus
			// a newline is 9.
			assertTrue(seen.toString(), seen.toString().contains("convId=conv-1, " + csv + " text/csv 4 bytes, " + pdf
					+ " application/pdf 9 bytes"));
			assertNotEquals("", first);
			// The stub makes a new message id for each post, so two sends of the same files must
			// differ.
			assertNotEquals(first, second);
			// The gateway refuses an empty convId with a fault, which holds no message id.
			headers.put("convId", "");
			assertEquals("", template.requestBodyAndHeaders("direct:send", files, headers, String.class));
			try {
				// The path was never created in the temporary folder; the exchange must fail
				// rather than answer an empty id.
				template.requestBodyAndHeaders("direct:send", Arrays.asList(folder.getRoot() + "/missing.csv"), headers);
				fail("a file that does not exist fails the exchange");
			} catch (CamelExecutionException expected) {
			}
		} finally {
			// Stopping in finally with no delay frees the port even when an assertion above has
			// failed.
			gateway.stop(0);
		}
	}
}
