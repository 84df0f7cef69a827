// Stand-in for the remote compiler's transferred-file value, written from the plug-in's callers
// (ObvivexBuilder reads getPath() and getContent()).
package com.iscobol.compiler.remote;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;

/** A file that travels between the remote compiler server and its client: a path and its bytes. */
public class FileData implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String path;
    private final byte[] content;

    public FileData(String path, byte[] content) {
        this.path = path;
        this.content = content;
    }

    /** Reads a whole file; the path kept is the file's path as given. */
    public static FileData read(File f) throws IOException {
        return new FileData(f.getPath(), Files.readAllBytes(f.toPath()));
    }

    /** The path of the file on the side that produced it. Callers use only its last segment. */
    public String getPath() {
        return path;
    }

    public byte[] getContent() {
        return content;
    }
}
