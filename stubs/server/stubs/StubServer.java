// Stand-in, on this machine, for the servers that the app names and that can't be had here: the
// quote server (quotes from the table in stubs/quotes.txt), the chart server (a small generated
// image for any .gif), the user and licence server (which refuses every licence) and the web
// server of the update, backup and other files (served from a folder, by host and path).
// The app keeps its own addresses: useAsProxy() points the JVM's HTTP proxy setting at this server.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class StubServer {
	/** A row of the quote table. */
	public static class Quote {
		public String name;
		public double prevClose, price;
		public long volume;
	}

	private static final Charset GB2312 = Charset.forName("GB2312");
	private final Map<String, Quote> quotes = Collections.synchronizedMap(new LinkedHashMap<String, Quote>());
	private final HttpServer server;
	private final File stubsDir;
	private File filesDir;
	private volatile boolean quotesDown = false;
	private volatile boolean chartsDown = false;
	/** Every address asked for, as the app sent it, in order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	public StubServer(File stubsDir) throws IOException {
		this.stubsDir = stubsDir;
		reset();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Back to the table's quotes and the stubs folder's files, with every server answering. */
	public void reset() throws IOException {
		quotesDown = false;
		chartsDown = false;
		filesDir = new File(stubsDir, "files");
		for (String line : Files.readAllLines(new File(stubsDir, "quotes.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split("\t");
			if (line.startsWith("#") || f.length < 5) {
				continue;
			}
			Quote q = new Quote();
			q.name = f[1];
			q.prevClose = Double.parseDouble(f[2]);
			q.price = Double.parseDouble(f[3]);
			q.volume = Long.parseLong(f[4]);
			quotes.put(f[0].toLowerCase(Locale.ROOT), q);
		}
	}

	/** Points the JVM's HTTP proxy setting at this server, so the app's own addresses reach it. */
	public StubServer useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	/** Changes a price while the app runs (code as the app requests it, e.g. sh600000). */
	public void setPrice(String code, double price) {
		quotes.get(code.toLowerCase(Locale.ROOT)).price = price;
	}

	/** With true, the quote server answers every quote request with an error. */
	public void setQuotesDown(boolean down) {
		quotesDown = down;
	}

	/** With true, the chart server answers every image request with an error. */
	public void setChartsDown(boolean down) {
		chartsDown = down;
	}

	/** The folder the files are served from: files/host/path. */
	public void setFilesDir(File dir) {
		filesDir = dir;
	}

	public int count(String part) {
		int n = 0;
		synchronized (requests) {
			for (String r : requests) {
				n += r.contains(part) ? 1 : 0;
			}
		}
		return n;
	}

	private void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String host = uri.getHost() == null ? "localhost" : uri.getHost();
		String path = uri.getRawPath();
		requests.add(uri.toString());
		byte[] body = null;
		String type = "text/plain";
		try {
			if (path.startsWith("/list=")) {
				body = quotesDown ? null : quoteLines(path.substring(6)).getBytes(GB2312);
			} else if (path.endsWith(".gif")) {
				body = chartsDown ? null : chart(path);
				type = "image/gif";
			} else if (path.equals("/user")) {
				body = userAnswer().getBytes(StandardCharsets.UTF_8);
				type = "application/json";
			} else {
				File f = new File(new File(filesDir, host), path);
				body = f.isFile() ? Files.readAllBytes(f.toPath()) : null;
			}
		} catch (Exception e) {
			body = null;
		}
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		ex.close();
	}

	/** One line a code, in the field layout of the code's market; an unknown code gets an empty quote. */
	String quoteLines(String codeList) {
		StringBuilder sb = new StringBuilder();
		Date now = new Date();
		String day = new SimpleDateFormat("yyyy-MM-dd").format(now);
		String time = new SimpleDateFormat("HH:mm:ss").format(now);
		for (String code : codeList.split(",")) {
			Quote q = quotes.get(code.toLowerCase(Locale.ROOT));
			sb.append("var hq_str_").append(code).append("=\"");
			if (q != null) {
				sb.append(String.join(",", fields(code.toLowerCase(Locale.ROOT), q, day, time)));
			}
			sb.append("\";\n");
		}
		return sb.toString();
	}

	private static String n(double v) {
		return String.format(Locale.ROOT, "%.3f", v);
	}

	private List<String> fields(String code, Quote q, String day, String time) {
		double p = q.price, pc = q.prevClose, hi = Math.max(p, pc), lo = Math.min(p, pc);
		double change = p - pc, rate = change / pc * 100.0, amount = p * q.volume;
		List<String> f = new ArrayList<String>();
		if (code.startsWith("sh") || code.startsWith("sz")) {
			Collections.addAll(f, q.name, n(pc), n(pc), n(p), n(hi), n(lo), n(p - 0.01), n(p + 0.01),
					Long.toString(q.volume), n(amount));
			for (int i = 1; i <= 5; i++) {
				Collections.addAll(f, Long.toString(100 * (10 + i)), n(p - 0.01 * i));
			}
			for (int i = 1; i <= 5; i++) {
				Collections.addAll(f, Long.toString(100 * (20 - i)), n(p + 0.01 * i));
			}
			Collections.addAll(f, day, time, "00");
		} else if (code.startsWith("hk")) {
			// The Hong Kong indexes' turnover comes in thousands, the stocks' in units.
			boolean index = code.matches("hk[a-z]+");
			Collections.addAll(f, code.substring(2).toUpperCase(Locale.ROOT), q.name, n(pc), n(pc), n(hi), n(lo), n(p),
					n(change), n(rate), n(p - 0.01), n(p + 0.01), n(index ? amount / 1000 : amount), Long.toString(q.volume), "12.50", "0",
					n(hi * 1.2), n(lo * 0.8), day, time);
		} else if (code.startsWith("gb_")) {
			Collections.addAll(f, q.name, n(p), n(rate), day + " " + time, n(change), n(pc), n(hi), n(lo),
					n(hi * 1.2), n(lo * 0.8), Long.toString(q.volume), Long.toString(q.volume), n(amount * 50),
					"6.10", "30.20", "0", "1.10", "0.96", "0.40", "15000000000", "0", n(p), "0.00", "0.00", "0", n(pc));
		} else if (code.startsWith("sge_")) {
			Collections.addAll(f, code.substring(4).toUpperCase(Locale.ROOT), q.name, "0", n(p), "0", "0", n(pc),
					n(hi), n(lo), n(pc), "0", "0", "0", "0", Long.toString(q.volume), n(amount), day + " " + time, "0");
		} else {
			Collections.addAll(f, q.name, time.replace(":", ""), n(pc), n(hi), n(lo), "0", n(p - 1), n(p + 1), n(p),
					n(p), n(pc), "12", "15", "210000", Long.toString(q.volume), "0", "0", day + " " + time);
		}
		return f;
	}

	/** A small image with the chart's path written on it. */
	private byte[] chart(String path) throws IOException {
		BufferedImage img = new BufferedImage(240, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 240, 120);
		g.setColor(Color.RED);
		int[] ys = { 90, 70, 80, 40, 55, 30 };
		for (int i = 1; i < ys.length; i++) {
			g.drawLine((i - 1) * 45 + 10, ys[i - 1], i * 45 + 10, ys[i]);
		}
		g.setColor(Color.BLACK);
		g.drawString(path.substring(path.lastIndexOf('/') + 1), 10, 112);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "gif", out);
		return out.toByteArray();
	}

	/** The user and licence server: every licence is refused (reg false). */
	private String userAnswer() throws Exception {
		byte[] plain = "{\"reg\":false,\"days\":0,\"userid\":\"\"}".getBytes(StandardCharsets.UTF_8);
		// The app's protocol: AES/ECB over the text padded with zero bytes, then Base64.
		byte[] padded = new byte[(plain.length + 15) / 16 * 16];
		System.arraycopy(plain, 0, padded, 0, plain.length);
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("YOUR_16_BYTE_KEY".getBytes(StandardCharsets.US_ASCII), "AES"));
		String datas = Base64.getEncoder().encodeToString(cipher.doFinal(padded));
		return "{\"result\":0,\"msg\":\"\",\"datas\":\"" + datas + "\"}";
	}
}
