/*
 * Sets up the wizard page that creates a new copy file. The standard new-file page creates the
 * file first. Then, unless the file is linked, this page fills it with a starter body: a directive
 * that switches the source to free format, two empty lines, and a directive that restores the
 * previous format.
 */
package com.obvivex.plugins.editor.wizards;

import com.obvivex.plugins.editor.VresourceBundle;
import com.obvivex.plugins.editor.util.PluginUtilities;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;

public class ObvivexNewCopyfilePage extends WizardNewFileCreationPage {
    
    /**
     * Uses the platform line separator, so the starter body uses the same line endings as other
     * files written on that system. If the property is missing, "\n" is used.
     */
    private static final String eol = System.getProperty("line.separator", "\n");
    public static final String rcsid = "$Id: IscobolNewCopyfilePage.java,v 1.2 2008/02/27 14:44:47 devuser Exp $";

    public ObvivexNewCopyfilePage(IStructuredSelection sel) {
        super(VresourceBundle.getString("new_copy_title"), sel);
        setDescription(VresourceBundle.getString("new_copy_desc"));
    }
    
    /** {@inheritDoc} */
    public IFile createNewFile() {
        IFile newFile = super.createNewFile();
        // A null result means the base page did not create a file. Linked files keep whatever
        // content they already have.
        if (newFile != null && !newFile.isLinked()) {
            StringBuffer contents = new StringBuffer();            
            contents.append("       >>SOURCE FORMAT FREE");
            // Three separators give two blank lines between the two directives. No separator
            // follows the last directive.
            contents.append(eol + eol + eol);
            contents.append("       >>SOURCE FORMAT PREVIOUS");
            ByteArrayInputStream bais = 
                new ByteArrayInputStream(contents.toString().getBytes());
            PluginUtilities.modifyFile(newFile, bais, true);
            try { bais.close(); } catch (IOException ex) {}
        }
        return newFile;
    }

}
