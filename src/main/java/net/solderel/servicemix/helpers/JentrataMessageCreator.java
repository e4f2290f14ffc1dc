/*
 * Builds a SOAP-with-attachments request with fixed ebMS routing fields plus the conversation id,
 * attaches each listed file, posts it to the given URL and returns the message_id text from the
 * response. Camel bean binding calls send with the body as the list of file names and the convId
 * and Url headers. createElement builds each namespaced body element.
 */
package net.solderel.servicemix.helpers;

import java.io.File;
import java.net.URL;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPMessage;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.NodeList;

public class JentrataMessageCreator {

	/**
	 * Namespace and prefix used for every body element that send adds.
	 */
	private String nsURI = "http://service.ebms.edi.cecid.hku.hk/";
	private String nsPrefix = "tns";
	private static final Logger LOG = LoggerFactory.getLogger(JentrataMessageCreator.class.getName());

	/**
	 * 
	 * @param body
	 *            attachment file names
	 * @param convId
	 *            conversation id
	 * @param url
	 *            api
	 * @return message id from the response, or an empty string
	 * @throws Exception
	 */
	public String send(@Body List<String> body, @Header("convId") String convId, @Header("Url") String url)
			throws Exception {
		SOAPMessage request = MessageFactory.newInstance().createMessage();

		DateTimeProvider dt = new DateTimeProvider();
		SOAPBody soapBody = request.getSOAPBody();
		// The body elements are added in this fixed order, and only convId varies per call. Fields
		// given an empty string still produce an element with an empty text node.
		soapBody.addChildElement(createElement("cpaId", nsPrefix, nsURI,
				"EXAMPLE_CPA_ID"));
		soapBody.addChildElement(createElement("service", nsPrefix, nsURI, "osb:aanleveren:1.1$1.0"));
		soapBody.addChildElement(createElement("serviceType", nsPrefix, nsURI, ""));
		soapBody.addChildElement(createElement("action", nsPrefix, nsURI, "aanleveren"));
		soapBody.addChildElement(createElement("convId", nsPrefix, nsURI, convId));
		soapBody.addChildElement(createElement("fromPartyId", nsPrefix, nsURI, "FROM_PARTY_ID_PLACEHOLDER"));
		soapBody.addChildElement(createElement("fromPartyType", nsPrefix, nsURI, "urn:osb:oin"));
		soapBody.addChildElement(createElement("fromPartyRole", nsPrefix, nsURI, "OVERHEID"));
		soapBody.addChildElement(createElement("toPartyId", nsPrefix, nsURI, "TO_PARTY_ID_PLACEHOLDER"));
		soapBody.addChildElement(createElement("toPartyType", nsPrefix, nsURI, "urn:osb:oin"));
		soapBody.addChildElement(createElement("toPartyRole", nsPrefix, nsURI, "DIGIPOORT"));
		soapBody.addChildElement(createElement("refToMessageId", nsPrefix, nsURI, ""));

		// File names are logged once here and again as each one is attached.
		LOG.info(dt.now() + "########################## START ##########################" + body.size() + " ");
		for (int i = 0; i < body.size(); i++) {
			LOG.info(body.get(i));
		}
		for (int i = 0; i < body.size(); i++) {
			String fileName = body.get(i);
			LOG.info(fileName);
			// This is the text after the last dot. A name without a dot yields the whole name. Any
			// extension other than pdf (in any case) is sent as text/csv.
			String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
			AttachmentPart attachmentPart = request.createAttachmentPart();
			FileDataSource fileDS = new FileDataSource(new File(fileName));
			attachmentPart.setDataHandler(new DataHandler(fileDS));
			String contentType = "text/csv";
			if ("pdf".equalsIgnoreCase(extension)) {
				contentType = "application/pdf";
			}
			attachmentPart.setContentType(contentType);
			// The name goes into the header exactly as given, including any directory part.
			attachmentPart.setMimeHeader("Content-Disposition", "attachment; filename=" + fileName);
			request.addAttachmentPart(attachmentPart);
		}
		// saveChanges runs after all attachments are added so that the message's MIME headers
		// reflect them before sending.
		request.saveChanges();
		SOAPConnection soapConn = SOAPConnectionFactory.newInstance().createConnection();
		SOAPMessage response;
		// The connection is closed even when the call throws, and the exception then propagates
		// out of send.
		try {
			response = soapConn.call(request, new URL(url));
		} finally {
			soapConn.close();
		}
		// Only the first message_id element is used, and if none exists the caller gets an empty
		// string.
		NodeList elements = response.getSOAPBody().getElementsByTagName("message_id");
		String messageId = "";
		if (elements.getLength() > 0) {
			messageId = elements.item(0).getTextContent();
		}
		return messageId;
	}

	private SOAPElement createElement(String localName, String nsPrefix, String nsURI, String value)
			throws SOAPException {
		SOAPElement soapElement = SOAPFactory.newInstance().createElement(localName, nsPrefix, nsURI);
		soapElement.addTextNode(value);
		return soapElement;
	}
}
