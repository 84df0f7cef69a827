package com.obvivex.plugins.editor.util;

import com.iscobol.compiler.Errors;

import java.io.File;

/**
 * One diagnostic with its position, message and file, built by ErrorsExt.print.
 */
public class ErrorObj {
	
	public static final String rcsid = "$Id: ErrorObj.java,v 1.7 2008/07/04 14:51:47 devuser Exp $";
	
	private int errorNumber;
	private int errorType;
	private int lineNumber;
	private int offset;
	private String message;
	private String filename;
	private String pathFilename;
	private String other;
	
	/**
	 * Object error containing the information about an syntax error in a file
	 * @param error an int value with the error number
	 * @param type error type: I: information, W:warning, E:error, S:severe 
	 * @param line line number where the error occurred
	 * @param offset column number of the line where error occurred  
	 * @param filename the file containing the error 
	 * @param message description of the error 
	 * @param other Information related to the error
	 */
	public ErrorObj(int error, int type, int line, int offset, 
			String filename, String message, String other){
		
		this.errorNumber = error;
		this.errorType = type;
		this.lineNumber = line;
		this.offset = offset;
		this.message = message;
		// Backslashes become forward slashes before the name is split off, so a path like
		// C:\src\a.cbl gives a.cbl on any platform. A null filename throws here.
		filename = filename.replace('\\', '/');
		this.pathFilename = filename;
		this.filename = new File(filename).getName();
		this.other = other;
	}
	
	/**
	 * @return error number. The error numbers are defined in file: Errors.java
	 */
	public int getErrorNumber() {
		return errorNumber;
	}
	
	/**
	 * @return Error type: I: information, W:warning, E:error, S:severe
	 */
	public int getErrorType() {
		return errorType;
	}

	/**
	 * @return the line number of the error 
	 */
	public int getLineNumber() {
		return lineNumber;
	}

	/**
	 * @return the column number of the error in the line 
	 */
	public int getOffset() {
		return offset;
	}
	
	/**
	 * @return a description of the error
	 */
	public String getMessage() {
		return message;
	}
	
	/**
	 * @return the filename where the errror is 
	 */
	public String getPathFilename() {
		return pathFilename;
	}
	
	/**
	 * @return additional string information about the error 
	 */
	public String getOther() {
		return other;
	}
	
	/**
	 * @return the name of the file where the error occured 
	*/
	public String getFilename() {
		return filename;
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString(){
		String mess;
		// Type 1 to 4 maps to I, W, E and S; any other value prints "?".
		switch (errorType) {
			case 1:
				mess = "--I: "; //$NON-NLS-1$
				break;
			case 2:
				mess = "--W: "; //$NON-NLS-1$
				break;
			case 3:
				mess = "--E: "; //$NON-NLS-1$
				break;
			case 4:
				mess = "--S: "; //$NON-NLS-1$
				break;
			default :
				mess = "--?: "; //$NON-NLS-1$
		}
		
		mess+= "#"+errorNumber+" "; //$NON-NLS-1$ //$NON-NLS-2$
	    mess+= Errors.getErrorDescription(errorNumber);
	    if(other != null){
	    	mess += " "+other; //$NON-NLS-1$
	    }	   
	    mess +="; file = "+filename; //$NON-NLS-1$
	    // A line or column of 0 or less is left out of the text.
	    if (this.lineNumber>0){
			mess += ", line = "+lineNumber; //$NON-NLS-1$
		}

		if (this.offset > 0) {
			mess += ", col " + offset;
		}
	                          
		return mess;
	}
}
