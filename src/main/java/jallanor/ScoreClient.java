package jallanor;

import java.io.DataInputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * Talks to the scores server on its own thread. send hands it one request, which is posted with
 * its form body; the reply goes into the pet screen's reply arrays and the menu is told. The
 * thread ends once it is no longer the game's score client.
 */
public class ScoreClient implements Runnable
{
	/** The kind of request whose reply goes to the menu's stats screen. */
	public static final int KIND_SCORES = 1;

	private static final String SAFE = "-_.~&=";
	private static final String HEX = "0123456789ABCDEF";

	/** The owner. */
	private jallaNor game;
	private String url;
	private String body;
	private int kind;

	public ScoreClient(jallaNor game)
	{
		this.game = game;
	}

	/** Hands one request to the thread: the URL and the encoded form fields that it posts. */
	public synchronized void send(String url, String body, int kind)
	{
		this.url = url;
		this.body = body;
		this.kind = kind;
		notify();
	}

	/** Percent-encodes what a URL may not carry, keeping '&' and '=' so the fields stay apart. */
	public String encode(String query)
	{
		StringBuffer encoded = new StringBuffer();
		byte[] bytes;
		try
		{
			bytes = query.getBytes("UTF-8");
		}
		catch (Exception e)
		{
			bytes = query.getBytes();
		}
		for (int i = 0; i < bytes.length; i++)
		{
			int b = bytes[i] & 0xFF;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || SAFE.indexOf(b) >= 0)
			{
				encoded.append((char) b);
			}
			else
			{
				encoded.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 0xF));
			}
		}
		return encoded.toString();
	}

	public void run()
	{
		while (game.scoreClient == this)
		{
			String request;
			String requestBody;
			int requestKind;
			synchronized (this)
			{
				if (url == null)
				{
					try
					{
						wait(1000);
					}
					catch (InterruptedException e)
					{
					}
				}
				request = url;
				requestBody = body;
				requestKind = kind;
				url = null;
			}
			if (request != null)
			{
				fetch(request, requestBody);
				if (requestKind == KIND_SCORES && game.menuScreen != null)
				{
					game.menuScreen.onScoresResult();
				}
			}
		}
	}

	/**
	 * Reads the reply into the pet screen: a count and that many ints, a count and that many
	 * strings, a count and that many PNG images, each as its length and bytes. What fails leaves
	 * the counts where they got to.
	 */
	private void fetch(String request, String body)
	{
		PetScreen reply = game.petScreen;
		reply.intCount = 0;
		reply.stringCount = 0;
		reply.extraCount = 0;
		HttpConnection connection = null;
		DataInputStream in = null;
		try
		{
			connection = (HttpConnection) Connector.open(request);
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.openOutputStream();
			out.write(body.getBytes());
			out.close();
			if (connection.getResponseCode() == HttpConnection.HTTP_OK)
			{
				in = connection.openDataInputStream();
				int count = in.readInt();
				for (int i = 0; i < count; i++)
				{
					int value = in.readInt();
					if (i < reply.intValues.length)
					{
						reply.intValues[i] = value;
						reply.intCount = i + 1;
					}
				}
				count = in.readInt();
				for (int i = 0; i < count; i++)
				{
					String value = in.readUTF();
					if (i < reply.stringValues.length)
					{
						reply.stringValues[i] = value;
						reply.stringCount = i + 1;
					}
				}
				count = in.readInt();
				for (int i = 0; i < count; i++)
				{
					byte[] png = new byte[in.readInt()];
					in.readFully(png);
					if (i < reply.moodImages.length)
					{
						reply.moodImages[i] = Image.createImage(png, 0, png.length);
						reply.extraCount = i + 1;
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			if (in != null)
			{
				in.close();
			}
			if (connection != null)
			{
				connection.close();
			}
		}
		catch (Exception e)
		{
		}
	}
}
