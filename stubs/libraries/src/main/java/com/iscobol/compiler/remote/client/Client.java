// Stand-in for the remote compiler client, written from the plug-in's callers
// (ObvivexBuilder.runPcc). Talks to com.iscobol.compiler.remote.server.RemoteCompiler.
package com.iscobol.compiler.remote.client;

import com.iscobol.compiler.OptionList;
import com.iscobol.compiler.remote.CompileRequest;
import com.iscobol.compiler.remote.OutputData;
import com.iscobol.rpc.dualrpc.client.NotConnectedException;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Client of the remote compiler server.
 *
 * <p>Wire format: Java serialization over one TCP socket per compile. On each new socket the
 * server first writes {@link CompileRequest#HELLO}; the client then writes one
 * {@link CompileRequest} and reads one {@link OutputData}, after which both sides close the socket.
 * {@link #connect()} opens the first socket (so a server that is not running makes connect()
 * throw); a later {@link #compile()} on a still-connected client opens a new one.
 *
 * <p>{@link #disconnect()} may be called from any thread: it closes the socket, so a compile()
 * blocked on it throws {@link NotConnectedException}, and the server stops the running
 * preprocessor.
 */
public class Client {
    /** Used when setPortNumber is never called; same default as the configuration dialog. */
    public static final int DEFAULT_PORT = 11999;
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final long STALE_AFTER_MS = 5 * 60 * 1000;

    private String hostName = "127.0.0.1";
    private int portNumber = DEFAULT_PORT;
    private boolean compileOnServer;
    private boolean createErrorFile;
    private boolean createListingFile;
    private String[] preprocessorNames = new String[0];
    private String[] sourceFiles = new String[0];
    private OptionList optionList;

    private final Object lock = new Object();
    private boolean connected;
    private Connection conn;
    private volatile OutputData output;

    public Client() {
    }

    public void setHostName(String hostName) { this.hostName = hostName; }
    public String getHostName() { return hostName; }
    public void setPortNumber(int portNumber) { this.portNumber = portNumber; }
    public int getPortNumber() { return portNumber; }
    /** When true the server also compiles the translated source (and returns java/class files). */
    public void setCompileOnServer(boolean b) { compileOnServer = b; }
    public boolean getCompileOnServer() { return compileOnServer; }
    /** Ask for the preprocessors' error files (and enables options with if="error"). */
    public void setCreateErrorFile(boolean b) { createErrorFile = b; }
    /** Ask for the preprocessors' listing files (and enables options with if="listing"). */
    public void setCreateListingFile(boolean b) { createListingFile = b; }
    /** Preprocessor names, run in this order; they must match names in the server's XML. */
    public void setPreprocessorNames(String[] names) {
        preprocessorNames = names == null ? new String[0] : names.clone();
    }
    /** Local paths of the sources; their content is uploaded by compile(). */
    public void setSourceFiles(String[] files) {
        sourceFiles = files == null ? new String[0] : files.clone();
    }
    /** Compiler options for a compile on the server; read when compile() runs. May be null. */
    public void setOptionList(OptionList ol) { optionList = ol; }

    public boolean isConnected() {
        synchronized (lock) {
            return connected;
        }
    }

    /** Opens a connection to the server; throws when nothing answers at host:port. */
    public void connect() throws IOException {
        synchronized (lock) {
            if (connected)
                return;
        }
        Connection c = open();
        synchronized (lock) {
            if (connected) { // another thread connected meanwhile
                c.close();
                return;
            }
            conn = c;
            connected = true;
        }
    }

    /**
     * Closes the connection. A compile() blocked in another thread then throws
     * NotConnectedException.
     */
    public void disconnect() throws NotConnectedException {
        Connection c;
        synchronized (lock) {
            if (!connected)
                throw new NotConnectedException("not connected to " + hostName + ":" + portNumber);
            connected = false;
            c = conn;
            conn = null;
        }
        if (c != null)
            c.close();
    }

    /**
     * Uploads the sources, runs the request on the server and blocks until the answer is in;
     * read it with {@link #getOutput()}. A non-zero exit code is not an exception.
     */
    public void compile() throws IOException {
        output = null;
        CompileRequest req = buildRequest();
        Connection c;
        synchronized (lock) {
            if (!connected)
                throw new NotConnectedException("not connected: call connect() first");
            c = conn;
            if (c != null && System.currentTimeMillis() - c.openedAt > STALE_AFTER_MS) {
                conn = null; // the server drops connections idle for 10 minutes: start afresh
                c.close();
                c = null;
            }
        }
        if (c == null) {
            Connection n = open();
            synchronized (lock) {
                if (!connected) {
                    n.close();
                    throw new NotConnectedException("disconnected");
                }
                conn = n;
            }
            c = n;
        }
        try {
            c.out.writeObject(req);
            c.out.flush();
            Object answer = c.in.readObject();
            if (!(answer instanceof OutputData))
                throw new IOException("unexpected answer from the remote compiler");
            output = (OutputData) answer;
        } catch (IOException e) {
            synchronized (lock) {
                if (!connected)
                    throw new NotConnectedException("remote compile stopped: client disconnected");
            }
            throw e;
        } catch (ClassNotFoundException e) {
            throw new IOException("unexpected answer from the remote compiler: " + e.getMessage(), e);
        } finally {
            synchronized (lock) {
                if (conn == c)
                    conn = null; // one compile per socket; the next compile() opens a new one
            }
            c.close();
        }
    }

    /** The result of the last successful compile(), else null. */
    public OutputData getOutput() {
        return output;
    }

    private CompileRequest buildRequest() throws IOException {
        CompileRequest req = new CompileRequest();
        req.preprocessorNames = preprocessorNames.clone();
        req.compileOnServer = compileOnServer;
        req.createErrorFile = createErrorFile;
        req.createListingFile = createListingFile;
        req.sourceNames = new String[sourceFiles.length];
        req.sourceContents = new byte[sourceFiles.length][];
        for (int i = 0; i < sourceFiles.length; i++) {
            File f = new File(sourceFiles[i]);
            req.sourceNames[i] = f.getName();
            req.sourceContents[i] = Files.readAllBytes(f.toPath());
        }
        req.options = optionWords(optionList);
        return req;
    }

    private static String[] optionWords(OptionList ol) {
        if (ol == null)
            return new String[0];
        List<String> words = new ArrayList<>();
        Enumeration<?> keys = ol.getAllKeys();
        while (keys.hasMoreElements()) {
            String k = String.valueOf(keys.nextElement());
            String v = ol.getOption(k);
            words.add(v == null ? k : k + v);
        }
        return words.toArray(new String[0]);
    }

    /** Connects to the first address of the host that answers (e.g. localhost as ::1 or 127.0.0.1). */
    private Connection open() throws IOException {
        String host = hostName == null || hostName.trim().length() == 0 ? "127.0.0.1" : hostName.trim();
        IOException last = null;
        for (InetAddress addr : InetAddress.getAllByName(host)) {
            try {
                return open(new InetSocketAddress(addr, portNumber));
            } catch (IOException e) {
                last = e;
            }
        }
        throw last != null ? last : new IOException("cannot resolve " + host);
    }

    private Connection open(InetSocketAddress address) throws IOException {
        Socket s = new Socket();
        try {
            s.connect(address, CONNECT_TIMEOUT_MS);
            s.setSoTimeout(CONNECT_TIMEOUT_MS);
            ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
            out.flush();
            ObjectInputStream in = new ObjectInputStream(s.getInputStream());
            in.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
                    "maxdepth=20;maxarray=1000000000;com.iscobol.**;com.obvivex.**;java.lang.*;java.util.*;!*"));
            Object hello = in.readObject();
            if (!CompileRequest.HELLO.equals(hello))
                throw new IOException(hostName + ":" + portNumber + " is not a remote compiler server");
            s.setSoTimeout(0); // compile() blocks until the server answers or disconnect()
            return new Connection(s, in, out);
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
            if (e instanceof IOException)
                throw (IOException) e;
            throw new IOException(hostName + ":" + portNumber + " is not a remote compiler server", e);
        }
    }

    private static final class Connection {
        final Socket socket;
        final ObjectInputStream in;
        final ObjectOutputStream out;
        final long openedAt = System.currentTimeMillis();

        Connection(Socket socket, ObjectInputStream in, ObjectOutputStream out) {
            this.socket = socket;
            this.in = in;
            this.out = out;
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
