/*
 * Collects compiler diagnostics as ErrorObj entries on top of the inherited Errors bookkeeping and
 * counts them per severity. print formats each report, records it in the inherited allMessages
 * list and raises the matching counter, and the count and list getters then read that shared
 * state. Unless wu is set, messages numbered 108 are subtracted from the counts and filtered out
 * of getAllMessages, while getErrors returns every recorded message.
 */
package com.obvivex.plugins.editor.util;

import com.iscobol.compiler.Errors;

import java.util.Vector;

public class ErrorsExt extends Errors {
	
	private static final long serialVersionUID = 1L;
	
	// when false, messages with error number 108 are left out of the counts and of getAllMessages()
	private boolean wu;
	
	/**
	 * Creates a new object extending <b>Errors</b> class.
	 * @param wu
	 * @see Errors
	 */
	public ErrorsExt(boolean wu){
		super();	
		this.wu=wu;
	}
	
	/**
	 * Creates a new object extending <b>Errors</b> class.
	 * @see Errors
	 */
	public ErrorsExt(){
		this(false);
	}
	
	/**
	 * Severity codes 1 to 4 map to I, W, E and S; any other code gets a question-mark prefix and
	 * is stored but counted under no severity.
	 */
	public void print(int iscobolError,int errorType,int line,int column,String name,Exception cause,String string){
		String mess;
		switch (errorType) {
	      case 1:
	         mess = "--I: ";  //$NON-NLS-1$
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
	      mess+="#"+iscobolError+" "; //$NON-NLS-1$ //$NON-NLS-2$
	      mess += (String) errorDesc.get(new Integer(iscobolError));
	      if(name != null)
	    	  mess += " "+name; //$NON-NLS-1$
	    	  // The ErrorObj is added whether or not name is null; string becomes its file path
	    	  // and name its extra text.
	    	  allMessages.addElement(new ErrorObj(iscobolError,errorType,line,column,string,mess, name));
	    	  switch (errorType) {
	    	  case 1:
	    		  ++this.info;
	    		  break;
	    	  case 2:
	    		  ++this.warning;
	    		  break;
	    	  case 3:
	    		  ++this.rErrors;
	    		  break;
	    	  case 4:
	    		  ++this.sErrors;
	    		  break;
	    	  }	    	  
	}
	
	public boolean printEndMessage(){
		if((this.sErrors>0))
			return true;
		else return false;
	}
	
	public int getTotalErrorCount(){
		int Return = info+warning+rErrors+sErrors;
		if(!wu){
			// The loop stops at zero so the result never goes negative; for example, 2 warnings
			// and 3 messages numbered 108 give 0.
			for (int i=0;i<allMessages.size() && Return>0;i++){
				ErrorObj err = (ErrorObj) allMessages.elementAt(i);
				if(err.getErrorNumber()==108)
					Return--;
			}
		}				
		return Return;
	}
		
	public int getErrorCount(int errorType){
		switch (errorType) {
		case 1:
			return info;
		case 2:
			int Return = warning;
			if(!wu){
				for (int i=0;i<allMessages.size() && Return>0;i++){
					ErrorObj err = (ErrorObj) allMessages.elementAt(i);
					if(err.getErrorNumber()==108)
						Return--;
				}
			}	
			return Return;			
		case 3:
			return rErrors;
		case 4:
			return sErrors;
		}
		return 0;
	}
	
	public Vector getAllMessages(){
		Vector Return = new Vector();
		if(!wu){
			for (int i=0;i<allMessages.size();i++){
				ErrorObj err = (ErrorObj) allMessages.elementAt(i);
				if(!(err.getErrorNumber()==108))
					Return.addElement(err);
			}
		} else {
			Return.addAll(allMessages);	
		}				
		return Return;
	}
		
	/**
	 * Returns a new Vector with every message, ignoring wu.
	 */
	public Vector getErrors(){
		Vector Return = new Vector();
		Return.addAll(allMessages);
		return Return;
	}
}
