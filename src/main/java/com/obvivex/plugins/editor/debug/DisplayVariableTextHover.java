/*
 * Shows a variable's value as a hover while the selected debug thread is suspended. getHoverRegion
 * picks the selection or an empty region at the cursor. getHoverInfo takes the variable name
 * around that offset from its line and turns it into a protocol variable identifier. It sends a
 * synchronous display command to the debug target and returns the name and value, or null on any
 * failure.
 */
package com.obvivex.plugins.editor.debug;

import com.obvivex.plugins.editor.debug.util.TokenManager;
import com.obvivex.plugins.editor.debug.util.VarName;
import com.obvivex.plugins.editor.util.PluginUtilities;
import com.veryant.debugger.protocol.CommandDisplay;
import com.veryant.debugger.protocol.ResponseDisplay;
import com.veryant.debugger.protocol.VariableIdentifier;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.swt.graphics.Point;

public class DisplayVariableTextHover 
		implements ITextHover 
{
    public String getHoverInfo(ITextViewer textViewer, IRegion hoverRegion) {

        if (hoverRegion==null || ObvivexDebugTarget.getDefault()==null)
            return null;
        
        ObvivexThread th;
        // No value can be read unless a thread is selected and suspended, so in every other case
        // the hover shows nothing.
        if((th=ObvivexDebugTarget.getSelectedThread())==null || !th.isSuspended())
        	return null;
       
        try {
        
            IRegion lineInfo = textViewer.getDocument().getLineInformationOfOffset(hoverRegion.getOffset());
        	// Offset within the line: a hover at document offset 130 on a line starting at 120
        	// gives 10, which findVariableName uses to locate the word.
        	int lineRelativeOffset = hoverRegion.getOffset() - lineInfo.getOffset();
            
            String line = textViewer.getDocument().get(lineInfo.getOffset(), lineInfo.getLength());
            String word = PluginUtilities.findVariableName(line, lineRelativeOffset, true);
            
            if(word!=null && word.length()>0) {
            	VariableIdentifier vId = null;
            	TokenManager tm = new TokenManager(word);
            	try {
					VarName vn = new VarName(tm);
					vId = ObvivexDebugTarget.varNameToVariableIdentifier(vn);
					ResponseDisplay rd = 
						(ResponseDisplay)ObvivexDebugTarget.getDefault().putSyncCommand(
							new CommandDisplay(th.getName(),
											   th.getProgName(), 
							                   vId,
											   false,
											   false));
					// Only return code 0 counts as success; any other code, a null response, or an
					// exception while parsing the name or sending the command gives no hover.
					if(rd!=null && rd.getReturnCode()==0)
                        return "______STANDARD_CONTENT_TYPE" + word + " = " + rd.getStringValue();                                       //$NON-NLS-1$
                        
				} catch(Exception e) {
					return null;
				}
            }
        } catch(BadLocationException e) {
            return null;
        }
        
        return null;
    }

    
    
    public IRegion getHoverRegion(ITextViewer textViewer, int offset) {
        Point selection = textViewer.getSelectedRange();
        // If the cursor lies inside the selection, e.g. x=10, y=5 and offset 12, the whole range
        // 10 to 14 is used, so a selected qualified name can be hovered.
        if (selection.x <= offset && offset < selection.x + selection.y)
            return new Region(selection.x, selection.y);

        return new Region(offset, 0);            

    }

}
