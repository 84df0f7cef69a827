// Stand-in for the outside COBOL compiler API (com.iscobol.compiler): the FILE SECTION.
package com.iscobol.compiler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The FILE SECTION: FD/SD entries, each with its records. */
public class FileSection extends DataSection {
    private final List<FileDescriptor> fds = new ArrayList<>();

    public FileSection(Token firstToken) {
        super(firstToken);
    }

    /** A fresh list with its own cursor. */
    public FileDescriptorList getFileDescriptorList() {
        return new FileDescriptorList(fds);
    }

    public List<FileDescriptor> getFileDescriptors() {
        return Collections.unmodifiableList(fds);
    }

    void addFileDescriptor(FileDescriptor fd) {
        fds.add(fd);
    }
}
