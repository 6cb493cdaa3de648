/*
 * Tests DGAClient2.main end to end against an in-process HTTP server that each test starts on a
 * free local port and reaches through the "dga.url" system property. The server handler records
 * the last request body and headers into fields. Each test then checks those fields, or the stdout
 * that main printed, which run captures. The handler replies with the fixed REPLY envelope and
 * whatever HTTP status the test has set, so the tests can check both normal and error handling.
 */
package cl.prinevo.integration.dga;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DGAClient2Test {

	/**
	 * Every request gets this same body, so tests can compare the client's printed output to it
	 * exactly.
	 */
	private static final String REPLY = "<x:Envelope><x:Body><receipt>7</receipt></x:Body></x:Envelope>";

	private HttpServer server;
	/**
	 * The handler reads this on each request, so a test must change it before calling run to get
	 * an error reply.
	 */
	private int status = 200;
	/**
	 * These are overwritten by each request and stay null until the client posts, so assertions on
	 * them are only valid after run returns.
	 */
	private String received;
	private Headers headers;

	@BeforeEach
	void start() throws Exception {
		// Port 0 lets the OS pick a free port, which is read back below to build the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			received = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			headers = exchange.getRequestHeaders();
			byte[] out = REPLY.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, out.length);
			try(OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
		// The client can only reach this server if the property points at its actual port, so it
		// must be set before any run call.
		System.setProperty("dga.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/service");
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	private String run(String... args) {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Redirecting System.out is how main's printed reply is captured; the finally block
		// restores it even when main throws, as in anUnknownServiceIsRefused.
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		try {
			DGAClient2.main(args);
		} finally {
			System.setOut(stdout);
		}
		// trim drops the line break that println adds, so the result can be compared to REPLY
		// exactly.
		return out.toString(StandardCharsets.UTF_8).trim();
	}

	// Checks that the posted envelope holds each part and arrived with the SOAP headers.
	private void assertPosted(String... parts) {
		for(String part : parts) {
			assertTrue(received.contains(part), received);
		}
		assertEquals("http://www.mop.cl/controlextraccion/wsdl/datosExtraccion/sendDataExtraccionOp", headers.getFirst("SOAPAction"));
		assertEquals("text/xml;charset=UTF-8", headers.getFirst("Content-Type"));
	}

	@Test
	void subterraneaPostsItsBlockAndPrintsTheReply() {
		assertEquals(REPLY, run("SUBTERRANEA", "11111111-1", "pw", "OB-1", "2026-12-17", "08:15:00", "154321", "12.5", "33.2"));
		assertPosted("<aut1:codigoDeLaObra>OB-1</aut1:codigoDeLaObra>",
				"<aut1:rut>11111111-1</aut1:rut>",
				"<aut1:password>pw</aut1:password>",
				"<aut1:authDataExtraccionSubterranea><aut1:fechaMedicion>2026-12-17</aut1:fechaMedicion>"
				+ "<aut1:horaMedicion>08:15:00</aut1:horaMedicion><aut1:totalizador>154321</aut1:totalizador><aut1:caudal>12.5</aut1:caudal>"
				+ "<aut1:nivelFreaticoDelPozo>33.2</aut1:nivelFreaticoDelPozo></aut1:authDataExtraccionSubterranea>");
	}

	@Test
	void superficialPostsItsBlockAndPrintsTheReply() {
		assertEquals(REPLY, run("SUPERFICIAL", "22222222-2", "pw2", "OB-2", "2026-12-18", "09:00:00", "40.25", "1.8"));
		assertPosted("<aut1:codigoDeLaObra>OB-2</aut1:codigoDeLaObra>",
				"<aut1:rut>22222222-2</aut1:rut>",
				"<aut1:password>pw2</aut1:password>",
				"<aut1:authDataExtraccionSuperficial><aut1:fechaMedicion>2026-12-18</aut1:fechaMedicion>"
				+ "<aut1:horaMedicion>09:00:00</aut1:horaMedicion><aut1:caudal>40.25</aut1:caudal>"
				+ "<aut1:alturaLimnimetrica>1.8</aut1:alturaLimnimetrica></aut1:authDataExtraccionSuperficial>");
	}

	@Test
	void theTimestampIsSentInUtcWhateverTheDefaultZone() {
		TimeZone zone = TimeZone.getDefault();
		// A zone that differs from UTC would show up if the stamp were written in local time. The
		// default zone is restored in finally so later tests are unaffected.
		TimeZone.setDefault(TimeZone.getTimeZone("America/Santiago"));
		try {
			run("SUPERFICIAL", "1", "p", "OB", "2026-12-18", "09:00:00", "1", "2");
		} finally {
			TimeZone.setDefault(zone);
		}
		// The greedy pattern replaces the whole body with the captured text, which assumes the
		// element appears once and the body has no line breaks.
		String stamp = received.replaceAll(".*<aut1:timeStampOrigen>(.*)</aut1:timeStampOrigen>.*", "$1");
		// The stamp must parse as an ISO Instant and lie within 60 seconds of now. A local
		// Santiago time mislabelled as UTC would be off by hours.
		assertTrue(Duration.between(Instant.parse(stamp), Instant.now()).abs().getSeconds() < 60, stamp);
	}

	@Test
	void valuesAreEscapedAndAMissingTrailingValueIsAnEmptyElement() {
		// Only seven arguments are given, so totalizador is the last one supplied while caudal and
		// nivelFreaticoDelPozo are missing and must come out as empty elements.
		run("SUBTERRANEA", "1", "p&'\"", "A<B>", "2026-12-17", "08:15:00", "1<2");
		assertPosted("<aut1:codigoDeLaObra>A&lt;B&gt;</aut1:codigoDeLaObra>",
				"<aut1:password>p&amp;&apos;&quot;</aut1:password>",
				"<aut1:totalizador>1&lt;2</aut1:totalizador><aut1:caudal></aut1:caudal>"
				+ "<aut1:nivelFreaticoDelPozo></aut1:nivelFreaticoDelPozo>");
	}

	@Test
	void aNon2xxReplyIsReportedAndItsBodyStillPrinted() {
		// With status 500 the client is expected to print the error prefix and still print the
		// body, which the endsWith check below verifies.
		status = 500;
		String out = run("SUPERFICIAL", "1", "p", "OB", "2026-12-17", "09:00:00", "1", "2");
		assertTrue(out.startsWith("Error from server: HTTP_STATUS: 500"), out);
		assertTrue(out.endsWith(REPLY), out);
	}

	@Test
	void anUnknownServiceIsRefused() {
		// SUBTERRANEO differs from SUBTERRANEA by one letter, so only exact service names are
		// accepted.
		assertThrows(IllegalArgumentException.class, () -> run("SUBTERRANEO", "1", "p", "OB"));
	}
}
