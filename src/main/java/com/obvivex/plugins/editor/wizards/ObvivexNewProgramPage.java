/*
 * Creation page for a new program file. createNewFile gives the name a cbl extension when it has
 * none and lets the superclass create the resource. It then writes a skeleton program whose
 * PROGRAM-ID comes from the upper-cased base name and makes the plugin editor the file's default.
 * validatePage adds one rule to the standard checks: the target container must exist and lie
 * inside a source folder.
 */
package com.obvivex.plugins.editor.wizards;

import com.obvivex.plugins.editor.ObvivexEditor;
import com.obvivex.plugins.editor.VresourceBundle;
import com.obvivex.plugins.editor.util.PluginUtilities;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;
import org.eclipse.ui.ide.IDE;

public class ObvivexNewProgramPage extends WizardNewFileCreationPage {
  
  /**
   * Falls back to "\n" when the property is unset.
   */
  private static final String eol = System.getProperty("line.separator",  "\n"); 
  
  public static final String rcsid = "$Id: IscobolNewProgramPage.java,v 1.7 2008/12/12 11:14:37 devuser Exp $";
  
  /**
   * Seven spaces put each header at column 8, where area A starts in fixed-format COBOL source.
   */
  private static final String FIX_SPACES = "       ";

  /**
   * The constructor.
   */
  public ObvivexNewProgramPage(IStructuredSelection sel) {
    super(VresourceBundle.getString("new_program_title"), sel); 
    setDescription(VresourceBundle.getString("new_program_desc")); 
  }
  
  @Override
  public IFile createNewFile() {
    String filename = getFileName();
    String ext = null;
    int idx;
    // ext is set only if a dot exists and is not the last character: "pay.cob" gives "cob"; "pay."
    // and "pay" give null.
    if ((idx = filename.lastIndexOf('.')) >= 0 && idx < filename.length() - 1) {
      ext = filename.substring(idx + 1);
    }
    if (ext == null) {
      // A trailing dot only needs "cbl": "pay." becomes "pay.cbl" and "pay" becomes "pay.cbl".
      // filename and idx still hold the name as typed.
      if (idx >= 0) {        
        setFileName(filename + "cbl"); 
      } else {
        setFileName(filename + ".cbl"); 
      }
    }
    IFile newFile = super.createNewFile(); 
    // Null is passed through, and a linked file is returned without the skeleton being written
    // into it.
    if (newFile == null || newFile.isLinked()) {
      return newFile;
    }
    // Derived from the name as typed: "pay.cob" gives idx 3 and "PAY"; "pay." gives "PAY"; "pay"
    // (idx -1) keeps "PAY".
    String progId = filename.toUpperCase(); 
    if (idx >= 0) {
      progId = progId.substring(0, idx); 
    }
    StringBuffer contents = new StringBuffer();
    contents.append(eol).append(FIX_SPACES).append("IDENTIFICATION DIVISION.").append(eol).append(eol);
    contents.append(FIX_SPACES).append("PROGRAM-ID. ").append(progId).append(".").append(eol);   
    // Empty author when user.name is not set.
    contents.append(FIX_SPACES).append("AUTHOR. ").append(System.getProperty("user.name", "")).append(".").append(eol).append(eol);     
    contents.append(FIX_SPACES).append("ENVIRONMENT DIVISION.").append(eol).append(eol);
    contents.append(FIX_SPACES).append("CONFIGURATION SECTION.").append(eol).append(eol);
    contents.append(FIX_SPACES).append("DATA DIVISION.").append(eol).append(eol);
    contents.append(FIX_SPACES).append("WORKING-STORAGE SECTION.").append(eol).append(eol);
    contents.append(FIX_SPACES).append("LINKAGE SECTION.").append(eol).append(eol);
    contents.append(FIX_SPACES).append("PROCEDURE DIVISION.").append(eol).append(eol);
    contents.append(FIX_SPACES).append("MAIN.");
    // getBytes() encodes with the platform default charset.
    ByteArrayInputStream bais = new ByteArrayInputStream(contents.toString().getBytes());
    PluginUtilities.modifyFile(newFile, bais, true); 
    try {
      bais.close();
    } catch (IOException e) {
    }
    // The plugin editor becomes this file's default only when another editor, or none, is
    // currently the default.
    IEditorDescriptor defaultEditor = IDE.getDefaultEditor(newFile);
    if (defaultEditor == null || !defaultEditor.getId().equals(ObvivexEditor.ID)) {
      IDE.setDefaultEditor(newFile, ObvivexEditor.ID);
    }
    return newFile; 
  }  
  
  @Override
  protected boolean validatePage() {
    boolean valid = super.validatePage();
    // A failed standard check keeps the superclass's message.
    if (!valid) {
      return valid;
    } 
    IPath containerPath = getContainerFullPath(); 
    // findMember returns null for a path that does not exist yet, which fails the instanceof test,
    // so a new folder typed in the container field is rejected.
    IResource container = ResourcesPlugin.getWorkspace().getRoot().findMember(containerPath);
    if (container instanceof IContainer && PluginUtilities.isInSourceFolder((IContainer) container)) {
      setErrorMessage(null);
    } else {
      setErrorMessage(VresourceBundle.getString("file_not_in_src_fld_msg")); 
      valid = false;
    }
    return valid; 
  } 
}
