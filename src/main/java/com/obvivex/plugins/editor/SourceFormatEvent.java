/*
 * Event that carries an ObvivexEditor, stored both as the EventObject source and in a typed field
 * returned by getEditor.
 */
package com.obvivex.plugins.editor;

import java.util.EventObject;

public class SourceFormatEvent
  extends EventObject
{
  private static final long serialVersionUID = 1L;
  private ObvivexEditor editor;
  
  public SourceFormatEvent( ObvivexEditor pEditor )
  {
    super( pEditor );
    this.editor = pEditor;
  }
  
  public ObvivexEditor getEditor()
  {
    return this.editor;
  }
}
