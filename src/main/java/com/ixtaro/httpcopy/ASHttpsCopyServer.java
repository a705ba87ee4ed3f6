package com.ixtaro.httpcopy;

import com.ixtaro.common.ASUtil;
import com.ixtaro.common.IxtaroException;
import com.ixtaro.copy.ASCCopy;
import com.ixtaro.httpcopy.common.ASHttpConnectionBase;
import com.ixtaro.httpcopy.common.ASHttpCopyServerBase;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.json.simple.JSONObject;

/**
 * HTTPS twin of ASHttpCopyServer. The certificate comes from the keystore named by parameter
 * 'keystore' (or javax.net.ssl.keyStore), otherwise a self-signed one is generated.
 */
public class ASHttpsCopyServer extends ASHttpCopyServerBase {

	public static final String name = "htsc";

	private SSLContext sslContext;
	private SSLServerSocket sslServerSocket;

	public ASHttpsCopyServer(JSONObject parameters) throws Exception {
		super(parameters);
		ASCCopy.log("ixtaro HTTPS file transfer server started @ port "+port+", data path: '"+data_path+"'");
	}

	@Override
	protected void setup() throws Exception {
		String path_keystore = ASUtil.jsonGetString(parameters, "keystore", System.getProperty("javax.net.ssl.keyStore"));
		String password = ASUtil.jsonGetString(parameters, "keystore_password", System.getProperty("javax.net.ssl.keyStorePassword", ""));
		KeyStore keystore;
		if (path_keystore != null) {
			ASCCopy.log("Using TLS certificate from keystore '"+path_keystore+"'");
			keystore = KeyStore.getInstance(new File(path_keystore), password.toCharArray());
		} else {
			// Generate a throwaway self-signed certificate with the JDK's keytool.
			password = new BigInteger(130, new SecureRandom()).toString(32);
			File d_tmp = Files.createTempDirectory("ixtaro-tls").toFile();
			File f_keystore = new File(d_tmp, "selfsigned.p12");
			try {
				ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home")+File.separator+"bin"+File.separator+"keytool",
						"-genkeypair", "-alias", "ixtaro", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
						"-dname", "CN=ixtaro", "-storetype", "PKCS12", "-keystore", f_keystore.getAbsolutePath(),
						"-storepass:env", "IXTARO_KEYSTORE_PASS", "-keypass:env", "IXTARO_KEYSTORE_PASS");
				pb.environment().put("IXTARO_KEYSTORE_PASS", password);
				pb.redirectErrorStream(true);
				Process p = pb.start();
				String output = new String(p.getInputStream().readAllBytes());
				if (p.waitFor() != 0) {
					throw new IxtaroException("Could not generate a self-signed TLS certificate! Details: "+output);
				}
				keystore = KeyStore.getInstance(f_keystore, password.toCharArray());
			} finally {
				f_keystore.delete();
				d_tmp.delete();
			}
			ASCCopy.log("Using a generated self-signed TLS certificate");
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keystore, password.toCharArray());
		sslContext = SSLContext.getInstance("TLS");
		sslContext.init(kmf.getKeyManagers(), null, null);
	}

	@Override
	protected void listen(int port) throws Exception {
		sslServerSocket = (SSLServerSocket)sslContext.getServerSocketFactory().createServerSocket(port);
		ASCCopy.log("HTTPS server ready, listening for incoming connections at port: "+port);
	}

	@Override
	public ASHttpConnectionBase accept() throws Exception {
		return new ASHttpsConnection(sslServerSocket.accept(), this);
	}

}
