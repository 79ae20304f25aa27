/*
 * Starts a TLS server on the loopback address with a freshly generated self-signed key. It checks
 * that a DavClient refuses the server with an IOException until the server's certificate is added
 * with addTrustedCertificate, after which the same request reads the server's two-byte body. The
 * keystore lives in a temporary folder, and the server socket is closed after each test, which
 * also ends the accept loop.
 */
package org.dmfs.dav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * A self-signed server certificate is refused until the user trusts it (CertificateTrustManager), against a loopback TLS server.
 */
@RunWith(RobolectricTestRunner.class)
public class CertificateTrustTest
{
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private SSLServerSocket mServer;
	private X509Certificate mCertificate;


	@Before
	public void startServer() throws Exception
	{
		File store = new File(mFolder.getRoot(), "server.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server", "-keyalg", "RSA",
			"-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore",
			store.getPath(), "-storepass", "secret", "-keypass", "secret").redirectErrorStream(true).start();
		assertEquals(0, keytool.waitFor());
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store))
		{
			keyStore.load(in, "secret".toCharArray());
		}
		mCertificate = (X509Certificate) keyStore.getCertificate("server");
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, "secret".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// No trust managers are passed, so the server only presents its own certificate.
		context.init(keyManagers.getKeyManagers(), null, null);
		mServer = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Thread server = new Thread()
		{
			@Override
			public void run()
			{
				// accept throws once stopServer closes the socket; the exception is swallowed and
				// this check then ends the loop.
				while (!mServer.isClosed())
				{
					try (Socket socket = mServer.accept())
					{
						BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
						// read the request head
						for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
						{
						}
						OutputStream out = socket.getOutputStream();
						// Content-Length 2 matches the body ok, and Connection: close ends the
						// exchange after it.
						out.write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok".getBytes("UTF-8"));
						out.flush();
					}
					catch (Exception e)
					{
						// refused handshake or server closed
					}
				}
			}
		};
		// A daemon thread, so a thread blocked in accept does not keep the JVM alive.
		server.setDaemon(true);
		server.start();
	}


	@After
	public void stopServer() throws Exception
	{
		mServer.close();
	}


	@Test
	public void testSelfSignedCertificate() throws Exception
	{
		String url = "https://127.0.0.1:" + mServer.getLocalPort() + "/";
		DavClient client = new DavClient(url)
		{
		};
		try
		{
			client.fetchResource(url);
			fail("untrusted certificate accepted");
		}
		catch (Exception e)
		{
			// TLS handshake failures surface as SSLException, a subclass of IOException.
			assertTrue(String.valueOf(e), e instanceof IOException);
		}

		client.addTrustedCertificate(mCertificate);
		assertEquals("ok", new String(client.fetchResource(url), "UTF-8"));
	}
}
