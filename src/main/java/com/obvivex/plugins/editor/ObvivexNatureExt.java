/*
 * Keeps a project's settings in an options file at the project root and loads them on configure,
 * or lazily on the first getProjectSettings call. When the file does not exist, an empty one is
 * created. The settings are then built by migrating persistent properties with the "iscobol"
 * qualifier, first from the project and then from each text file under the source folder, and the
 * result is written to the file. Persistent properties are read through reflection: one method is
 * tried first, then a property-manager lookup, and an empty map is the final fallback. setProject
 * must be called before configure, loadOptions or saveOptions, because all of them use the
 * project.
 */
package com.obvivex.plugins.editor;

import com.obvivex.plugins.editor.util.PluginUtilities;
import com.obvivex.plugins.editor.util.ProjectSettingList;
import com.obvivex.plugins.editor.util.SettingList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;

/**
 * Project nature: overloads the base implementation of the project
 * nature by adding the loading and the save of the project-related settings.
 */
public class ObvivexNatureExt extends ObvivexNature
{
    public final static String rcsid = "$Id: IscobolNatureExt.java,v 1.3 2009/04/17 12:56:20 devuser Exp $";

    public final static String ID = "ObvivexNatureExt";

    /**
     * Set from outside through setProject; it must be set before any load or save.
     */
    private IProject project;

    /**
     * Null until loaded or set; saveOptions does nothing while it is null.
     */
    private ProjectSettingList settings;

    public static final String OPTFILENAME = ".vcoboloptions";

    public ObvivexNatureExt ()
    {
    }

    public void configure () throws CoreException
    {
        loadOptions ();
    }

    /**
     * Returns true if the project-relative path already existed. Otherwise it creates an empty
     * file, refreshes the project one level deep so the workspace sees the new file, and returns
     * false. The file is refreshed first so that a file created on disk outside the workspace is
     * detected.
     */
    public boolean checkExists (IFile optfile, Path path) throws CoreException
    {
        optfile.refreshLocal (IResource.DEPTH_ZERO, null);
        if (!project.exists (path))
        {
            // file doesn't exists - create an empty file
            PluginUtilities.createFile (optfile, null);
            project.refreshLocal (IResource.DEPTH_ONE, null);
            return false;
        }
        return true;
    }

    /**
     * Any exception is printed and swallowed, which can leave settings null. In that case
     * getProjectSettings returns null and tries to load again on its next call.
     */
    public void loadOptions ()
    {
        try
        {
            Path path = new Path (OPTFILENAME);
            IFile optfile = project.getFile (path);
            if (!checkExists (optfile, path))
            {
                // create an empty settings file and migrate the old properties
                // into it
                settings = new ProjectSettingList (project.getName ());
                // Migration runs before the first save, so the new file starts with the migrated
                // values rather than an empty list.
                migrateIscobolProps (project, settings);
                saveOptions (optfile);
            }
            else
            {
                settings = new ProjectSettingList ();
                InputStream is = optfile.getContents ();
                settings.load (is);
                is.close ();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace ();
        }
    }

    /**
     * Parses settings from a stream the caller owns and does not close. Any failure returns null
     * instead of throwing.
     */
    public static ProjectSettingList loadOptions (InputStream is)
    {
        try
        {
            ProjectSettingList settings = new ProjectSettingList ();
            settings.load (is);
            return settings;
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * Moves the project's own properties into psl. It then walks the source folder named by the
     * "sourcedir" persistent property and gives each text file its own list, keyed by its portable
     * full path. A file's list is added only when its Default section holds at least one property.
     * A CoreException stops the walk, and whatever was migrated before that point is kept.
     */
    private static void migrateIscobolProps (IProject project, final ProjectSettingList psl)
    {
        try
        {
            // The cast selects the IResource/SettingList overload, so this call does not recurse
            // into the current method.
            migrateIscobolProps (project, (SettingList) psl);
            IContainer sf = PluginUtilities.getSourceFolder (project,
                PluginUtilities.getResourcePersistentProperty (project, "sourcedir"));
            sf.accept (new IResourceVisitor ()
            {
                public boolean visit (IResource res) throws CoreException
                {
                    switch (res.getType ())
                    {
                    case IResource.FILE:
                        if (PluginUtilities.isTextFile ((IFile) res))
                        {
                            // obtain settinglist for current file
                            SettingList fsl = new SettingList (res.getFullPath ().toPortableString ());
                            migrateIscobolProps (res, fsl);
                            // put it in project settings
                            if (fsl.getPropertyCount ("Default") > 0)
                            {
                                psl.putFileSettingList (fsl);
                            }
                        }
                        // Files return false and containers return true, so the visitor descends
                        // into every folder under the source folder.
                        return false;
                    }
                    return true;
                }
            });
        }
        catch (CoreException e)
        {
        }
    }

    /**
     * Tries a getPersistentProperties method first. If that fails, it gets a property manager and
     * asks it for the resource's properties. Every reflective failure leads to the empty map
     * below.
     */
    private static Map getPersistentProperties (IResource res)
    {
        try
        {
            try
            {
                Method method = res.getClass ().getMethod ("getPersistentProperties");
                return (Map) method.invoke (res);
            }
            catch (Throwable t)
            {
                Method managerMethod = res.getClass ().getMethod ("getPropertyManager");
                Object propManager = managerMethod.invoke (res);
                Method propsMethod = propManager.getClass ().getMethod ("getProperties",
                    new Class [] { IResource.class });
                return (Map) propsMethod.invoke (propManager, new Object [] { res });
            }
        }
        catch (Throwable t)
        {
        }
        // An empty map makes the caller's migration loop do nothing.
        return Collections.EMPTY_MAP;
    }

    /**
     * Copies only properties with the "iscobol" qualifier into the Default section, keyed by local
     * name. For the project itself, every value except the false-option marker is copied. For a
     * child resource, classFile and fileList are skipped, and a value is kept only if the project
     * has no value for that name or a different one. Example: if the project holds "a", a file
     * holding "a" is skipped and a file holding "b" is stored.
     */
    private static void migrateIscobolProps (IResource res, SettingList sl) throws CoreException
    {
        Map persProps = getPersistentProperties (res);
        for (Iterator i = persProps.keySet ().iterator (); i.hasNext ();)
        {
            QualifiedName qn = (QualifiedName) i.next ();
            if (qn.getQualifier ().equals ("iscobol"))
            {
                String resValue = (String) persProps.get (qn);
                // A resource that is its own project is the project, so its values become the
                // project defaults.
                if (res.getProject () == res)
                {
                    // project props (dft)
                    if (!resValue.equals ("___obvivex.option.false"))
                    {
                        sl.putProperty ("Default", qn.getLocalName (), resValue);
                    }
                }
                else
                {
                    // child props
                    String projValue;
                    if (!qn.getLocalName ().equals ("classFile") && !qn.getLocalName ().equals ("fileList")
                        && (((projValue = res.getProject ().getPersistentProperty (qn)) == null)
                            || !resValue.equals (projValue)))
                    {
                        sl.putProperty ("Default", qn.getLocalName (), resValue);
                    }
                }
            }
        }
    }

    /**
     * Makes sure the options file exists before writing, because saveOptions(IFile) only modifies
     * an existing file.
     */
    public void saveOptions ()
    {
        if (settings == null)
        {
            return;
        }

        try
        {
            Path path = new Path (OPTFILENAME);
            IFile optfile = project.getFile (path);
            checkExists (optfile, path);
            saveOptions (optfile);
        }
        catch (Exception ex)
        {
            ex.printStackTrace ();
        }
    }

    /**
     * Serializes the whole settings list to memory first, then replaces the file's contents in a
     * single modifyFile call.
     */
    private void saveOptions (IFile optfile) throws CoreException, IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream ();
        settings.save (baos);
        baos.close ();
        ByteArrayInputStream bais = new ByteArrayInputStream (baos.toByteArray ());
        PluginUtilities.modifyFile (optfile, bais, false);
        bais.close ();
    }

    public void deconfigure () throws CoreException
    {
    }

    public IProject getProject ()
    {
        return project;
    }

    public void setProject (IProject project)
    {
        this.project = project;
    }

    public void setProjectSettings (ProjectSettingList ps)
    {
        settings = ps;
    }

    /**
     * Loads lazily on first access; it can still return null if loading failed.
     */
    public ProjectSettingList getProjectSettings ()
    {
        if (settings == null)
        {
            loadOptions ();
        }
        return settings;
    }
}
