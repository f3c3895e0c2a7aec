/*
 * Runs the game's statistics sharing against the ScoresServer process from stubs, which is started
 * once for the class on a free local port that also acts as its https proxy. Each sharing test
 * drives the menus to the stats screen and presses Share. It then checks the game's fields and the
 * server's printed request log for the rank, the player, the login result or the error shown.
 * syncStats and encode are also tested directly, without the network.
 */
package jallanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Sharing the statistics with the scores stand-in of stubs/, reached over https through the proxy settings. */
public class ShareTest extends MidletTest
{
	private static Process server;
	private static int port;
	/** What the stand-in has printed: its log of the requests. */
	private static StringBuffer serverLog = new StringBuffer();

	@BeforeClass
	public static void startServer() throws Exception
	{
		// The probe socket is closed before the server starts, so the port is only likely to be
		// still free when the child process binds it.
		port = freePort();
		server = new ProcessBuilder("java", "stubs/ScoresServer.java", String.valueOf(port)).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// Blocks until the server's first line, which it prints after binding the proxy socket, so
		// no test connects too early.
		assertTrue(out.readLine().contains("listening"));
		// Keeps reading the rest of the output into serverLog, so the tests can search the logged
		// request lines.
		new Thread(() -> out.lines().forEach(line -> serverLog.append(line).append('\n'))).start();
		System.setProperty("https.proxyHost", "127.0.0.1");
		// The server generates this keystore with its self-signed certificate, so trusting it lets
		// the https handshake succeed.
		System.setProperty("javax.net.ssl.trustStore", "target/scores.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
	}

	@AfterClass
	public static void stopServer()
	{
		server.destroy();
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
	}

	private static int freePort() throws Exception
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	private String scoresMessage()
	{
		return (String) field(game.menuScreen, "scoresMessage");
	}

	/** STATS, then Share, until the reply is in. */
	private void share(int proxyPort) throws Exception
	{
		// The proxy port is set on each call rather than once, so noServerIsADisconnect can aim at
		// a port with nothing listening.
		System.setProperty("https.proxyPort", String.valueOf(proxyPort));
		toMainMenu();
		// From the first main-menu item, two DOWN presses reach item 3, which Select then opens.
		action(Canvas.DOWN);
		action(Canvas.DOWN);
		command(canvas.selectCommand);
		// Share is only offered once the stats screen is up, so the test must wait for it before
		// pressing.
		waitFor(() -> commands(canvas).contains(canvas.shareCommand));
		command(canvas.shareCommand);
		// statsMode reaches 2 once the reply has been handled, on success and on failure alike.
		waitFor(() -> (Integer) field(game.menuScreen, "statsMode") == 2);
	}

	@Test
	public void shareShowsTheRankAndTakesTheReplysStatistics() throws Exception
	{
		game.petCount = 5;
		game.maxAge = 12;
		game.oldestPetName = "Bubbles";
		share(port);
		assertEquals("", scoresMessage());
		assertTrue(game.shareReplyFirst.startsWith("Rank "));
		assertEquals("guest", game.shareReplySecond);
		assertEquals("Bubbles", game.oldestPetName);
		assertEquals(5, game.petCount);
		assertEquals(12, game.maxAge);
		// No user id is set, so the upload goes as guest and there is nothing to verify.
		assertFalse("no login to verify", game.loginVerified);
		waitFor(() -> game.petScreen.moodImages[0] == null);
		// Back is missing right after the reply and only appears later, so the test checks that it
		// is absent before waiting for it.
		assertFalse(commands(canvas).contains(canvas.backCommand));
		waitFor(() -> commands(canvas).contains(canvas.backCommand));
		command(canvas.backCommand);
		waitFor(() -> game.menuScreen.state == MenuScreen.STATE_MAIN_MENU);
	}

	@Test
	public void aGoodLoginIsVerified() throws Exception
	{
		game.petScreen.userId = "tester";
		game.petScreen.password = "secret1";
		share(port);
		assertEquals("", scoresMessage());
		assertEquals("tester", game.shareReplySecond);
		assertTrue(game.loginVerified);
		// The server logs only the method and URL, so the password's absence shows the login
		// travels in the form body.
		assertTrue(serverLog.toString(), serverLog.indexOf("POST /scores.aspx/u?ID=") >= 0);
		assertEquals("the login stays out of the URL", -1, serverLog.indexOf("secret1"));
	}

	@Test
	public void aWrongLoginShowsTheServersMessage() throws Exception
	{
		game.petScreen.userId = "tester";
		game.petScreen.password = "wrong1";
		share(port);
		assertEquals("Login failed: unknown user id or wrong password.", scoresMessage());
		assertTrue(commands(canvas).contains(canvas.backCommand));
		assertFalse(game.loginVerified);
	}

	@Test
	public void noServerIsADisconnect() throws Exception
	{
		share(freePort());
		// freePort hands back a port nobody listens on, so the proxy connection fails.
		assertEquals("Error sharing statistics (-19).  Try again later.", scoresMessage());
		assertTrue(commands(canvas).contains(canvas.backCommand));
	}

	@Test
	public void aShortReplyLeavesTheRestUnchanged() throws Exception
	{
		game.maxAge = 7;
		game.oldestPetName = "Old";
		PetScreen reply = game.petScreen;
		// Fills the reply buffers by hand: a leading 0, then 9 and 8, and one string. syncStats
		// maps them to petCount and sickDeaths and to shareReplyFirst, and leaves maxAge and
		// oldestPetName as they were.
		reply.intValues[0] = 0;
		reply.intValues[1] = 9;
		reply.intValues[2] = 8;
		reply.intCount = 3;
		reply.stringValues[0] = "first";
		reply.stringCount = 1;
		assertEquals(0, reply.syncStats());
		assertEquals(9, game.petCount);
		assertEquals(8, game.sickDeaths);
		assertEquals(7, game.maxAge);
		assertEquals("first", game.shareReplyFirst);
		assertEquals("Old", game.oldestPetName);
		assertEquals(0, reply.intCount);
	}

	@Test
	public void encodeKeepsTheFieldsApart() throws Exception
	{
		// Only '|', the space, '%' and the UTF-8 bytes of 'é' are escaped, while '=', '&' and '~'
		// stay as they are.
		assertEquals("ID=1&pl=2%7C3~&u=a%20b%25c%C3%A9", game.scoreClient.encode("ID=1&pl=2|3~&u=a b%cé"));
	}
}
