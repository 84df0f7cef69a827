/*
 * Adds undo, redo and toggle-comment buttons to the editor toolbar, after the standard text-editor
 * contributions. Each time a non-null editor becomes active, it gives the editor a back reference
 * to this contributor, hands the editor to the toggle-comment action and installs global undo and
 * redo handlers bound to that editor's undo context. The undo and redo retarget actions listen to
 * the workbench page so they follow part activation. dispose detaches the editor and removes those
 * listeners.
 */
package com.obvivex.plugins.editor;

import com.obvivex.plugins.editor.actions.ToggleCommentAction;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.UndoContext;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.text.IUndoManager;
import org.eclipse.jface.text.TextViewerUndoManager;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.RetargetAction;
import org.eclipse.ui.editors.text.TextEditorActionContributor;
import org.eclipse.ui.operations.RedoActionHandler;
import org.eclipse.ui.operations.UndoActionHandler;

public class ObvivexActionContributor
  extends TextEditorActionContributor
{
  public static final String rcsid = "$Id: IscobolActionContributor.java,v 1.8 2008/02/27 14:36:41 devuser Exp $";

  private ObvivexEditor editor;
  private RetargetAction undo;
  private RetargetAction redo;
  private ToggleCommentAction toggleComment;

  public ObvivexActionContributor()
  {
    ISharedImages images = PlatformUI.getWorkbench().getSharedImages();
    
    // Labels and tooltips come from resource-bundle keys; the icons are the workbench's shared
    // undo and redo images.
    this.undo = new RetargetAction( ActionFactory.UNDO.getId(), VresourceBundle.getString( "undoactioncontr.name" ),
                                    1 );
    this.undo.setToolTipText( VresourceBundle.getString( "undotypingactioncontr.name" ) );
    this.undo.setImageDescriptor( images
                                       .getImageDescriptor( "IMG_TOOL_UNDO" ) );
    this.undo.setDisabledImageDescriptor( images
                                               .getImageDescriptor( "IMG_TOOL_UNDO_DISABLED" ) );

    this.redo = new RetargetAction( ActionFactory.REDO.getId(), VresourceBundle.getString( "redoactioncontr.name" ),
                                    1 );
    this.redo.setToolTipText( VresourceBundle.getString( "redotypingactioncontr.name" ) );
    this.redo.setImageDescriptor( images
                                       .getImageDescriptor( "IMG_TOOL_REDO" ) );
    this.redo.setDisabledImageDescriptor( images
                                               .getImageDescriptor( "IMG_TOOL_REDO_DISABLED" ) );

    // Its icon comes from the plugin's own image provider rather than the workbench shared images.
    this.toggleComment = new ToggleCommentAction( VresourceBundle.getString( "toggleCommentAction.label" ),
                                        VresourceBundle.getString( "toggleCommentAction.tooltip" ),
                                        ObvivexEditorPlugin.getDefault().getImageProvider().getDescriptor( "/togglecomment.gif" ) );
  }

  @Override
  public void contributeToToolBar( IToolBarManager toolBarManager )
  {
    super.contributeToToolBar( toolBarManager );
    toolBarManager.add( new Separator() );
    toolBarManager.add( this.undo );
    toolBarManager.add( this.redo );
    toolBarManager.add( this.toggleComment );
  }

  private void doSetActiveEditor( IEditorPart part )
  {
    // When reached through setActiveEditor, the superclass receives the same part a second time.
    super.setActiveEditor( part );

    // A null part, as passed by dispose, updates only the superclass and leaves the editor field
    // and handlers unchanged.
    if ( part != null )
    {
      // Assumes every editor handed to this contributor is a ObvivexEditor; any other type fails
      // the cast.
      this.editor = (ObvivexEditor) part;
      this.editor.setContributor( this );
      this.toggleComment.setActiveEditor( null, this.editor );

      // Reusing the viewer's own undo context makes the global undo and redo act on the history
      // recorded while typing. A new UndoContext holds none of that history.
      IUndoManager manager = this.editor.getViewer().getUndoManager();
      Object undoContext;
      if ( manager instanceof TextViewerUndoManager )
      	undoContext = ((TextViewerUndoManager)manager).getUndoContext();
      else
        undoContext = new UndoContext();
      
      // get the undo context, else create it
      // use the undo context for the 'global undo/redo
      // support
      getActionBars().setGlobalActionHandler( ActionFactory.UNDO.getId(),
                                              new UndoActionHandler( part
                                                                      .getSite(),
                                                                     (IUndoContext)undoContext ) );
      // Redo is bound to the same context object as undo, so both walk one history.
      getActionBars().setGlobalActionHandler( ActionFactory.REDO.getId(),
                                              new RedoActionHandler( part
                                                                      .getSite(),
                                                                     (IUndoContext)undoContext ) );

      // The listeners are added again on every non-null activation.
      getPage().addPartListener( this.undo );
      getPage().addPartListener( this.redo );
      // A part may already be active before the actions start listening, so they are primed with
      // it directly.
      IWorkbenchPart activePart = getPage().getActivePart();
      if ( activePart != null )
      {
        this.undo.partActivated( activePart );
        this.redo.partActivated( activePart );
      }
    }
  }

  @Override
  public void setActiveEditor( IEditorPart part )
  {
    super.setActiveEditor( part );
    doSetActiveEditor( part );
  }

  @Override
  public void dispose()
  {
    // Detaching first and removing the page listeners before super.dispose keeps getPage usable
    // for the removal.
    doSetActiveEditor( null );

    getPage().removePartListener( this.undo );
    getPage().removePartListener( this.redo );

    super.dispose();
  }
}
