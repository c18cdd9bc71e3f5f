package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/* Stand-in for the game server and the ratings server: one HTTPS server on 127.0.0.1:443 that records
   each request and answers 200, with the key of the trust store that the build names. */
public class StubServer
{
    // Each request as its path, content type and body, a line between them.
    public final List<String> m_requests = new CopyOnWriteArrayList<>();
    private final HttpsServer m_server;

    public StubServer() throws Exception
    {
        char[] password = System.getProperty( "javax.net.ssl.trustStorePassword" ).toCharArray();
        KeyStore key_store = KeyStore.getInstance( "PKCS12" );
        try( InputStream in = new FileInputStream( System.getProperty( "javax.net.ssl.trustStore" ) ) )
        {
            key_store.load( in, password );
        }
        KeyManagerFactory key_managers = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
        key_managers.init( key_store, password );
        SSLContext ssl_context = SSLContext.getInstance( "TLS" );
        ssl_context.init( key_managers.getKeyManagers(), null, null );

        m_server = HttpsServer.create( new InetSocketAddress( "127.0.0.1", 443 ), 0 );
        m_server.setHttpsConfigurator( new HttpsConfigurator( ssl_context ) );
        m_server.createContext( "/", exchange ->
        {
            m_requests.add( exchange.getRequestURI().getPath() + "\n" + exchange.getRequestHeaders().getFirst( "Content-Type" ) + "\n"
                + new String( exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1 ) );
            exchange.sendResponseHeaders( 200, 2 );
            exchange.getResponseBody().write( "OK".getBytes() );
            exchange.close();
        });
        m_server.start();
    }

    public void stop()
    {
        m_server.stop( 0 );
    }
}
