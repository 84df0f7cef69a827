package com.obvivex.plugins.editor.debug;

import java.util.Map;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.IProcessFactory;
import org.eclipse.debug.core.model.IProcess;

/**
 * Creates ObvivexProcess instances for launches that ask for this factory by ID.
 */
public class ObvivexProcessFactory implements IProcessFactory {
   public static final String ID="com.obvivex.plugins.processFactory";
   public ObvivexProcessFactory() {}
   public IProcess newProcess(ILaunch launch, Process process, String label, Map attributes) {
      return new ObvivexProcess(launch, process, label, attributes);
   }
}
