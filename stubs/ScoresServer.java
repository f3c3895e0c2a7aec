/*
 * A plain stand-in for the game's scores server, which can't be had here. It is not the real
 * server: it keeps the uploads in memory for as long as it runs, checks the login posted in the
 * form body against stubs/users.txt, and answers in the reply format that ScoreClient reads.
 *
 * Run: java stubs/ScoresServer.java <port> [users file]. It serves https on 127.0.0.1 only, with
 * a self-signed certificate for scores.acme.example that it makes once with keytool in
 * target/scores.p12 (password "changeit"). <port> is an https proxy that tunnels every CONNECT to
 * it; the game reaches it through -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=<port> and trusts
 * the certificate through -Djavax.net.ssl.trustStore=target/scores.p12
 * -Djavax.net.ssl.trustStorePassword=changeit. Each request's method and URL are logged.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ScoresServer
{
	/** One upload: the player and the statistics sent. */
	static class Upload
	{
		String player;
		int[] stats = new int[6];
		String oldestPetName;
	}

	private final Map<String, String> users = new HashMap<>();
	private final List<Upload> uploads = new ArrayList<>();

	public static void main(String[] args) throws Exception
	{
		System.setProperty("java.awt.headless", "true");
		ScoresServer scores = new ScoresServer();
		for (String line : Files.readAllLines(Paths.get(args.length > 1 ? args[1] : "stubs/users.txt")))
		{
			String[] pair = line.trim().split("\\s+");
			if (pair.length == 2)
			{
				scores.users.put(pair[0], pair[1]);
			}
		}
		char[] password = "changeit".toCharArray();
		Path keys = Paths.get("target", "scores.p12");
		if (! Files.exists(keys))
		{
			Files.createDirectories(keys.getParent());
			new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-keystore", keys.toString(), "-storetype", "PKCS12", "-storepass", new String(password), "-alias", "scores",
				"-keyalg", "RSA", "-validity", "3650", "-dname", "CN=scores.acme.example",
				"-ext", "SAN=dns:scores.acme.example").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keys))
		{
			store.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(store, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", scores::handle);
		server.start();
		ServerSocket proxy = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("scores stand-in listening on 127.0.0.1:" + args[0]);
		while (true)
		{
			Socket client = proxy.accept();
			new Thread(() -> tunnel(client, server.getAddress().getPort())).start();
		}
	}

	/** Answers the proxy's CONNECT and then passes the bytes both ways to the https server. */
	private static void tunnel(Socket client, int port)
	{
		try (client; Socket server = new Socket("127.0.0.1", port))
		{
			InputStream in = client.getInputStream();
			String end = "\r\n\r\n";
			for (int matched = 0, b = 0; matched < end.length() && b >= 0; )
			{
				b = in.read();
				matched = b == end.charAt(matched) ? matched + 1 : (b == '\r' ? 1 : 0);
			}
			client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			Thread back = new Thread(() ->
			{
				try
				{
					server.getInputStream().transferTo(client.getOutputStream());
					client.shutdownOutput();
				}
				catch (IOException e)
				{
				}
			});
			back.start();
			in.transferTo(server.getOutputStream());
			server.shutdownOutput();
			back.join();
		}
		catch (IOException | InterruptedException e)
		{
		}
	}

	/** Adds the fields of a form-encoded string to fields. */
	private static void readFields(String raw, Map<String, String> fields)
	{
		for (String field : (raw == null ? "" : raw).split("&"))
		{
			int equals = field.indexOf('=');
			if (equals > 0)
			{
				fields.put(field.substring(0, equals), URLDecoder.decode(field.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
		Map<String, String> query = new HashMap<>();
		readFields(exchange.getRequestURI().getRawQuery(), query);
		Map<String, String> form = new HashMap<>();
		readFields(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), form);
		byte[] body;
		try
		{
			body = reply(query, form);
		}
		catch (RuntimeException e)
		{
			body = error(2, "Bad request: " + e.getMessage());
		}
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	private synchronized byte[] reply(Map<String, String> query, Map<String, String> form) throws IOException
	{
		String player = form.get("u");
		if (player != null && ! form.getOrDefault("pw", "").equals(users.get(player)))
		{
			return error(1, "Login failed: unknown user id or wrong password.");
		}
		String[] fields = query.get("pl").replaceAll("~$", "").split("\\|", 7);
		Upload upload = new Upload();
		upload.player = player == null ? "guest" : player;
		for (int i = 0; i < 6; i++)
		{
			upload.stats[i] = Integer.parseInt(fields[i]);
		}
		upload.oldestPetName = fields.length > 6 ? fields[6] : "";
		uploads.add(upload);

		// ranked by the oldest pet's age
		int rank = 1;
		for (Upload other : uploads)
		{
			if (other.stats[3] > upload.stats[3])
			{
				rank++;
			}
		}
		String rankText = "Rank " + rank + " of " + uploads.size();

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(7);
		out.writeInt(0);
		for (int stat : upload.stats)
		{
			out.writeInt(stat);
		}
		out.writeInt(4);
		out.writeUTF(rankText);
		out.writeUTF(upload.player);
		out.writeUTF("Oldest pet: " + upload.stats[3] + " days");
		out.writeUTF(upload.oldestPetName);
		byte[] png = rankImage(rankText, Integer.parseInt(query.get("X")), Integer.parseInt(query.get("Y")));
		out.writeInt(1);
		out.writeInt(png.length);
		out.write(png);
		return bytes.toByteArray();
	}

	/** A reply with a non-zero code, its message, and nothing else. */
	private static byte[] error(int code, String message) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(1);
		out.writeInt(code);
		out.writeInt(1);
		out.writeUTF(message);
		out.writeInt(0);
		return bytes.toByteArray();
	}

	/** A PNG of width by height that shows the rank. */
	private static byte[] rankImage(String rankText, int width, int height) throws IOException
	{
		BufferedImage image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0x1F3B57));
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(new Color(0xFAD404));
		g.drawString(rankText, Math.max(2, (image.getWidth() - g.getFontMetrics().stringWidth(rankText)) / 2), image.getHeight() / 2);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}
}
