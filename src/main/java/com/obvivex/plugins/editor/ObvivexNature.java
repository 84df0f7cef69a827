/*
 * Eclipse project nature that keeps a single builder entry with BUILDER_ID in the project's build
 * spec. configure appends it unless a command with that builder name is already present, and
 * deconfigure removes the first matching command. Both read and write the description of the
 * project given to setProject, so setProject must be called before either.
 */
package com.obvivex.plugins.editor;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

/**
 * Base nature of a COBOL project: adds the COBOL builder to the project's build spec.
 */
public class ObvivexNature implements IProjectNature
{
	/**
	 * Matched by string equality against each command's builder name, so changing it means neither
	 * method finds entries already saved under the old id.
	 */
	public static final String BUILDER_ID = "com.obvivex.plugins.editor.ObvivexEditor.ObvivexBuilder";

	private IProject project;

	public ObvivexNature()
	{
	}

	public void configure() throws CoreException
	{
		IProjectDescription desc = project.getDescription();
		ICommand[] commands = desc.getBuildSpec();
		// Returning on the first match keeps configure idempotent, so a second call adds no
		// duplicate builder.
		for (int i = 0; i < commands.length; i++)
		{
			if (BUILDER_ID.equals(commands[i].getBuilderName()))
				return;
		}
		ICommand[] newCommands = new ICommand[commands.length + 1];
		System.arraycopy(commands, 0, newCommands, 0, commands.length);
		ICommand command = desc.newCommand();
		command.setBuilderName(BUILDER_ID);
		newCommands[commands.length] = command;
		desc.setBuildSpec(newCommands);
		// The edited spec takes effect only once the description is written back to the project;
		// null means no progress monitor.
		project.setDescription(desc, null);
	}

	public void deconfigure() throws CoreException
	{
		IProjectDescription desc = project.getDescription();
		ICommand[] commands = desc.getBuildSpec();
		for (int i = 0; i < commands.length; i++)
		{
			if (BUILDER_ID.equals(commands[i].getBuilderName()))
			{
				// Example: with three commands and the match at i = 1, the first copy keeps index
				// 0 and the second moves index 2 down to index 1, leaving two commands.
				ICommand[] newCommands = new ICommand[commands.length - 1];
				System.arraycopy(commands, 0, newCommands, 0, i);
				System.arraycopy(commands, i + 1, newCommands, i, commands.length - i - 1);
				desc.setBuildSpec(newCommands);
				project.setDescription(desc, null);
				return;
			}
		}
	}

	public IProject getProject()
	{
		return project;
	}

	public void setProject(IProject project)
	{
		this.project = project;
	}
}
