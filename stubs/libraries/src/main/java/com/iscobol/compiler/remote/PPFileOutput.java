// Stand-in for the remote compiler's per-source result, written from the plug-in's callers
// (ObvivexBuilder.runPcc).
package com.iscobol.compiler.remote;

import com.iscobol.compiler.Errors;

import java.io.Serializable;
import java.util.Vector;

/**
 * The files the server produced for one uploaded source. The preprocessor part (translated file,
 * error and listing files) is filled by a successful preprocessing run; the compiler part
 * (errors, copy files, class name, java/listing/error/class files) only by a compile on the
 * server, and stays null otherwise.
 */
public class PPFileOutput implements Serializable {
    private static final long serialVersionUID = 1L;

    private String sourceFileName;
    private FileData translatedFile;
    private FileData errorFile;
    private FileData listingFile;

    private Errors errors;
    private Vector copyFileNames;
    private String fullClassName;
    private FileData javaFile;
    private FileData compilerListingFile;
    private FileData compilerErrorFile;
    private FileData[] classFiles;

    public PPFileOutput(String sourceFileName) {
        this.sourceFileName = sourceFileName;
    }

    /** The source's path on the server. */
    public String getSourceFileName() { return sourceFileName; }
    /** The output of the last preprocessor of the chain. */
    public FileData getTranslatedFile() { return translatedFile; }
    /** Preprocessor error file; only when the client asked for one and a preprocessor wrote it. */
    public FileData getErrorFile() { return errorFile; }
    /** Preprocessor listing file; only when the client asked for one and a preprocessor wrote it. */
    public FileData getListingFile() { return listingFile; }

    public Errors getErrors() { return errors; }
    /** Same String[3] entries as the local compiler reports. */
    public Vector getCopyFileNames() { return copyFileNames; }
    public String getFullClassName() { return fullClassName; }
    public FileData getJavaFile() { return javaFile; }
    /** The COBOL compiler's own listing file. */
    public FileData getIscobolListingFile() { return compilerListingFile; }
    /** The COBOL compiler's own error file. */
    public FileData getIscobolErrorFile() { return compilerErrorFile; }
    /** Class files, paths relative to the -od= directory. */
    public FileData[] getClassFiles() { return classFiles; }

    public void setTranslatedFile(FileData f) { translatedFile = f; }
    public void setErrorFile(FileData f) { errorFile = f; }
    public void setListingFile(FileData f) { listingFile = f; }
    public void setErrors(Errors e) { errors = e; }
    public void setCopyFileNames(Vector v) { copyFileNames = v; }
    public void setFullClassName(String s) { fullClassName = s; }
    public void setJavaFile(FileData f) { javaFile = f; }
    public void setIscobolListingFile(FileData f) { compilerListingFile = f; }
    public void setIscobolErrorFile(FileData f) { compilerErrorFile = f; }
    public void setClassFiles(FileData[] f) { classFiles = f; }
}
