// Stand-in for android.net.http.AndroidHttpClient (gone from the Android SDK): the members the app
// calls, handing on to Apache HttpClient 4.5.
package android.net.http;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;

public final class AndroidHttpClient {
  private final CloseableHttpClient client;

  private AndroidHttpClient(CloseableHttpClient client) {
    this.client = client;
  }

  // Like Android's: the given user agent, 60 s timeouts, no redirects followed, no gzip asked for.
  public static AndroidHttpClient newInstance(String userAgent) {
    RequestConfig config = RequestConfig.custom().setConnectTimeout(60000).setSocketTimeout(60000).build();
    return new AndroidHttpClient(HttpClients.custom().setUserAgent(userAgent).setDefaultRequestConfig(config)
        .disableRedirectHandling().disableContentCompression().setSSLSocketFactory(new TlsSocketFactory()).build());
  }

  public HttpResponse execute(HttpUriRequest request) throws IOException {
    return client.execute(request);
  }

  public void close() {
    try {
      client.close();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  // HTTPS through the JDK's TLS, host name checked. HttpClient's own TLS factory cannot load where
  // Android's older org.apache.http.conn.ssl classes come first on the class path (Robolectric).
  static class TlsSocketFactory extends PlainConnectionSocketFactory implements LayeredConnectionSocketFactory {
    @Override
    public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
        InetSocketAddress localAddress, HttpContext context) throws IOException {
      Socket plain = super.connectSocket(connectTimeout, socket, host, remoteAddress, localAddress, context);
      return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
    }

    @Override
    public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
      SSLSocket ssl = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(socket, target, port, true);
      SSLParameters params = ssl.getSSLParameters();
      params.setEndpointIdentificationAlgorithm("HTTPS");
      ssl.setSSLParameters(params);
      ssl.startHandshake();
      return ssl;
    }
  }
}
