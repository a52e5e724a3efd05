/*
 * Tests WebAccess public-key pinning over real TLS. A self-signed key pair is made once with the
 * JDK's keytool, and a local HttpsServer serves it on a free port for each test. Each test
 * installs WebAccess rules and then makes a GET: a matching pinned key gives status 200, while a
 * wrong key or the default chain check makes the request fail with an IOException. The default
 * HttpsURLConnection socket factory is saved before each test and restored after it, because
 * WebAccess setup changes it.
 */
package jp.co.cyvitec.plugin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith( RobolectricTestRunner.class )
public class WebAccessTest
{
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static KeyStore keyStore;
    private static byte[] serverKey;

    private HttpsServer server;
    private SSLSocketFactory defaultFactory;

    @BeforeClass
    public static void makeSelfSignedCertificate() throws Exception
    {
        File file = File.createTempFile( "localhost", ".p12" );
        // The temporary file is deleted first because keytool refuses to write into an existing
        // empty keystore file; only its unique name is needed.
        file.delete();
        // An EC key whose subject alternative name is the loopback IP, because the client connects
        // by IP; it is valid for two days.
        Process keytool = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/keytool", "-genkeypair",
                "-alias", "localhost", "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", new String( PASSWORD ) )
                .inheritIO().start();
        // A non-zero exit from keytool means there is no keystore, so the setup stops here.
        assertEquals( 0, keytool.waitFor() );
        keyStore = KeyStore.getInstance( "PKCS12" );
        try ( FileInputStream in = new FileInputStream( file ) )
        {
            keyStore.load( in, PASSWORD );
        }
        file.delete();
        // The encoded public key is the value that the tests pin.
        serverKey = keyStore.getCertificate( "localhost" ).getPublicKey().getEncoded();
    }

    @Before
    public void startServer() throws Exception
    {
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        WebAccess.initialize();
        KeyManagerFactory keys = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
        keys.init( keyStore, PASSWORD );
        SSLContext context = SSLContext.getInstance( "TLS" );
        context.init( keys.getKeyManagers(), null, null );
        // Port 0 lets the system choose a free port, which get() reads back from the server's
        // address.
        server = HttpsServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        server.setHttpsConfigurator( new HttpsConfigurator( context ) );
        server.createContext( "/", exchange -> {
            // A response length of -1 sends status 200 with no body.
            exchange.sendResponseHeaders( 200, -1 );
            exchange.close();
        } );
        server.start();
    }

    @After
    public void stopServer()
    {
        server.stop( 0 );
        HttpsURLConnection.setDefaultSSLSocketFactory( defaultFactory );
    }

    private int get() throws IOException
    {
        HttpsURLConnection connection = (HttpsURLConnection) new URL( "https://127.0.0.1:" + server.getAddress().getPort() + "/" ).openConnection();
        // Connection: close together with disconnect in the finally block gives each request a new
        // connection, so every request runs a handshake against the current rules.
        connection.setRequestProperty( "Connection", "close" );
        try
        {
            return connection.getResponseCode();
        }
        finally
        {
            connection.disconnect();
        }
    }

    private void refused()
    {
        try
        {
            get();
            // This line is reached only if the handshake succeeded; a rejected certificate shows
            // up as an IOException, which the test expects.
            fail( "the server was trusted" );
        }
        catch ( IOException expected )
        {
        }
    }

    @Test
    public void pinnedKeyIsTrusted() throws IOException
    {
        WebAccess.addVerifySSL( "localhost", serverKey, true );
        WebAccess.setupFix_NoDefault();
        assertEquals( 200, get() );
    }

    @Test
    public void onlyAPinnedKeyOfTheListIsTrusted() throws IOException
    {
        byte[] otherKey = serverKey.clone();
        // Flipping the last bit makes a key that differs from the server's key in a single byte.
        otherKey[otherKey.length - 1] ^= 1;
        WebAccess.addVerifySSL( "localhost", otherKey, true );
        WebAccess.setupFix_NoDefault();
        refused();

        WebAccess.addVerifySSLKey_start();
        WebAccess.addVerifySSLKey_add( otherKey );
        WebAccess.addVerifySSLKey_add( serverKey );
        // start, add and fix build a single entry for the host that holds a list of keys; the
        // second key matches the server's key, so the server is trusted.
        WebAccess.addVerifySSLKey_fix( "localhost", true );
        WebAccess.setupFix_NoDefault();
        assertEquals( 200, get() );
    }

    @Test
    public void defaultEntryChecksTheChainWithSystemTrust()
    {
        WebAccess.setupFix();
        // The self-signed certificate is in no system trust store, so the default entry's chain
        // check rejects it.
        refused();
    }
}
