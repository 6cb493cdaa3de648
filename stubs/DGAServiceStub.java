// Stand-in for the DGA extraction service (sendDataExtraccionOp), for running the client on this
// machine: java stubs/DGAServiceStub.java 8080
// It checks each posted measurement, numbers the accepted ones from 1 and answers from the request.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DGAServiceStub {

	private static final AtomicInteger receipts = new AtomicInteger();

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.createContext("/controlextraccion/datosExtraccion/SendDataExtraccionService", DGAServiceStub::handle);
		server.start();
		System.out.println("DGA service stand-in listening on port " + args[0]);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String body;
		try {
			if(!"POST".equals(exchange.getRequestMethod())) {
				throw new IllegalArgumentException("only POST is accepted");
			}
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			body = accept(factory.newDocumentBuilder().parse(exchange.getRequestBody()));
		} catch(Exception e) {
			status = 500;
			body = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(String.valueOf(e.getMessage())) + "</faultstring></soap:Fault>";
		}
		byte[] out = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
		exchange.sendResponseHeaders(status, out.length);
		try(OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	private static String accept(Document doc) {
		Element block = (Element)doc.getElementsByTagNameNS("*", "authDataExtraccionSubterranea").item(0);
		if(block == null) {
			block = (Element)doc.getElementsByTagNameNS("*", "authDataExtraccionSuperficial").item(0);
		}
		if(block == null) {
			throw new IllegalArgumentException("no authDataExtraccionSubterranea or authDataExtraccionSuperficial block");
		}
		String kind = block.getLocalName().substring("authDataExtraccion".length()).toUpperCase();
		checked(find(doc, "Header"));
		checked(find(doc, "authDataUsuario"));
		String values = checked(block);
		String obra = find(doc, "codigoDeLaObra").getTextContent();
		int receipt = receipts.incrementAndGet();
		System.out.println("receipt " + receipt + " " + kind + " codigoDeLaObra=" + obra + values);
		return "<sendDataExtraccionResponse><status>OK</status><numeroComprobante>" + receipt + "</numeroComprobante><tipo>" + kind
				+ "</tipo><codigoDeLaObra>" + escape(obra) + "</codigoDeLaObra></sendDataExtraccionResponse>";
	}

	// Fails on an empty leaf element; returns the leaves as " name=value" pairs.
	private static String checked(Element part) {
		StringBuilder values = new StringBuilder();
		NodeList all = part.getElementsByTagNameNS("*", "*");
		for(int i = 0; i < all.getLength(); i++) {
			Element e = (Element)all.item(i);
			if(e.getElementsByTagNameNS("*", "*").getLength() == 0) {
				if(e.getTextContent().isBlank()) {
					throw new IllegalArgumentException("empty element " + e.getLocalName());
				}
				values.append(' ').append(e.getLocalName()).append('=').append(e.getTextContent());
			}
		}
		return values.toString();
	}

	private static Element find(Document doc, String localName) {
		Element e = (Element)doc.getElementsByTagNameNS("*", localName).item(0);
		if(e == null) {
			throw new IllegalArgumentException("missing element " + localName);
		}
		return e;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
