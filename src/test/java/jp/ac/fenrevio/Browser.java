/*
 * Gives tests one user's HTTP session: a java.net.http client whose CookieManager carries the
 * session cookie from call to call, with GET, URL-encoded POST and hand-built multipart POST, each
 * returning the raw body bytes. The client is built without followRedirects, so it keeps the NEVER
 * policy and tests see a 302 status and its Location header themselves. text decodes a body as
 * UTF-8.
 */
package jp.ac.fenrevio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** A user's browser: keeps the session cookie, follows no redirect, posts forms plain or multipart. */
public final class Browser {

	private final String base;
	private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	public Browser(String base) {
		this.base = base;
	}

	public HttpResponse<byte[]> get(String path) throws IOException, InterruptedException {
		// The path is appended to base as is, so it must start with / and carry any query string
		// already encoded.
		return client.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	/** Posts name, value, name, value, ... as a plain form. */
	public HttpResponse<byte[]> post(String path, String... fields) throws IOException, InterruptedException {
		StringBuilder body = new StringBuilder();
		// Fields are read as name/value pairs, and an odd count throws
		// ArrayIndexOutOfBoundsException on the last name; both parts are URL-encoded as UTF-8, so
		// a value like 削除 is sent as percent-encoded UTF-8 bytes.
		for (int i = 0; i < fields.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(URLEncoder.encode(fields[i], StandardCharsets.UTF_8))
					.append('=').append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
		}
		return client.send(HttpRequest.newBuilder(URI.create(base + path))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	/**
	 * Posts name, value, ... as multipart/form-data; a name written "file:NAME" sends a file part
	 * whose value is "FILENAME:CONTENT", "sjis:NAME" one whose CONTENT is sent in Shift_JIS.
	 */
	public HttpResponse<byte[]> multipart(String path, String... fields) throws IOException, InterruptedException {
		// The boundary is fixed, so no field value may contain it.
		String boundary = "----testboundary";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < fields.length; i += 2) {
			String part = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"";
			byte[] content;
			if (fields[i].startsWith("file:") || fields[i].startsWith("sjis:")) {
				// Splits at the first colon only: "a.csv:x:y" gives name a.csv and content x:y,
				// ":" gives an empty name and empty content, and a value with no colon throws
				// ArrayIndexOutOfBoundsException at file[1].
				String[] file = fields[i + 1].split(":", 2);
				// Both prefixes are five characters long, so substring(5) yields the field name
				// for either.
				part += fields[i].substring(5) + "\"; filename=\"" + file[0] + "\"\r\nContent-Type: application/octet-stream\r\n\r\n";
				content = file[1].getBytes(fields[i].startsWith("sjis:") ? Charset.forName("Shift_JIS") : StandardCharsets.UTF_8);
			} else {
				part += fields[i] + "\"\r\n\r\n";
				content = fields[i + 1].getBytes(StandardCharsets.UTF_8);
			}
			// Part headers, including a non-ASCII file name, are written as UTF-8 bytes, while the
			// content bytes use the charset chosen above.
			body.writeBytes(part.getBytes(StandardCharsets.UTF_8));
			body.writeBytes(content);
			body.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		body.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return client.send(HttpRequest.newBuilder(URI.create(base + path))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	/** Signs in (the sign-in page first, as a user comes to it). */
	public HttpResponse<byte[]> signIn(String user, String password) throws IOException, InterruptedException {
		get("/login.do");
		// Posts with the session cookie that the GET just set, and returns the sign-in response
		// itself, which is a 302 on success.
		return post("/login.do", "usrId", user, "password", password);
	}

	public static String text(HttpResponse<byte[]> response) {
		// Decodes as UTF-8 whatever charset the response declares; tests decode Shift_JIS
		// downloads from body() themselves.
		return new String(response.body(), StandardCharsets.UTF_8);
	}
}
