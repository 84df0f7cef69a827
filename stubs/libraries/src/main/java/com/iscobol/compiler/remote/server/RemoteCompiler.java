// Stand-in for the remote compiler server and its configuration model, written from the plug-in's
// callers (RemoteCompilerPreferencePage reads the model; ObvivexBuilder talks to the server
// through com.iscobol.compiler.remote.client.Client).
package com.iscobol.compiler.remote.server;

import com.iscobol.compiler.remote.CompileRequest;
import com.iscobol.compiler.remote.OutputData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * The remote compiler server: its configuration, read from the XML that the Remote Compiler
 * preference page writes, and the server itself.
 *
 * <pre>
 * &lt;remoteCompiler portNumber hostName outputFolder deploymentFolder cleanOutputFolderWhenExit&gt;
 *   &lt;preProcessor name executable outputFileExt listFileExt errorFileExt&gt;
 *     &lt;optionList&gt;&lt;option if="listing|error"&gt;words with ${inputfile} ...&lt;/option&gt;&lt;/optionList&gt;
 *     &lt;environment append="true|false"&gt;&lt;variable name value/&gt;&lt;/environment&gt;
 *   &lt;/preProcessor&gt;
 * &lt;/remoteCompiler&gt;
 * </pre>
 *
 * Defaults: port 11999, host (the address the server binds to) 127.0.0.1, output folder a new
 * temporary folder, cleanOutputFolderWhenExit true. The deployment folder is read and reported
 * only: compiling on the server always ends in a licence refusal, so nothing is ever deployed.
 *
 * <p>Start: {@code java -cp obvivex.jar com.iscobol.compiler.remote.server.RemoteCompiler config.xml}.
 * It prints "listening on HOST:PORT" on standard output once ready and runs until killed
 * (SIGTERM/SIGINT run the exit clean-up). Each compile request gets a folder
 * {@code <outputFolder>/rc-job-<n>-<time>}; on exit, when cleanOutputFolderWhenExit is true, the
 * server deletes the job folders it created (and the output folder itself only if it made it).
 * What a request does is described in {@link PreProcessingJob}.
 */
public class RemoteCompiler {
    public static final int DEFAULT_PORT = 11999;
    public static final String DEFAULT_HOST = "127.0.0.1";

    private final int portNumber;
    private final String hostName;
    private final String outputFolder;
    private final String deploymentFolder;
    private final boolean cleanOutputFolderWhenExit;
    private final PreProcessor[] preProcessors;
    private final PrintStream log;

    private ServerSocket serverSocket;
    private ExecutorService workers;
    private Thread acceptThread;
    private File outDir;
    private boolean outDirCreated;
    private final List<File> jobDirs = new ArrayList<>();
    private final AtomicInteger jobCounter = new AtomicInteger();
    private boolean stopped;

    /**
     * Reads the configuration from the {@code <remoteCompiler>} element.
     *
     * @param root the document element
     * @param log a PrintStream that receives the server's log lines, or null for none
     * @param start true to start listening right away (same as calling {@link #start()})
     * @throws IllegalArgumentException when the element is not a remoteCompiler element or the
     *         port is not a number in 0..65535
     * @throws IOException when start is true and the server cannot listen
     */
    public RemoteCompiler(Element root, Object log, boolean start) throws IOException {
        if (root == null || !"remoteCompiler".equals(Xml.nodeName(root)))
            throw new IllegalArgumentException("not a remoteCompiler element");
        this.log = log instanceof PrintStream ? (PrintStream) log : null;
        String port = Xml.attr(root, "portNumber");
        if (port == null) {
            portNumber = DEFAULT_PORT;
        } else {
            try {
                portNumber = Integer.parseInt(port.trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("portNumber is not a number: " + port);
            }
            if (portNumber < 0 || portNumber > 65535)
                throw new IllegalArgumentException("portNumber out of range: " + port);
        }
        hostName = Xml.attr(root, "hostName");
        outputFolder = Xml.attr(root, "outputFolder");
        deploymentFolder = Xml.attr(root, "deploymentFolder");
        String clean = Xml.attr(root, "cleanOutputFolderWhenExit");
        cleanOutputFolderWhenExit = clean == null || Boolean.parseBoolean(clean.trim());
        List<Element> pps = Xml.children(root, "preProcessor");
        preProcessors = new PreProcessor[pps.size()];
        for (int i = 0; i < preProcessors.length; i++)
            preProcessors[i] = new PreProcessor(pps.get(i));
        if (start)
            start();
    }

    /** Reads a configuration file (external entities and DTDs are refused). */
    public static RemoteCompiler load(File xmlFile, Object log) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        f.setExpandEntityReferences(false);
        Element root = f.newDocumentBuilder().parse(xmlFile).getDocumentElement();
        return new RemoteCompiler(root, log, false);
    }

    /** The configured port, 11999 when the attribute is absent (0 = any free port). */
    public int getPortNumber() { return portNumber; }
    /** The configured host, or null when absent (the server then binds to 127.0.0.1). */
    public String getHostName() { return hostName; }
    public String getOutputFolder() { return outputFolder; }
    public String getDeploymentFolder() { return deploymentFolder; }
    /** True unless the attribute says "false". */
    public boolean getCleanOutputFolderWhenExit() { return cleanOutputFolderWhenExit; }
    /** Never null. */
    public PreProcessor[] getPreProcessors() { return preProcessors.clone(); }

    /**
     * The preprocessor with this name: an exact match first, then one that differs only in case
     * (the preference page keeps names unique without regard to case); null when there is none.
     */
    public PreProcessor findPreProcessor(String name) {
        if (name == null)
            return null;
        for (PreProcessor p : preProcessors)
            if (p.getName().equals(name))
                return p;
        for (PreProcessor p : preProcessors)
            if (p.getName().equalsIgnoreCase(name))
                return p;
        return null;
    }

    /** Starts listening; returns at once, requests are served on background threads. */
    public synchronized void start() throws IOException {
        if (serverSocket != null)
            return;
        if (outputFolder != null) {
            outDir = new File(outputFolder).getAbsoluteFile();
            if (!outDir.isDirectory()) {
                if (!outDir.mkdirs())
                    throw new IOException("cannot create output folder " + outDir);
                outDirCreated = true;
            }
        } else {
            outDir = Files.createTempDirectory("remote-compiler").toFile();
            outDirCreated = true;
        }
        String host = hostName == null ? DEFAULT_HOST : hostName;
        ServerSocket ss = new ServerSocket();
        try {
            ss.bind(new InetSocketAddress(InetAddress.getByName(host), portNumber), 50);
        } catch (IOException e) {
            ss.close();
            throw new IOException("cannot listen on " + host + ":" + portNumber + ": " + e.getMessage(), e);
        }
        serverSocket = ss;
        stopped = false;
        workers = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "remote-compiler-request");
            t.setDaemon(true);
            return t;
        });
        acceptThread = new Thread(this::acceptLoop, "remote-compiler-accept");
        acceptThread.start();
        log("listening on " + host + ":" + ss.getLocalPort() + ", output folder " + outDir);
    }

    /** The port actually listened on (useful with portNumber 0), or -1 when not started. */
    public synchronized int getLocalPort() {
        return serverSocket == null ? -1 : serverSocket.getLocalPort();
    }

    /**
     * Stops listening, stops running requests and, when cleanOutputFolderWhenExit is true,
     * deletes the job folders this server created (and the output folder if it created it).
     */
    public void stop() {
        List<File> toDelete;
        synchronized (this) {
            if (stopped || serverSocket == null)
                return;
            stopped = true;
            try {
                serverSocket.close();
            } catch (IOException ignored) {
            }
            workers.shutdownNow();
            synchronized (jobDirs) {
                toDelete = new ArrayList<>(jobDirs);
                jobDirs.clear();
            }
        }
        try {
            workers.awaitTermination(5, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        if (cleanOutputFolderWhenExit) {
            for (File d : toDelete)
                deleteTree(d);
            if (outDirCreated)
                deleteTree(outDir);
        }
        log("stopped");
    }

    private void acceptLoop() {
        ServerSocket ss;
        synchronized (this) {
            ss = serverSocket;
        }
        while (!ss.isClosed()) {
            Socket s;
            try {
                s = ss.accept();
            } catch (IOException e) {
                if (!ss.isClosed())
                    log("accept failed: " + e.getMessage());
                break;
            }
            try {
                workers.execute(() -> serve(s));
            } catch (RuntimeException e) { // pool shut down
                closeQuietly(s);
            }
        }
    }

    /** One connection: hello, one request, one answer, close. */
    private void serve(Socket s) {
        String who = String.valueOf(s.getRemoteSocketAddress());
        PreProcessingJob job = null;
        try {
            s.setSoTimeout(10 * 60 * 1000); // idle connections are dropped after 10 minutes
            ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
            out.writeObject(CompileRequest.HELLO);
            out.flush();
            ObjectInputStream in = new ObjectInputStream(s.getInputStream());
            in.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
                    "maxdepth=10;maxrefs=100000;maxbytes=1073741824;maxarray=536870912;"
                    + "com.iscobol.compiler.remote.CompileRequest;java.lang.String;!*"));
            Object o;
            try {
                o = in.readObject();
            } catch (java.io.EOFException | SocketException e) {
                return; // client only connected (or disconnected before compiling)
            }
            if (!(o instanceof CompileRequest)) {
                log(who + ": unexpected message, connection closed");
                return;
            }
            CompileRequest req = (CompileRequest) o;
            s.setSoTimeout(0);
            File jobDir = newJobDir();
            job = new PreProcessingJob(this, req, jobDir);
            watchForDisconnect(s, job);
            log(who + ": preprocessors " + Arrays.toString(req.preprocessorNames) + ", sources "
                    + Arrays.toString(req.sourceNames) + (req.compileOnServer ? ", compile on server with options " + Arrays.toString(req.options) : ""));
            OutputData result = job.run();
            log(who + ": exit code " + result.getExitCode()
                    + (job.isCancelled() ? " (cancelled: client disconnected)" : ""));
            if (!job.isCancelled()) {
                out.writeObject(result);
                out.flush();
            }
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            if (job == null || !job.isCancelled())
                log(who + ": " + e);
        } finally {
            closeQuietly(s);
        }
    }

    /**
     * The client sends nothing after its request, so a read that ends means the client closed
     * the connection (Client.disconnect): the running preprocessor is then stopped.
     */
    private void watchForDisconnect(Socket s, PreProcessingJob job) {
        Thread t = new Thread(() -> {
            try {
                InputStream raw = s.getInputStream();
                while (raw.read() >= 0) {
                    // ignore stray bytes
                }
            } catch (IOException ignored) {
                // closed by us after answering, or reset by the client
            }
            job.cancel();
        }, "remote-compiler-watch");
        t.setDaemon(true);
        t.start();
    }

    private File newJobDir() throws IOException {
        File d = new File(outDir, "rc-job-" + jobCounter.incrementAndGet() + "-" + System.currentTimeMillis());
        if (!d.mkdirs())
            throw new IOException("cannot create " + d);
        synchronized (jobDirs) {
            jobDirs.add(d);
        }
        return d;
    }

    void log(String msg) {
        if (log != null) {
            synchronized (log) {
                log.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + msg);
                log.flush();
            }
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    static void deleteTree(File f) {
        if (f == null)
            return;
        File[] kids = Files.isSymbolicLink(f.toPath()) ? null : f.listFiles();
        if (kids != null)
            for (File k : kids)
                deleteTree(k);
        f.delete();
    }

    /** {@code java -cp obvivex.jar com.iscobol.compiler.remote.server.RemoteCompiler config.xml} */
    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("usage: java -cp <jar> " + RemoteCompiler.class.getName() + " <config.xml>");
            System.exit(2);
        }
        RemoteCompiler rc;
        try {
            rc = load(new File(args[0]), System.out);
            rc.start();
        } catch (Exception e) {
            System.err.println("remote compiler: " + e.getMessage());
            System.exit(1);
            return;
        }
        final RemoteCompiler server = rc;
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop, "remote-compiler-exit"));
    }
}
