// Stand-in for the service's server, written from the app's code; no part of the app.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The HTTPS pages the app opens (sign-up, activation, voucher top-up, account, instant top-up),
 * with a self-signed certificate made by the JDK's keytool at start.
 */
final class Web
{
	private static SSLContext context;

	private final StubServer server;
	private final HttpsServer https;

	Web(StubServer server, int port) throws IOException
	{
		this.server = server;
		https = HttpsServer.create(new InetSocketAddress(server.loopback, port), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(Context()));
		https.createContext("/", this::Handle);
		https.setExecutor(server.pool);
		https.start();
	}

	int GetPort()
	{
		return https.getAddress().getPort();
	}

	void Close()
	{
		https.stop(0);
	}

	/** One self-signed certificate per JVM, for 127.0.0.1 and localhost. */
	private static synchronized SSLContext Context() throws IOException
	{
		if (context != null)
		{
			return context;
		}
		Path folder = Files.createTempDirectory("stubs");
		Path store = folder.resolve("stub.p12");
		String password = Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE, 36);
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		try
		{
			Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA",
					"-keysize", "2048", "-validity", "3650", "-dname", "CN=127.0.0.1",
					"-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
					"-keystore", store.toString(), "-storepass", password, "-keypass", password, "-noprompt")
					.redirectErrorStream(true).start();
			String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (process.waitFor() != 0)
			{
				throw new IOException("keytool failed: " + output);
			}
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(store))
			{
				keyStore.load(in, password.toCharArray());
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(keyStore, password.toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(keys.getKeyManagers(), null, null);
			context = ssl;
			return ssl;
		}
		catch (GeneralSecurityException ex)
		{
			throw new IOException(ex);
		}
		catch (InterruptedException ex)
		{
			Thread.currentThread().interrupt();
			throw new IOException(ex);
		}
		finally
		{
			Files.deleteIfExists(store);
			Files.deleteIfExists(folder);
		}
	}

	private void Handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = Query(exchange);
			StubServer.Log("GET " + path);
			if (path.equals("/register"))
			{
				Register(exchange, query);
			}
			else if (path.equals("/activate"))
			{
				SendText(exchange, Activate(query));
			}
			else if (path.equals("/topup"))
			{
				SendText(exchange, TopUp(query));
			}
			else if (path.equals("/account"))
			{
				AccountPage(exchange, query);
			}
			else if (path.equals("/gpc"))
			{
				GpcPage(exchange, query);
			}
			else
			{
				Send(exchange, 404, "text/html; charset=utf-8", Page("Not found", "<p>No such page.</p>"));
			}
		}
		finally
		{
			exchange.close();
		}
	}

	/** Decoded query parameters; "+" stays a plus sign. */
	private static Map<String, String> Query(HttpExchange exchange)
	{
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw == null)
		{
			return query;
		}
		for (String pair : raw.split("&"))
		{
			int equals = pair.indexOf('=');
			String name = equals < 0 ? pair : pair.substring(0, equals);
			String value = equals < 0 ? "" : pair.substring(equals + 1);
			query.put(Decode(name), Decode(value));
		}
		return query;
	}

	private static String Decode(String text)
	{
		return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	/** Sign-up: a new account, then a redirect to the app's link with an activation token. */
	private void Register(HttpExchange exchange, Map<String, String> query) throws IOException
	{
		StubServer.Account account = server.SignUp(query.getOrDefault("cli", ""));
		String token = server.IssueActivationToken(account.ext);
		String location = StubServer.AppProtocolLink + "provision?webtoken=" + token;
		exchange.getResponseHeaders().set("Location", location);
		Send(exchange, 302, "text/html; charset=utf-8",
				Page("Welcome", "<p><a href=\"" + Escape(location) + "\">Open the app</a></p>"));
	}

	/** The credentials line ProvisioningActivity parses, or its error words. */
	private String Activate(Map<String, String> query)
	{
		String token = query.get("token");
		if (token == null || token.isEmpty())
		{
			return "WRONGPARAMETERS";
		}
		StubServer.Account account = server.UseToken(token);
		if (account == null)
		{
			return server.IsTokenUsed(token) ? "TOKENEXPIRED" : "WRONGTOKEN";
		}
		StubServer.Log("activated " + account.ext);
		return account.ext + ";" + account.pin + ";" + account.terminalId + ";" + account.billingId + ";"
				+ account.key1 + ";" + account.key2 + ";" + account.key3 + ";IPV4=" + StubServer.Ip + ";"
				+ server.basePort + ";" + (account.sendSyncPacket ? 1 : 0);
	}

	/** Voucher top-up signed over "?cli=..&vc=..&tid=..": "OK;message;amount" or "CODE;message". */
	private String TopUp(Map<String, String> query)
	{
		String cli = query.get("cli");
		String code = query.get("vc");
		String terminalId = query.get("tid");
		String signature = query.get("sig");
		if (cli == null || code == null || terminalId == null || signature == null)
		{
			return "WRONGREQUEST;The request is incomplete";
		}
		StubServer.Account account;
		try
		{
			account = server.FindAccount(Long.parseLong(cli));
		}
		catch (NumberFormatException ex)
		{
			account = null;
		}
		if (account == null)
		{
			return "ERROR;Unknown account";
		}
		String expected = Codec.Hex(Codec.TextSignature("?cli=" + cli + "&vc=" + code + "&tid=" + terminalId, account));
		if (!terminalId.equals(account.terminalId) || !expected.equalsIgnoreCase(signature))
		{
			return "WRONGPARAMETERS;The request could not be verified";
		}
		StubServer.Voucher voucher = server.FindVoucher(code);
		if (voucher == null)
		{
			return "WRONGVOUCHER;Unknown voucher";
		}
		if (!server.Redeem(account, voucher))
		{
			return "WRONGVOUCHER;This voucher has already been used";
		}
		return "OK;Your account was credited;" + voucher.amount;
	}

	private void AccountPage(HttpExchange exchange, Map<String, String> query) throws IOException
	{
		StubServer.Account account = null;
		try
		{
			account = server.FindAccount(Long.parseLong(query.getOrDefault("cli", "")));
			if (account != null && account.pin != Long.parseLong(query.getOrDefault("pin", "")))
			{
				account = null;
			}
		}
		catch (NumberFormatException ex)
		{
			account = null;
		}
		if (account == null)
		{
			Send(exchange, 403, "text/html; charset=utf-8", Page("Account", "<p>Wrong number or PIN.</p>"));
			return;
		}
		Send(exchange, 200, "text/html; charset=utf-8", Page("Account " + account.ext,
				"<p>Status: " + (account.status == 1 ? "active" : "disabled") + "</p>"
				+ "<p>Plan: " + (account.prepaid ? "prepaid" : "postpaid") + "</p>"
				+ "<p>Balance: " + Money(server.Balance(account)) + "</p>"
				+ "<p>Registered: " + (server.IsRegistered(account.ext) ? "yes" : "no") + "</p>"));
	}

	/** Instant top-up page: the account and its balance. */
	private void GpcPage(HttpExchange exchange, Map<String, String> query) throws IOException
	{
		StubServer.Account account = null;
		try
		{
			account = server.FindAccount(Long.parseLong(query.getOrDefault("userextension", "")));
		}
		catch (NumberFormatException ex)
		{
			account = null;
		}
		if (account == null)
		{
			Send(exchange, 404, "text/html; charset=utf-8", Page("Top up", "<p>Unknown account.</p>"));
			return;
		}
		Send(exchange, 200, "text/html; charset=utf-8", Page("Top up " + account.ext,
				"<p>Balance: " + Money(server.Balance(account)) + "</p>"));
	}

	private static String Money(int hundredths)
	{
		return BigDecimal.valueOf(hundredths, 2).toPlainString();
	}

	private static String Page(String title, String body)
	{
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + Escape(title) + "</title></head><body><h1>"
				+ Escape(title) + "</h1>" + body + "</body></html>";
	}

	private static String Escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void SendText(HttpExchange exchange, String text) throws IOException
	{
		Send(exchange, 200, "text/plain; charset=utf-8", text);
	}

	private static void Send(HttpExchange exchange, int status, String type, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
