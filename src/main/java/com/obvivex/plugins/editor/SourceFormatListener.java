/*
 * Callback interface whose single method receives a SourceFormatEvent carrying the affected
 * editor.
 */
package com.obvivex.plugins.editor;

import java.util.EventListener;

public interface SourceFormatListener
  extends EventListener
{
  public abstract void sourceFormatChanged( SourceFormatEvent event );
}
