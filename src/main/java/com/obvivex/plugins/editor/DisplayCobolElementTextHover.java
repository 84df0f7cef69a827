/*
 * Builds hover text for the editor by trying four sources in a fixed order, each consulted only
 * while the result is still null: the debugger variable hover, a marker annotation anywhere on the
 * hovered line, a description of the word under the mouse, and finally an error or warning marker
 * overlapping the hovered region. The word lookup runs only when the tooltip preference is on. It
 * uses the shared double-click selector to find the word's bounds and the editor to resolve it to
 * a declaration. Text from markers and declarations is prefixed with the same constant string.
 * getHoverRegion decides which region the hover is computed for.
 */
package com.obvivex.plugins.editor;

import com.obvivex.plugins.editor.debug.DisplayVariableTextHover;
import com.veryant.commons.editor.util.IsFragment;
import com.veryant.commons.editor.util.VarDecl;

import java.util.Iterator;

import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.texteditor.SimpleMarkerAnnotation;

public class DisplayCobolElementTextHover
  implements ITextHover
{
  /**
   * Shared across hovers and re-initialised with init before each word match.
   */
  private ObvivexDoubleClickSelector dblClickSelector = new ObvivexDoubleClickSelector();
  private ObvivexEditor editor;
  private DisplayVariableTextHover displayVarHover = new DisplayVariableTextHover();

  public DisplayCobolElementTextHover( ObvivexEditor pEditor )
  {
    this.editor = pEditor;
  }

  /**
   * Returns the first SimpleMarkerAnnotation whose position overlaps the whole given line, of any
   * severity. It returns null when there is no annotation model, no such annotation, or the line
   * number is invalid.
   */
  private SimpleMarkerAnnotation findMarkerAnnotation( ISourceViewer textViewer, int line )
  {
    try
    {
      IRegion info = textViewer.getDocument().getLineInformation( line );
      IAnnotationModel model = textViewer.getAnnotationModel();
      
      if ( model != null ) {
        for ( Iterator i = model.getAnnotationIterator(); i.hasNext(); ) {
          Annotation annotation = (Annotation) i.next();
          if ( annotation instanceof SimpleMarkerAnnotation ) {
            Position position = model.getPosition( annotation );
            if ( (position != null) && ( position.overlapsWith( info.getOffset(),
                    info.getLength() ) ) ) {
              return (SimpleMarkerAnnotation) annotation;
            }
          }
        }
      }
    }
    catch ( BadLocationException e )
    {
      return null;
    }
    return null;
  }
  
  @Override
  public String getHoverInfo( ITextViewer textViewer, IRegion hoverRegion )
  {
    // The debugger hover takes priority; all later lookups run only when it yields null.
    String Return = displayVarHover.getHoverInfo( textViewer, hoverRegion );
    
    if ( Return == null )
    {
      try
      {
        // Assumes the viewer is an ISourceViewer; the hover offset is converted to a line so any
        // marker on that line qualifies.
        SimpleMarkerAnnotation ma = findMarkerAnnotation( (ISourceViewer) textViewer, textViewer.getDocument().getLineOfOffset( hoverRegion.getOffset()));
        
        if ( ma != null )
        {
          Return = "______STANDARD_CONTENT_TYPE" + ma.getText();
        }
      }
      catch ( BadLocationException e ) 
      {
      }
    }
    
    if ( Return == null )
    {
      boolean showTooltip = ObvivexEditorPlugin.getDefault().getPreferenceStore().getBoolean( "obvivex.showtooltipmousehover.enabled" );
      
      if ( (hoverRegion != null) && ( showTooltip ) )
      {
        try
        {
          this.dblClickSelector.init( textViewer, hoverRegion.getOffset() );
          if ( this.dblClickSelector.matchWord() )
          {
            // The matcher's start is the character before the word, as in selectWord.
            int start = this.dblClickSelector.getStartPosition() + 1;
            // For example, a start position of 9 and an end position of 15 give start 10 and
            // length 5, covering offsets 10 to 14.
            int length = this.dblClickSelector.getEndPosition() - start;

            if ( length > 0 )
            {
              String selectionText = textViewer.getDocument().get( start, length ).trim();

              // Declarations that are not VarDecl, or names that resolve to nothing, give null
              // here, so the marker scan below still runs.
              IsFragment fr = this.editor.findSelectedFragment( selectionText );
              Return = getDescription( fr );
            }
          }
        }
        catch ( BadLocationException e )
        {
        }
      }
    }
    
    if ( Return == null )
    {
      // Reads markers from the editor's own viewer rather than the textViewer argument, and
      // matches only the hover region, not the whole line.
      AnnotationModel annotationModel = (AnnotationModel) this.editor.getViewer().getAnnotationModel();
      
      if ( annotationModel != null ) {
        for ( Iterator i = annotationModel.getAnnotationIterator(); i.hasNext(); ) {
          Annotation annotation = (Annotation) i.next();
          if ( annotation instanceof SimpleMarkerAnnotation ) {
            Position position = annotationModel.getPosition( annotation );
            if ( position != null ) {
              if ( position.overlapsWith( hoverRegion.getOffset(), hoverRegion.getLength() ) ) {
                IMarker marker = ((SimpleMarkerAnnotation) annotation).getMarker();
                // A marker without a severity attribute reads as 0, which matches neither error
                // nor warning, so it is skipped.
                int severity = marker.getAttribute( IMarker.SEVERITY, 0 );

                if ((severity == IMarker.SEVERITY_ERROR) || (severity == IMarker.SEVERITY_WARNING))
                {
                  // the last matching marker wins
                  Return = marker.getAttribute( IMarker.MESSAGE, null );
                  
                  // A later matching marker without a message sets Return back to null, discarding
                  // an earlier match.
                  if ( Return != null )
                    Return = "______STANDARD_CONTENT_TYPE" + Return;
                }
              }
            }
          }
        }
      }
    }
    
    return Return;
  }

  @Override
  public IRegion getHoverRegion( ITextViewer textViewer, int offset )
  {
    Point selection = textViewer.getSelectedRange();
    // The selection is x offset and y length, half-open. With x=20 and y=5, offset 24 gives
    // Region(20,5) and offset 25 gives Region(25,0). An empty selection never contains the offset.
    if ( (selection.x <= offset) && (offset < selection.x + selection.y) )
      return new Region( selection.x, selection.y );

    return new Region( offset, 0 );
  }

  /**
   * Describes only VarDecl fragments as "level name" plus one kind of detail; null input or any
   * other fragment type gives null.
   */
  private String getDescription( IsFragment fr )
  {
    if ( fr == null )
      return null;
    
    if ( fr instanceof VarDecl )
    {
      StringBuffer buf = new StringBuffer("______STANDARD_CONTENT_TYPE");
      
      VarDecl vd = ( VarDecl ) fr;
      final int level = vd.getLevel(); 
      
      // Pads to two digits: level 5 becomes "05 ", while 77 stays "77 ".
      if ( level < 10 ) buf.append( "0" );
      buf.append( level + " " );
      
      buf.append( vd.getName() );
      
      if ( vd.hasChildren() )
      {
        buf.append( " group-item" );
      }
      else if ( vd.isObjectReference() )
      {
        buf.append( " object reference " + vd.getTypename() );
      }
      else if ( vd.getGraphicControlType() >= 0 )
      {
        // Any value of 0 or above reaches this switch; 0 and values above 20 print "Unknown type".
        buf.append( " " );
        // graphic control type codes
        switch ( vd.getGraphicControlType() )
        {
          case 1:
            buf.append( "Label" );
            break;
          case 2:
            buf.append( "Entry-Field" );
            break;
          case 3:
            buf.append( "Push-Button" );
            break;
          case 4:
            buf.append( "Check-Box" );
            break;
          case 5:
            buf.append( "Radio-Button" );
            break;
          case 6:
            buf.append( "Scroll-Bar" );
            break;
          case 7:
            buf.append( "List-Box" );
            break;
          case 8:
            buf.append( "Combo-Box" );
            break;
          case 9:
            buf.append( "Frame" );
            break;
          case 10:
            buf.append( "Tab-Control" );
            break;
          case 11:
            buf.append( "Bar" );
            break;
          case 12:
            buf.append( "Grid" );
            break;
          case 13:
            buf.append( "Bitmap" );
            break;
          case 14:
            buf.append( "Tree-View" );
            break;
          case 15:
            buf.append( "Web-Browser" );
            break;
          case 16:
            buf.append( "Ole" );
            break;
          case 17:
            buf.append( "Status-Bar" );
            break;
          case 18:
            buf.append( "Slider" );
            break;
          case 19:
            buf.append( "Java-Bean" );
            break;
          case 20:
            buf.append( "Date-Entry" );
            break;
          default:
            buf.append( "Unknown type" );
            break;
        }
      }
      else
      {
        // For an elementary item with level 5, name X, picture 9(4) and no usage or value, the
        // text after the prefix is "05 X pic 9(4)".
        if ( vd.getPicture() != null )
          buf.append( " pic " + vd.getPicture() );
        if ( vd.getUsage() != null )
          buf.append( " " + vd.getUsage() );
        if ( vd.getValue() != null )
          buf.append( " value " + vd.getValue() );
      }
  
      return buf.toString();
    }
    return null;
  }

}
