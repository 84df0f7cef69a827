// Stand-in for the outside COBOL runtime's debug marker (com.veryant.obvivex.debug): programs compiled
// with -d or -dx list this interface directly in their implements clause, which allows a debug launch.
package com.veryant.obvivex.debug;

/** Marker interface of programs compiled for debugging. */
public interface Debuggable {
}
