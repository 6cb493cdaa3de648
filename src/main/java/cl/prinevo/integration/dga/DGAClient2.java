/*
 * Builds a SOAP envelope that carries one measurement record, posts it over HTTPS and prints the
 * server's reply. main first configures the shared Unirest client, then parses the positional
 * arguments into a Param, then has getRequest build the XML and post send it. The XML header holds
 * the work code and a UTC timestamp, and the body holds the credentials followed by a block whose
 * fields depend on the chosen Service. configUnirest must run before post, because it installs the
 * HTTP client and the default Content-Type and SOAPAction headers that every request relies on.
 */
package cl.prinevo.integration.dga;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class DGAClient2 {
	
	/**
	 * Shared by every request; null means Unirest has not been configured yet.
	 */
	private static CloseableHttpClient client;
	
	/**
	 * Passing null managers to init selects the default key and trust managers. The pool is capped
	 * at the same value both in total and per route. Because of the null check, a later call with
	 * a different count keeps the first pool.
	 */
	protected final static void configUnirest(int connections) throws KeyManagementException, NoSuchAlgorithmException {
		if(client == null) {
			SSLContext sslcontext = SSLContext.getInstance("TLSv1.2");
			sslcontext.init(null, null, new SecureRandom());
		    SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslcontext);
			client = HttpClientBuilder.create().setSSLSocketFactory(sslsf).setMaxConnTotal(connections).setMaxConnPerRoute(connections).build();
			Unirest.setHttpClient(client);
			
			Unirest.setDefaultHeader("Accept-Encoding", "gzip,deflate");
			Unirest.setDefaultHeader("Content-Type", "text/xml;charset=UTF-8");
			Unirest.setDefaultHeader("SOAPAction", "http://www.mop.cl/controlextraccion/wsdl/datosExtraccion/sendDataExtraccionOp");
		}
	}

	public static void main(String[] args) {
		try {
			// One connection is enough because main sends a single request.
			configUnirest(1);
			Param p = new Param(args);
			System.out.println(post(p, getRequest(p)));
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnirestException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Elements are appended strictly in document order, so the measurement block must be written
	 * by the overload between the credentials and the closing request tag. Header and credential
	 * values go through escapeXml directly, so a null there is appended as the text "null".
	 */
	private static String getRequest(Param p) {
		StringBuilder sb = new StringBuilder("<x:Envelope xmlns:x=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:aut1=\"http://www.mop.cl/controlextraccion/xsd/datosExtraccion/AuthSendDataExtraccionRequest\">");
		sb.append("<x:Header>");
		sb.append("<aut1:authSendDataExtraccionTraza>");
		sb.append("<aut1:codigoDeLaObra>").append(escapeXml(p.codigoObra)).append("</aut1:codigoDeLaObra>");
		sb.append("<aut1:timeStampOrigen>").append(p.getTimestamp()).append("</aut1:timeStampOrigen>");
		sb.append("</aut1:authSendDataExtraccionTraza>");
		sb.append("</x:Header>");
		sb.append("<x:Body>");
		sb.append("<aut1:authSendDataExtraccionRequest>");
		sb.append("<aut1:authDataUsuario>");
		sb.append("<aut1:idUsuario>");
		sb.append("<aut1:rut>").append(escapeXml(p.rut)).append("</aut1:rut>");
		sb.append("</aut1:idUsuario>");
		sb.append("<aut1:password>").append(escapeXml(p.pwd)).append("</aut1:password>");
		sb.append("</aut1:authDataUsuario>");
		getRequest(p, sb);
		sb.append("</aut1:authSendDataExtraccionRequest>");
		sb.append("</x:Body>");
		sb.append("</x:Envelope>");
		sb.trimToSize();
		return sb.toString();
	}
	
	/**
	 * Both blocks start with date and time. SUBTERRANEA then adds totalizador, caudal and
	 * nivelFreaticoDelPozo, while SUPERFICIAL adds caudal and alturaLimnimetrica.
	 */
	private static void getRequest(Param p, StringBuilder sb) {
		switch(p.service) {
		case SUBTERRANEA: 
			sb.append("<aut1:authDataExtraccionSubterranea>");
				sb.append("<aut1:fechaMedicion>").append(getValue(p.fecha)).append("</aut1:fechaMedicion>");
				sb.append("<aut1:horaMedicion>").append(getValue(p.hora)).append("</aut1:horaMedicion>");
				sb.append("<aut1:totalizador>").append(getValue(p.totalizador)).append("</aut1:totalizador>");
				sb.append("<aut1:caudal>").append(getValue(p.caudal)).append("</aut1:caudal>");
				sb.append("<aut1:nivelFreaticoDelPozo>").append(getValue(p.nivelFreatico)).append("</aut1:nivelFreaticoDelPozo>");
			sb.append("</aut1:authDataExtraccionSubterranea>");
			break;
		case SUPERFICIAL:
			sb.append("<aut1:authDataExtraccionSuperficial>");
				sb.append("<aut1:fechaMedicion>").append(getValue(p.fecha)).append("</aut1:fechaMedicion>");
				sb.append("<aut1:horaMedicion>").append(getValue(p.hora)).append("</aut1:horaMedicion>");
				sb.append("<aut1:caudal>").append(getValue(p.caudal)).append("</aut1:caudal>");
				sb.append("<aut1:alturaLimnimetrica>").append(getValue(p.altura)).append("</aut1:alturaLimnimetrica>");
			sb.append("</aut1:authDataExtraccionSuperficial>");
			break;
		}
	}
	
	/**
	 * Turns null into an empty string, so a missing measurement becomes an empty element such as
	 * <aut1:caudal></aut1:caudal>.
	 */
	private final static String getValue(String value) {
		if(value == null) {
			return "";
		} else {
			return escapeXml(value);
		}
	}

	// Escapes XML special characters so values cannot alter the envelope; null passes through.
	private static String escapeXml(String value) {
		if(value == null) {
			return null;
		}
		// Starts at the input length and grows as entities expand: "a&b" (3 chars) becomes
		// "a&amp;b" (7 chars).
		StringBuilder out = new StringBuilder(value.length());
		for(int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch(c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&apos;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	private static final String post(Param p, String xml) throws UnirestException {
		Objects.requireNonNull(p);
		HttpResponse<InputStream> asBinary = Unirest.post(p.url).body(xml).asBinary();
		// A non-2xx status is only logged; the body is still read and returned, so the caller
		// receives the server's reply in either case.
		if(asBinary.getStatus() < 200 || asBinary.getStatus() >= 300) {
			System.out.println("Error from server: HTTP_STATUS: " + asBinary.getStatus());
			System.out.println(asBinary.getStatusText());
			for(Map.Entry<String, List<String>> h : asBinary.getHeaders().entrySet()) {
				System.out.println(h.getKey() + ": " + Arrays.toString(h.getValue().toArray()));
			}
		}
		return response(asBinary.getBody());
	}
	
	private static String response(InputStream is) {
		// Because readLine drops line terminators, a multi-line reply comes back joined without
		// separators. On a read error the method returns null, and the reader is still closed in
		// finally.
		BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
		StringBuilder rsp = new StringBuilder();
		try {
			String output;
			while ((output = br.readLine()) != null) {
				rsp.append(output);
			}
			rsp.trimToSize();
			return rsp.toString();
		} catch(IOException e) {
			e.printStackTrace();
		} finally {
			try {
				br.close();
			} catch(IOException e) { }
		}			
		return null;
	}

	/**
	 * Arguments are read by position: service, rut, password, work code, date, time, then two or
	 * three service-specific values. Missing trailing positions leave the matching fields null.
	 */
	private static class Param {
		
		Date date;
		Service service;
		String codigoObra;
		String fecha;
		String hora;
		String totalizador;
		String caudal;
		String nivelFreatico;
		String altura;
		String rut;
		String pwd;
		/**
		 * The system property dga.url overrides the built-in endpoint.
		 */
		final String url = System.getProperty("dga.url", "https://snia.mop.gob.cl/controlextraccion/datosExtraccion/SendDataExtraccionService");
		
		Param(String[] args) {
			
			// The timestamp is taken when the arguments are parsed, not when the request is sent.
			this.date = Calendar.getInstance().getTime();
			int index = 0;
			// valueOf needs the exact constant name. With no arguments it receives null and throws
			// NullPointerException; any other unknown text throws IllegalArgumentException. main
			// does not catch either.
			this.service = Service.valueOf(getParam(args, index++));//SUBTERRANEA|SUPERFICIAL
			this.rut = getParam(args, index++);
			this.pwd = getParam(args, index++);
			this.codigoObra = getParam(args, index++);
			this.fecha = getParam(args, index++);
			this.hora = getParam(args, index++);
			// Example of the positions: for SUPERFICIAL, index 6 is caudal and 7 is altura; for
			// SUBTERRANEA, 6 is totalizador, 7 is caudal and 8 is nivelFreatico.
			switch(service) {
			case SUBTERRANEA:
				this.totalizador = getParam(args, index++);
				this.caudal = getParam(args, index++);
				this.nivelFreatico = getParam(args, index++);
				break;
			case SUPERFICIAL:
				this.caudal = getParam(args, index++);
				this.altura = getParam(args, index++);
				break;
			}
		}

		<T> T getParam(String[] args, int index) {
			// Returns null for a position beyond the array instead of throwing. Each caller either
			// assigns the result to a String or passes it to valueOf.
			if(args != null && args.length > index) {
				return (T)args[index];
			}
			return null;
		}
		
		String getTimestamp() {
			// The 'Z' is a quoted literal, so the output is correct only because the zone is
			// forced to UTC on the next line.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			return format.format(date);
		}
		
	}
	
	/**
	 * The constant names are matched against the first argument, and the switches in Param and
	 * getRequest branch on them.
	 */
	private static enum Service {
		SUPERFICIAL, SUBTERRANEA;
	}
}
