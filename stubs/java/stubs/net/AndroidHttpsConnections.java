/*
 * Routes https: URLs opened in the JVM through a delegating HttpsURLConnection. install()
 * registers a process-wide URLStreamHandlerFactory, which returns null for any other protocol and
 * so leaves those to the JDK. Its handler opens the JDK connection and wraps it in Connection,
 * which passes almost every call to that delegate. Timeouts, caching and doOutput are kept on both
 * objects, but doInput is kept only on the wrapper.
 */
package stubs.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

/**
 * Stand-in for the Android platform's HTTPS URL connections on the JVM. Android reads the status line whatever
 * doInput says (a HEAD probe with setDoInput(false) still gets its response code); the JDK reads it through
 * getInputStream and refuses. install() makes https: URLs open the JDK's connection behind a wrapper that always
 * lets the JDK read the response and applies doInput only to getInputStream, as Android does.
 */
public final class AndroidHttpsConnections {
    private AndroidHttpsConnections() {}

    /** Installs the https: handler once per JVM (later calls, also from other class loaders, do nothing). */
    public static synchronized void install() throws MalformedURLException {
        final URL jdk = new URL("https://localhost/");   // keeps the JDK's own https handler
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    // Building the URL against jdk reuses jdk's handler because the protocols
                    // match, so opening it reaches the JDK's HTTPS connection instead of calling
                    // this factory again.
                    return new Connection(u, (HttpsURLConnection) new URL(jdk, u.toExternalForm()).openConnection());
                }
            });
        } catch (Error alreadySet) {
            // A factory is already installed in this JVM.
        }
    }

    private static final class Connection extends HttpsURLConnection {
        private final HttpsURLConnection d;

        Connection(URL url, HttpsURLConnection delegate) {
            super(url);
            d = delegate;
        }

        @Override public void connect() throws IOException { d.connect(); connected = true; }
        @Override public void disconnect() { d.disconnect(); }
        @Override public boolean usingProxy() { return d.usingProxy(); }
        @Override public URL getURL() { return d.getURL(); }
        @Override public void setRequestMethod(String method) throws ProtocolException { d.setRequestMethod(method); }
        @Override public String getRequestMethod() { return d.getRequestMethod(); }
        @Override public void setDoOutput(boolean doOutput) { super.setDoOutput(doOutput); d.setDoOutput(doOutput); }
        @Override public void setConnectTimeout(int timeout) { super.setConnectTimeout(timeout); d.setConnectTimeout(timeout); }
        @Override public void setReadTimeout(int timeout) { super.setReadTimeout(timeout); d.setReadTimeout(timeout); }
        @Override public void setUseCaches(boolean useCaches) { super.setUseCaches(useCaches); d.setUseCaches(useCaches); }
        @Override public void setInstanceFollowRedirects(boolean follow) { d.setInstanceFollowRedirects(follow); }
        @Override public boolean getInstanceFollowRedirects() { return d.getInstanceFollowRedirects(); }
        @Override public void setChunkedStreamingMode(int chunkLength) { d.setChunkedStreamingMode(chunkLength); }
        @Override public void setFixedLengthStreamingMode(int length) { d.setFixedLengthStreamingMode(length); }
        @Override public void setFixedLengthStreamingMode(long length) { d.setFixedLengthStreamingMode(length); }
        @Override public void setRequestProperty(String key, String value) { d.setRequestProperty(key, value); }
        @Override public void addRequestProperty(String key, String value) { d.addRequestProperty(key, value); }
        @Override public String getRequestProperty(String key) { return d.getRequestProperty(key); }
        @Override public Map<String, List<String>> getRequestProperties() { return d.getRequestProperties(); }
        @Override public void setHostnameVerifier(HostnameVerifier v) { d.setHostnameVerifier(v); }
        @Override public HostnameVerifier getHostnameVerifier() { return d.getHostnameVerifier(); }
        @Override public void setSSLSocketFactory(SSLSocketFactory sf) { d.setSSLSocketFactory(sf); }
        @Override public SSLSocketFactory getSSLSocketFactory() { return d.getSSLSocketFactory(); }
        @Override public int getResponseCode() throws IOException { return d.getResponseCode(); }
        @Override public String getResponseMessage() throws IOException { return d.getResponseMessage(); }
        @Override public String getHeaderField(String name) { return d.getHeaderField(name); }
        @Override public String getHeaderField(int n) { return d.getHeaderField(n); }
        @Override public String getHeaderFieldKey(int n) { return d.getHeaderFieldKey(n); }
        @Override public Map<String, List<String>> getHeaderFields() { return d.getHeaderFields(); }
        @Override public InputStream getErrorStream() { return d.getErrorStream(); }
        @Override public OutputStream getOutputStream() throws IOException { return d.getOutputStream(); }
        @Override public String getCipherSuite() { return d.getCipherSuite(); }
        @Override public Certificate[] getLocalCertificates() { return d.getLocalCertificates(); }
        @Override public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException { return d.getServerCertificates(); }
        @Override public Principal getPeerPrincipal() throws SSLPeerUnverifiedException { return d.getPeerPrincipal(); }
        @Override public Principal getLocalPrincipal() { return d.getLocalPrincipal(); }

        @Override
        public InputStream getInputStream() throws IOException {
            if (!getDoInput()) {
                throw new ProtocolException("This protocol does not support input");
            }
            return d.getInputStream();
        }
    }
}
