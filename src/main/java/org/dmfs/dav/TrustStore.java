package org.dmfs.dav;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.dmfs.android.authenticator.crypto.Encryptor;
import org.dmfs.tools.CertificateCodec;

/**
 * A trust store for certificates.
 * 
 */
public class TrustStore
{
	private static final String PASSWORD_KEY = Base64.encodeToString("873gfbiusbflaasd".getBytes(), Base64.DEFAULT);

	/**
	 * The used key store.
	 */
	public final KeyStore keyStore;

	/**
	 * The password of the key store.
	 */
	private final char[] keyStorePassword;

	/**
	 * The file that stores this key store.
	 */
	private final File trustStoreFile;

	/**
	 * Create a new instance of the trust store that is stored in the application folder.
	 * 
	 * @param context
	 *            A context to retrieve the files path from.
	 * @throws IOException
	 *             Thrown if the trust store file can't be read.
	 */
	public TrustStore(Context context) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException
	{
		Encryptor encryptor = new Encryptor();
		this.keyStorePassword = encryptor.getSecret(context, PASSWORD_KEY, "7gZp\u00f6iEB\u00d6DSJbzfTcosaudf").toCharArray();
		this.keyStore = KeyStore.getInstance("BKS");
		this.trustStoreFile = new File(context.getFilesDir(), "truststore.bks");
		if (!trustStoreFile.isFile())
		{
			keyStore.load(null, keyStorePassword);
		}
		else
		{
			InputStream is = new FileInputStream(trustStoreFile);
			try
			{
				keyStore.load(is, keyStorePassword);
			}
			finally
			{
				is.close();
			}
		}
	}

	/**
	 * Add a certificate to the trust store.
	 * 
	 * @param cert
	 *            The certificate to add.
	 * @throws KeyStoreException
	 *             Thrown if the certificate can't be stored in the key store.
	 */
	public TrustStore addCertificate(X509Certificate cert) throws KeyStoreException
	{
		keyStore.setEntry(Base64.encodeToString(CertificateCodec.digest("MD5", cert.getSubjectX500Principal().getEncoded()), Base64.NO_WRAP),
			new KeyStore.TrustedCertificateEntry(cert), new KeyStore.PasswordProtection(null));
		return this;
	}

	/**
	 * Save the trust store to its file.
	 */
	public void save() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException
	{
		OutputStream os = new FileOutputStream(trustStoreFile);
		try
		{
			keyStore.store(os, keyStorePassword);
		}
		finally
		{
			os.close();
		}
	}
}
