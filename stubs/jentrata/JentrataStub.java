/*
 * Stand-in for the Jentrata ebMS gateway, which can't be had here: it takes the SOAP request that
 * JentrataMessageCreator.send posts, prints one line for it and answers a new message id.
 */
package jentrata;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import javax.xml.namespace.QName;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPMessage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Parses each posted SOAP request and, unlike the real gateway, passes nothing on to a trading
 * partner: it answers a SOAP Client fault with status 500 when cpaId, service, action or convId is
 * empty, and otherwise a random id, while a missing element throws and gets a bare 500.
 */
public class JentrataStub {

	private static final String NS = "http://service.ebms.edi.cecid.hku.hk/";

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), System.out);
		System.out.println("Jentrata stand-in listening on http://localhost:" + args[0] + "/");
	}

	/** Listens on localhost (port 0 takes a free one) and prints a line for each message to out. */
	public static HttpServer start(int port, PrintStream out) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			try {
				answer(exchange, out);
			} catch (Exception e) {
				e.printStackTrace();
				exchange.sendResponseHeaders(500, -1);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, PrintStream out) throws Exception {
		MimeHeaders headers = new MimeHeaders();
		headers.addHeader("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
		MessageFactory factory = MessageFactory.newInstance();
		SOAPMessage request = factory.createMessage(headers, exchange.getRequestBody());
		SOAPBody body = request.getSOAPBody();
		SOAPMessage response = factory.createMessage();
		Optional<String> empty = Stream.of("cpaId", "service", "action", "convId").filter(name -> text(body, name).isEmpty())
				.findFirst();
		int status = 200;
		if (empty.isPresent()) {
			response.getSOAPBody().addFault(new QName(SOAPConstants.URI_NS_SOAP_ENVELOPE, "Client"), empty.get() + " is empty");
			status = 500;
		} else {
			String messageId = UUID.randomUUID() + "@jentrata-stub";
			StringBuilder line = new StringBuilder("message " + messageId + " convId=" + text(body, "convId"));
			for (Iterator<?> parts = request.getAttachments(); parts.hasNext();) {
				AttachmentPart part = (AttachmentPart) parts.next();
				line.append(", ").append(part.getMimeHeader("Content-Disposition")[0].replaceFirst(".*filename=", ""))
						.append(' ').append(part.getContentType()).append(' ').append(part.getSize()).append(" bytes");
			}
			out.println(line);
			response.getSOAPBody().addBodyElement(new QName("message_id")).addTextNode(messageId);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		response.writeTo(bytes);
		exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.size());
		// start closes the exchange, and with it the response body.
		bytes.writeTo(exchange.getResponseBody());
	}

	private static String text(SOAPBody body, String name) {
		return body.getElementsByTagNameNS(NS, name).item(0).getTextContent();
	}
}
