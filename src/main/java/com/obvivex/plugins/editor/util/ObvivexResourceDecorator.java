/*
 * Lightweight decorator that adds a bottom-left warning or error overlay for the worst problem
 * marker on a resource or anywhere beneath it. It also prefixes "*" when PluginUtilities reports
 * specific settings for the resource. Elements that are not resources are converted by getResource
 * first. The listener and dispose methods are empty, so the decorator keeps no state and never
 * notifies viewers.
 */
package com.obvivex.plugins.editor.util;

import com.obvivex.plugins.editor.ObvivexEditorPlugin;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.jface.viewers.LabelProvider;

public class ObvivexResourceDecorator extends LabelProvider implements ILightweightLabelDecorator
{
	public static final String ID = "com.obvivex.plugins.editor.resourcedecorator";

	public void addListener(ILabelProviderListener _listener)
	{
		// NOP
	}

	public void dispose()
	{
		// NOP
	}

	public boolean isLabelProperty(Object _element, String _property)
	{
		return false;
	}

	public void removeListener(ILabelProviderListener _listener)
	{
		// NOP
	}

	public void decorate(Object _element, IDecoration _decoration)
	{
		IResource resource = getResource(_element);
		if (resource != null)	{
			try {
				// DEPTH_INFINITE lets a folder or project show the worst problem among all its
				// descendants.
				IMarker [] problemMarkers = resource.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
				if (problemMarkers.length > 0) {
					// A marker without a severity attribute counts as 0. For example, severities
					// 1, 2 and 0 give a maximum of 2, which shows the error overlay.
					int maxSeverity = problemMarkers[0].getAttribute(IMarker.SEVERITY, 0);
					for (int i = 1; i < problemMarkers.length; i++) {
						int severity;
						if ((severity = problemMarkers[i].getAttribute(IMarker.SEVERITY, 0)) > maxSeverity) {
							maxSeverity = severity;
						}
					}
					// Info severity is 0, so it adds no overlay.
					if (maxSeverity > 0) {
						switch (maxSeverity) {
						case IMarker.SEVERITY_WARNING: 
							_decoration.addOverlay(ObvivexEditorPlugin.getDefault().getImageProvider().getDescriptor(ImageProvider.WARNING_OVR_IMAGE), IDecoration.BOTTOM_LEFT);
							break;
						case IMarker.SEVERITY_ERROR:
							_decoration.addOverlay(ObvivexEditorPlugin.getDefault().getImageProvider().getDescriptor(ImageProvider.ERROR_OVR_IMAGE), IDecoration.BOTTOM_LEFT);
							break;
						}
					}
				}
			}
			catch (CoreException ex) {
				// In this case, you just don't add the decorator.
			}

			// The prefix sits outside the try, so it is still added when the marker lookup fails.
			if (PluginUtilities.hasSpecificSettings(resource)) {
				_decoration.addPrefix("*");
			}
		}
	}

	protected IResource getResource(Object object)	{
		if (object instanceof IResource) {
			return (IResource)object;
		} else if (object instanceof IAdaptable) {
			// The project adapter is tried first, so an element that adapts to both a project and
			// a resource is decorated as its project.
			IResource result = (IResource)((IAdaptable)object).getAdapter(IProject.class);
			if (result != null) {
				return result;
			}
			return (IResource)((IAdaptable)object).getAdapter(IResource.class);
		}
		return null;
	}
}
