// Stand-in wire message of the remote compiler (client to server); the plug-in never sees it.
package com.iscobol.compiler.remote;

import java.io.Serializable;

/**
 * One compile request as sent by the client: the preprocessor chain, the flags, the uploaded
 * sources (file name without folder, and content) and the compiler options as command-line words.
 */
public class CompileRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    /** First object the server writes on each connection, so connect() knows it reached a server. */
    public static final String HELLO = "obvivex-remote-compiler/1";

    public String[] preprocessorNames = new String[0];
    public boolean compileOnServer;
    public boolean createErrorFile;
    public boolean createListingFile;
    public String[] sourceNames = new String[0];
    public byte[][] sourceContents = new byte[0][];
    public String[] options = new String[0];
}
