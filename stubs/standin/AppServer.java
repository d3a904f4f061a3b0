/*
 * Stand-in for the app's servers (the *.example hosts in the code), which can't be reached here:
 * one small HTTP proxy-style server on 127.0.0.1 that answers as every one of them, serving
 * <root>/<host>/<path> from the folder it is given, and drawing texts as render.example's
 * make/text/index.php does. Runs and tests point http.proxyHost/http.proxyPort at it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class AppServer {
	public static final String RENDER_HOST = "render.example";
	public static final String RENDER_PATH = "/make/text/index.php";

	private final File root;
	private final HttpServer server;

	public AppServer(File root, int port) throws IOException {
		this.root = root.getCanonicalFile();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** Points the JVM's HTTP proxy setting, and so the app's hosts, at this server. */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port()));
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			URI uri = exchange.getRequestURI();
			String host = uri.getHost();
			if (host == null)
				host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
			if (RENDER_HOST.equals(host) && RENDER_PATH.equals(uri.getPath())) {
				Map<String, String> params = parse(uri.getRawQuery());
				if ("POST".equals(exchange.getRequestMethod()))
					params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), "UTF-8")));
				byte[] png = renderText(params);
				reply(exchange, png == null ? 400 : 200, png, "image/png");
				return;
			}
			File file = new File(root, host + uri.getPath()).getCanonicalFile();
			if (file.isFile() && file.getPath().startsWith(root.getPath() + File.separator))
				reply(exchange, 200, Files.readAllBytes(file.toPath()), null);
			else
				reply(exchange, 404, null, null);
		} catch (RuntimeException e) {
			reply(exchange, 500, null, null);
		}
	}

	private static void reply(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
		if (type != null)
			exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	private static Map<String, String> parse(String query) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (query == null || query.isEmpty())
			return map;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return map;
	}

	/**
	 * Draws "text" centred into a transparent PNG of "text_area" (w,h), or of the text's own size
	 * without it, in "font_name"/"font_size", "text_color", turned by "text_angle" degrees, with a
	 * "stroke_width" outline in "stroke_color". Null without text or with a malformed value.
	 */
	static byte[] renderText(Map<String, String> p) throws IOException {
		String text = p.get("text");
		if (text == null || text.isEmpty())
			return null;
		try {
			Font font = new Font(p.containsKey("font_name") ? p.get("font_name") : Font.SANS_SERIF, Font.PLAIN,
					p.containsKey("font_size") ? (int) Float.parseFloat(p.get("font_size")) : 24);
			FontRenderContext frc = new FontRenderContext(null, true, true);
			TextLayout layout = new TextLayout(text, font, frc);
			Rectangle2D bounds = layout.getBounds();
			int w, h;
			if (p.containsKey("text_area")) {
				String[] area = p.get("text_area").split(",");
				w = Integer.parseInt(area[0].trim());
				h = Integer.parseInt(area[1].trim());
			} else {
				w = (int) Math.ceil(bounds.getWidth()) + 4;
				h = (int) Math.ceil(bounds.getHeight()) + 4;
			}
			if (w <= 0 || h <= 0)
				return null;
			BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = image.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			AffineTransform at = new AffineTransform();
			at.translate(w / 2.0, h / 2.0);
			if (p.containsKey("text_angle"))
				at.rotate(Math.toRadians(Double.parseDouble(p.get("text_angle"))));
			at.translate(-bounds.getCenterX(), -bounds.getCenterY());
			Shape outline = layout.getOutline(at);
			if (p.containsKey("stroke_width") && Float.parseFloat(p.get("stroke_width")) > 0) {
				g.setColor(color(p.getOrDefault("stroke_color", "000000")));
				g.setStroke(new BasicStroke(Float.parseFloat(p.get("stroke_width")) * 2, BasicStroke.CAP_ROUND,
						BasicStroke.JOIN_ROUND));
				g.draw(outline);
			}
			g.setColor(color(p.getOrDefault("text_color", "000000")));
			g.fill(outline);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			return out.toByteArray();
		} catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
			return null;
		}
	}

	private static Color color(String hex) {
		return new Color(Integer.parseInt(hex.replace("#", ""), 16));
	}

	/** java standin.AppServer <root folder> [port]: serves until stopped. */
	public static void main(String[] args) throws IOException {
		AppServer server = new AppServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("app servers stand-in on 127.0.0.1:" + server.port());
	}
}
