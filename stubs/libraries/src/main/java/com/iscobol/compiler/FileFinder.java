// Stand-in for the outside COBOL compiler API (com.iscobol.compiler): callback that resolves COPY names.
package com.iscobol.compiler;

import java.io.File;

/** Resolves a COPY name to a file, or returns null so the compiler searches the -sp= directories. */
public interface FileFinder {
    File findFile(String name);
}
