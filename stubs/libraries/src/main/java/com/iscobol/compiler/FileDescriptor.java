// Stand-in for the outside COBOL compiler API (com.iscobol.compiler): an FD or SD entry of the FILE SECTION.
package com.iscobol.compiler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An FD/SD entry with its record descriptions. */
public class FileDescriptor {
    private final Token nameToken;
    private final String kind;
    private final List<VariableDeclaration> records = new ArrayList<>();

    public FileDescriptor(Token nameToken, String kind) {
        this.nameToken = nameToken;
        this.kind = kind;
    }

    public Token getNameToken() {
        return nameToken;
    }

    public String getName() {
        return nameToken.getWord();
    }

    /** "FD" or "SD". */
    public String getKind() {
        return kind;
    }

    /** The 01 records of the file; never null, a fresh list with its own cursor. */
    public VariableDeclarationList getRecordDescription() {
        return new VariableDeclarationList(records);
    }

    public List<VariableDeclaration> getRecords() {
        return Collections.unmodifiableList(records);
    }

    void addRecord(VariableDeclaration v) {
        records.add(v);
    }
}
