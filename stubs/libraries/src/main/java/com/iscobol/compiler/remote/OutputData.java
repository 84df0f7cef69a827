// Stand-in for the remote compiler's result value, written from the plug-in's callers
// (ObvivexBuilder.runPcc).
package com.iscobol.compiler.remote;

import java.io.Serializable;

/** What one remote compile() produced: console text, exit code (0 = success), one entry per source. */
public class OutputData implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String stdOut;
    private final String stdErr;
    private final int exitCode;
    private final PPFileOutput[] preProcessorFilesOutput;

    public OutputData(String stdOut, String stdErr, int exitCode, PPFileOutput[] files) {
        this.stdOut = stdOut;
        this.stdErr = stdErr;
        this.exitCode = exitCode;
        this.preProcessorFilesOutput = files;
    }

    public String getStdOut() { return stdOut; }
    public String getStdErr() { return stdErr; }
    public int getExitCode() { return exitCode; }

    /** One entry per uploaded source, in upload order; null when nothing was produced. */
    public PPFileOutput[] getPreProcessorFilesOutput() { return preProcessorFilesOutput; }
}
