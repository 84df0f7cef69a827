/*
 * Runs the compiler front end (Pcc) over one COBOL source and turns the resulting program or class
 * model into a tree of IsFragment nodes for an editor outline. The static getProgramTree builds an
 * engine with no document and calls reconcile. reconcile first calls getOptionList, which also
 * sets spOpt and fileFinder, so it must run before the analysis; it then runs the analysis and
 * passes the result to buildTree. buildTree walks the data and procedure divisions, any factory
 * and object parts, and the repository classes. With a document, each node gets a document
 * Position, which is also added to the shared positions list; without one, nodes carry line
 * numbers only.
 */
package com.obvivex.plugins.editor;

import com.iscobol.compiler.CobolMethod;
import com.iscobol.compiler.DataDivision;
import com.iscobol.compiler.Entry;
import com.iscobol.compiler.FileDescriptor;
import com.iscobol.compiler.FileDescriptorList;
import com.iscobol.compiler.FileSection;
import com.iscobol.compiler.LinkageSection;
import com.iscobol.compiler.OptionList;
import com.iscobol.compiler.Paragraph;
import com.iscobol.compiler.Pcc;
import com.iscobol.compiler.PreProcessor;
import com.iscobol.compiler.ProcedureDivision;
import com.iscobol.compiler.Repository;
import com.iscobol.compiler.ScreenSection;
import com.iscobol.compiler.Token;
import com.iscobol.compiler.VariableDeclaration;
import com.iscobol.compiler.VariableDeclarationList;
import com.iscobol.compiler.WorkingStorageSection;
import com.obvivex.plugins.editor.util.ErrorsExt;
import com.obvivex.plugins.editor.util.PluginUtilities;
import com.obvivex.plugins.editor.util.ProjectFileFinder;
import com.veryant.commons.editor.util.IsFragment;
import com.veryant.commons.editor.util.VarDecl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;

/**
 * <p>This is the Obvivex reconcile engine. It instantiates a Pcc object and extracts file
 * properties to generate the corresponding Outline data structure.</p>
 */
public class ObvivexReconcilingEngine {
	public static final String rcsid = "$Id: IscobolReconcilingEngine.java,v 1.12 2009/03/09 11:14:40 devuser Exp $";

	/**
	 * Option keys read once from a resource string and split on whitespace; retrieveCompOpts looks
	 * up the settings value of each key.
	 */
	private static final Vector FIXED_COMP_OPTS = new Vector () {
		private static final long serialVersionUID = 13L;
		{
			StringTokenizer st = new StringTokenizer (VresourceBundle.getString ("obvivex.reconciler.fixedopts"));
			while (st.hasMoreTokens ())
				addElement (st.nextToken ());
		}
	};
		/**
		 * Sink that discards every byte written; reconcile wraps it in a PrintStream to silence
		 * System.err during analysis.
		 */
		private static final OutputStream dummyOutputStream = new OutputStream () {
			public void write(int b) throws java.io.IOException {
			}
		};
	private Reader reader;
	private String filename;
	private String[] compOpts;
	private Pcc pccReturn;
	private ClassLoader cLoader;
	private IDocument document;
	/**
	 * Receives every Position that addAnnotation creates; it is only touched when document is
	 * non-null, so it may be null otherwise.
	 */
	private ArrayList positions;
	/**
	 * Number of lines subtracted from analyzer line indexes to map them onto lines of document.
	 */
	private int positionShift;
	private IFile file;
	/**
	 * Source format copied from the first preprocessor in buildTree; 0 covers any code other than
	 * 1, 2 or 3.
	 */
	private int format = 0;
	/**
	 * Filled by addVarAnnotation only while warnUnused is set.
	 */
	private Vector unusedVars = new Vector ();
	private ProjectFileFinder fileFinder;
	private String spOpt;
	private boolean warnUnused;

	/**
	 * <p>Create a new reconciling engine. The arguments that are passed are used to pass information
	 * to the Pcc.</p>
	 */
	public ObvivexReconcilingEngine (Reader reader, String filename, String[] compOpts,
			ClassLoader cLoader, IDocument document, ArrayList positions, int positionShift) {
		this.reader = reader;
		this.filename = filename;
		this.compOpts = compOpts;
		this.cLoader = cLoader;
		this.document = document;
		this.positions = positions;
		this.positionShift = positionShift;

		// warnUnused becomes true if any compile option starts with "-wu", and the loop stops at
		// the first match; compOpts must not be null here.
		for (int i = 0; i < compOpts.length && !warnUnused; i++)
			warnUnused |= compOpts[i].startsWith ("-wu");
	}

	public ProjectFileFinder getFileFinder () {
		return fileFinder;
	}

	/**
	 * <p>Returns the Outline tree for the given file.</p>
	 */
	public static IsFragment getProgramTree (IFile file) throws Exception {
		// The stream is closed in the finally block whether or not the analysis succeeds, and a
		// failure to close is ignored.
		InputStream is = null;

		try {
			is = file.getContents ();
			String currMode = PluginUtilities.getCurrentSettingMode (file.getProject ());
			IsFragment result = getProgramTree (new InputStreamReader (is), file.getName (), 
					retrieveCompOpts (file), PluginUtilities.getClassLoader (file.getProject (), currMode), file);
			return result;
		} finally {
			if (is != null)
				try { is.close (); } 
				catch (IOException e) {}
		}
	}

	/**
	 * <p>Creates the data structure that composes the file outline.</p>
	 */
	public static IsFragment getProgramTree (Reader reader,
			String filename, String[] compOpts,
			ClassLoader cLoader, IFile file) throws Exception {
		// With no document, positions or shift, the fragments of this engine carry line numbers
		// instead of document Positions.
		ObvivexReconcilingEngine engine = new ObvivexReconcilingEngine (reader, filename, compOpts, cLoader, null, null, 0);
		engine.setFile (file);
		return engine.reconcile ();
	}

	/**
	 * <p>Sets the file resource to be used to find the include files.</p>
	 */
	public void setFile (IFile file) {
		this.file = file;
	}

	/**
	 * <p>Can be used to retrieve the file resource set in setFile ().</p>
	 */
	public IFile getFile () {
		return file;
	}

	/**
	 * <p>Can be used to retrieve the source format after the reconciling step.</p>
	 */
	public int getFormat () {
		return format;
	}

	/**
	 * <p>Make the reconcile process: the analysis behind the licence check, then the tree.</p>
	 */
	public IsFragment reconcile () throws Exception {
		OptionList ol = getOptionList ();
		Pcc pcc;
		// Standard error is pointed at a sink that drops all output while the source is analyzed,
		// and the original stream and context class loader are put back afterwards, also when the
		// analysis throws (as it does while the licence check refuses).
		PrintStream err = System.err;
		ClassLoader clSave = Thread.currentThread ().getContextClassLoader ();
		System.setErr (new PrintStream (dummyOutputStream));
		try {
			// The analysis runs with the given class loader as the thread's context loader.
			if (cLoader != null)
				Thread.currentThread ().setContextClassLoader (cLoader);
			// spOpt and fileFinder used here were set as side effects of getOptionList above.
			pcc = PluginUtilities.pccAnalyze (filename, ol, spOpt, ErrorsExt.class, reader, file, fileFinder);
		} finally {
			Thread.currentThread ().setContextClassLoader (clSave);
			System.setErr (err);
		}
		// buildTree returns null when the analysis gave no Pcc.
		return buildTree (pcc);
	}

	/**
	 * <p>The options the analysis runs with ("-jj", the compile options, the file name); also
	 * prepares the "-sp=" value and the file finder of the file set in setFile ().</p>
	 */
	public OptionList getOptionList () {
		// Two slots beyond the compile options: "-jj" goes first and the file name last, so
		// compOpts {"-wu"} with "a.cbl" gives {"-jj", "-wu", "a.cbl"}.
		int len = 2;
		if (compOpts != null) 
			len += compOpts.length;
		String[] olArgs =  new String[len];
		int i = 0, j = 0;
		olArgs [i++] = "-jj";
		for (j = 0; j < compOpts.length; j++)
			olArgs [i++] = compOpts [j];
		olArgs [i++] = filename;
		OptionList ol = new OptionList (olArgs);

		// Without a file, spOpt and fileFinder keep their earlier values, which are null on a new
		// engine.
		if (file != null) {
			String fileCurrMode = PluginUtilities.getCurrentSettingMode (file);
			if (fileCurrMode != null) {
				// A "-sp=" value stored on the file wins over the project's value for the same
				// mode; when the file has no mode, the project's own current mode is used.
				spOpt = PluginUtilities.getPersistentProperty (file, fileCurrMode, "-sp=");
				if (spOpt == null)
					spOpt = PluginUtilities.getPersistentProperty (file.getProject (), fileCurrMode, "-sp=");
			} else 
				spOpt = PluginUtilities.getPersistentProperty (file.getProject (), PluginUtilities.getCurrentSettingMode (file.getProject ()), "-sp=");
			// The finder combines the file, the search path and the value of the "-ce=" option.
			fileFinder = new ProjectFileFinder (file, spOpt, ol.getOption ("-ce="));
		}
		return ol;
	}

	/**
	 * <p>Builds the Outline tree from an analysis; keeps the source format, the unused variables
	 * and the analysis (getReturnPcc ()). Returns null for a null analysis.</p>
	 */
	public IsFragment buildTree (Pcc pcc) {
		if (pcc == null)
			return null;

		// Set the format
		int f = ((PreProcessor) pcc.getTokenManager ().getAllPreProcessors ().get (0)).getFormat (); 
		switch (f) {
		case 1:
			format = 1;
			break;
		case 2:
			format = 2;
			break;
		case 3:
			format = 3;
			break;
		default:
			format = 0;
			break;
		} // switch

		// An empty or missing class name falls back to a name derived from the file name.
		String progname = pcc.getClassName ();
		if (progname == null || progname.length () == 0) 
			progname = PluginUtilities.getObvivexClassName (filename);

		IsFragment program = new IsFragment (null, 
				1, progname, new Position (0, 0));

		// A Pcc with a COBOL program is outlined directly under the root; otherwise it is treated
		// as a class with factory and object parts.
		if (pcc.getCobolProgram () != null) { // Program
			addProgramPartInternalAnnotations (pcc.getCobolProgram (), program);
		} else { // Class
			// The root is retyped from program (1) to class (6); factory nodes get type 2 and
			// object nodes type 3.
			program.setType (6);
			IsFragment factory = null, object = null;
			if (pcc.getFactoryPart () != null)
				factory = addProgramPartAnnotations (pcc.getFactoryPart (), 
						pcc.getFactoryPart ().getAllMethods (), program, 2);
			if (pcc.getObjectPart () != null) 
				object = addProgramPartAnnotations (pcc.getObjectPart (), pcc.getObjectPart ().getAllMethods (), program, 3);
			// When neither part produced a node, the tree returns early, so repository classes are
			// skipped and pccReturn is left unchanged.
			if (factory == null && object == null)
				return program;
		}

		// Add all the classes
		Repository rep = null;
		// The repository is read only when the environment division has a configuration section.
		if (pcc.getEnvironmentDivision () != null && pcc.getEnvironmentDivision ().getConfigurationSection () != null)
			rep = pcc.getRepository ();
		if (rep != null) {
			VariableDeclarationList allClasses = rep.getAllClasses ();
			VariableDeclaration vd = allClasses.getFirst ();
			while (vd != null) {
				// Each repository class is registered on the root with its name lowercased and its
				// type name.
				VarDecl.getClassVarDecl (program, vd.getName ().toLowerCase (), vd.getTypeName ());
				vd = allClasses.getNext ();
			}
		}

		// Keep the analyzed pcc for getReturnPcc ()
		pccReturn = pcc;
		return program;
	}

	/**
	 * Each file descriptor becomes a type 14 node that spans only its name line, with its record
	 * description loaded beneath it.
	 */
	private void loadVariables (IsFragment par, FileDescriptorList fdList) {
		FileDescriptor fd = fdList.getFirst ();
		while (fd != null) {
			// The analyzer line minus one gives the zero-based line index that addAnnotation and
			// the document use.
			int startLine = fd.getNameToken ().getFLN () - 1;
			IsFragment childFr = addAnnotation (par, fd.getNameToken ().getWord (), 
					14, startLine, 
					startLine, fd.getNameToken ().getFileName ());

			// Now work on its children
			loadVariables (childFr, fd.getRecordDescription ());
			fd = fdList.getNext ();
		}
	}

	/**
	 * Walks a declaration list depth-first, putting each declaration's children under the node
	 * made for it.
	 */
	private void loadVariables (IsFragment par, VariableDeclarationList vdList) {

		VariableDeclaration v = vdList.getFirst ();
		while (v != null) { 
			int startLine = v.getNameToken ().getFLN () - 1;
			IsFragment childFr = addVarAnnotation (par, startLine, v);
			childFr.setFilename (v.getNameToken ().getFileName ());

			VariableDeclarationList children;
			// Recursion happens only when the child list has a first element.
			if ((children = v.getChildren ()).getFirst () != null)
				loadVariables (childFr, children);
			v = vdList.getNext ();
		}
	}


	/*
	 * Fragment types used here:
	 *   1 = program, 2 = factory, 3 = object, 4 = method, 5 = paragraph,
	 *   6 = class, 7 = procedure division, 8 = data division,
	 *   9 = working storage, 10 = linkage, 11 = screen, 12 = file section,
	 *   14 = file, 15 = entry points, 16 = entry point
	 */
	private IsFragment addProgramPartAnnotations (Pcc pcc, CobolMethod[] methods, IsFragment parent, int type) {
		// Type 2 is labelled "Factory"; any other type is labelled "Object".
		String name = (type == 2 ? "Factory" : "Object");
		IsFragment part = null, result = null;
		Token tk;
		// The part node exists only when the part has a last token; otherwise part stays null and
		// its data division and methods are attached to a null parent.
		if ((tk = pcc.getLastToken ()) != null) 
			part = addAnnotation (parent, name, type, 
					pcc.getFirstToken ().getFLN () - 1, tk.getFLN () - 1, 
					pcc.getFirstToken ().getFileName ());
		loadDataDivision (pcc, part);
		IsFragment[] ismethods = new IsFragment [methods.length];
		for (int i = 0; i < methods.length; i++) {
			Token firstToken = methods [i].getFirstToken ();
			ismethods [i] = null;
			// A method without a last token gets no node, but its data and procedure divisions are
			// still loaded with a null parent.
			if ((tk = methods [i].getLastToken ()) != null) 
				ismethods [i] = addAnnotation (part, 
						methods [i].getMethodName (), 
						4, 
						firstToken.getFLN () - 1, tk.getFLN () - 1, 
						firstToken.getFileName ());
			addProgramPartInternalAnnotations (methods [i], ismethods [i]);
		}
		result = part;
		return result;
	}

	/**
	 * Adds the data division first, then the procedure division with its entry points and
	 * paragraphs, all under parent.
	 */
	private void addProgramPartInternalAnnotations (Pcc pcc, IsFragment parent) {
		loadDataDivision (pcc, parent);
		IsFragment procFr;
		Token name, tk = null;
		int endLine;
		ProcedureDivision proc = pcc.getProcedureDivision ();
		if (proc != null) { 
			Entry[] entryPoints = pcc.getEntryPoints ();
			Paragraph next;
			// The procedure division node runs to the document's last line, or carries -1 as its
			// end when there is no document.
			if (document != null) 
				endLine = document.getNumberOfLines () - 1;
			else 
				endLine = -1;
			procFr = addAnnotation (parent, "PROCEDURE DIVISION",
					7, 
					proc.getFirstToken ().getFLN() - 1,
					endLine, proc.getFirstToken ().getFileName ());

			// The entry point group node sits on the line of the first entry point.
			if (entryPoints.length > 0) {
				name = entryPoints [0].getNameToken ();
				IsFragment epListFr = new IsFragment (procFr, 
						15, 
						"Entry points", name.getFLN () - 1, name.getFLN () - 1);

				epListFr.setFilename (name.getFileName ());
				for (int i = 0; i < entryPoints.length; i++) {
					name = entryPoints [i].getNameToken ();
					// The entry name drops the first and last characters of the token word, so a
					// six-character token yields its middle four.
					IsFragment epFr = new IsFragment (epListFr, 
							16, 
							name.getWord ().substring (1, name.getWord ().length () - 1), 
							name.getFLN () - 1, name.getFLN () - 1);
					epFr.setFilename (name.getFileName ());
				}
			}
			Paragraph[] pList = proc.getParagraphs ();
			IsFragment[] pp = new IsFragment [pList.length];
			for (int i = 0; i < pList.length; i++) {
				String fn;
				Token firstToken = pList [i].getNameToken ();
				int startLine = firstToken.getFLN () - 1;
				fn = firstToken.getFileName ();
				// File names are compared by reference: paragraphs whose token reports the same
				// String object as the division's first token get a full span, and others span
				// only their own line.
				if (fn == proc.getFirstToken ().getFileName ()) {
					if ((next = getNextParSameFile (pList, i + 1, fn)) != null) 
						endLine = next.getNameToken ().getFLN () - 1;
					else if ((tk = pcc.getLastToken ()) != null) 
						endLine = tk.getFLN () - 1;
					else if (document != null)
						endLine = document.getNumberOfLines () - 1;
					else 
						endLine = startLine;
					pp [i] = addAnnotation (procFr, firstToken.getWord (), 5, 
							startLine, endLine, firstToken.getFileName ());
				} else 
					pp [i] = addAnnotation (procFr, firstToken.getWord (), 5, 
							startLine, startLine, firstToken.getFileName ());
			}
		}
	}

	/**
	 * Adds a DATA DIVISION node (type 8) with working storage, linkage, screen and file section
	 * nodes (types 9 to 12) beneath it, each only when present.
	 */
	private void loadDataDivision (Pcc pcc, IsFragment parent) {
		DataDivision dd = pcc.getDataDivision ();
		Token tk = null;
		if (dd != null) {
			// A missing last token gives an end line of -1, which addAnnotation stretches to the
			// document's last line when a document is set.
			IsFragment ddFr = addAnnotation (parent, "DATA DIVISION", 
					8, dd.getFirstToken ().getFLN() - 1,
					(tk = dd.getLastToken ()) != null ? tk.getFLN () - 1 : -1, 
							dd.getFirstToken ().getFileName ());
			WorkingStorageSection wss = dd.getWorkingStorageSection ();
			if (wss != null) {
				IsFragment wssFr = addAnnotation (ddFr, "WORKING STORAGE SECTION", 
						9, wss.getFirstToken ().getFLN() - 1,
						(tk = wss.getLastToken ()) != null ? tk.getFLN () - 1 : -1,
								wss.getFirstToken ().getFileName ());
				loadVariables (wssFr, wss.getVariableDeclarationList ());
			}
			LinkageSection lnks = dd.getLinkageSection ();
			if (lnks != null) {
				IsFragment lnksFr = addAnnotation (ddFr, "LINKAGE SECTION", 
						10, lnks.getFirstToken ().getFLN() - 1,	
						(tk = lnks.getLastToken ()) != null ? tk.getFLN () - 1 : -1,
								lnks.getFirstToken ().getFileName ());
				loadVariables (lnksFr, lnks.getVariableDeclarationList ());
			}
			ScreenSection scrs = dd.getScreenSection ();
			if (scrs != null) {
				IsFragment scrsFr = addAnnotation (ddFr, "SCREEN SECTION", 
						11, scrs.getFirstToken ().getFLN() - 1,
						(tk = scrs.getLastToken ()) != null ? tk.getFLN () - 1 : -1,
								scrs.getFirstToken ().getFileName ());
				loadVariables (scrsFr, scrs.getVariableDeclarationList ());
			}
			FileSection fs = dd.getFileSection ();
			if (fs != null) {
				IsFragment fsFr = addAnnotation (ddFr, "FILE SECTION", 
						12, fs.getFirstToken ().getFLN() - 1,
						(tk = fs.getLastToken ()) != null ? tk.getFLN () - 1 : -1,
								fs.getFirstToken ().getFileName ());
				loadVariables (fsFr, fs.getFileDescriptorList ());
			}
		}
	}

	/**
	 * Linear scan from idx for the next paragraph whose file name is the same String object as
	 * filename; returns null when none remains.
	 */
	private static Paragraph getNextParSameFile (Paragraph[] pList, int idx, String filename) {
		for (int i = idx; i < pList.length; i++)
			if (pList [i].getNameToken ().getFileName () == filename)
				return pList [i];
		return null;
	}

	/**
	 * <p>Retrieves the compile options stored in the file and project settings
	 * and adds the options that can't be personalized.</p>
	 */
	public static String[] retrieveCompOpts (IFile file) {
		return retrieveCompOpts (file, null, null);
	}

	/**
	 * Options come out in this order: enabled fixed options, the format option, "-sp=" and "-jj".
	 */
	public static String[] retrieveCompOpts (IFile file, String formatOpt, String spOpt) {
		Vector optVector = new Vector ();
		IProject project = file.getProject ();
		String projectCurrMode = PluginUtilities.getCurrentSettingMode (project);
		String fileCurrMode = PluginUtilities.getCurrentSettingMode (file);

		// Put all the fixed compile options
		for (int i = 0; i < FIXED_COMP_OPTS.size (); i++) {
			String key = FIXED_COMP_OPTS.elementAt (i).toString (), v = null;
			// With a file mode, the file's own value is tried first and the project's value for
			// that mode second.
			if (fileCurrMode != null) {
				v = PluginUtilities.getPersistentProperty (file, fileCurrMode, key);    
				if (v == null) v = PluginUtilities.getPersistentProperty (project, fileCurrMode, key);
			} else 
				v = PluginUtilities.getPersistentProperty (project, projectCurrMode, key);
			// The value "___obvivex.option.false" marks a disabled option. An option that takes a
			// value is emitted as the key joined to its value, and one that takes none as the bare
			// key.
			if (v != null && !v.equals ("___obvivex.option.false"))
				if (OptionList.hasValue (key)) 
					optVector.addElement (key + v);
				else
					optVector.addElement (key);
		}

		// Let's see the format
		if (formatOpt == null) 
			if (fileCurrMode != null) 
				formatOpt = PluginUtilities.getFormatOption (file, fileCurrMode);
			else
				formatOpt = PluginUtilities.getFormatOption (file.getProject (), projectCurrMode);
		// A null or empty format option adds nothing.
		if (formatOpt != null && formatOpt.length () > 0) 
			optVector.addElement (formatOpt);

		// A given spOpt is prefixed with "-sp="; otherwise the absolute source path for the
		// project's current mode is used.
		if (spOpt != null) 
			optVector.addElement ("-sp=" + spOpt);
		else 
			optVector.addElement ("-sp=" + PluginUtilities.getAbsoluteSourcePath (file, projectCurrMode));
		optVector.addElement ("-jj");
		String[] result = new String [optVector.size ()];
		optVector.toArray (result);

		return result;
	}

	/**
	 * Builds the VarDecl node of one declaration, registers level 78 and 88 items, and records the
	 * declaration as unused when warnUnused asks for it.
	 */
	private IsFragment addVarAnnotation (IsFragment parent,	int startLine, VariableDeclaration v) {
		String qnStr;
		boolean isFiller = v.isFiller ();

		qnStr = null;
		if (!isFiller) {
			// Non-filler items with getProg above zero get a qualified name of their ancestors,
			// nearest first, skipping redefines; an item in group B inside group A gets "B - A".
			if (v.getProg() > 0) {
				StringBuffer qn = new StringBuffer ();
				VariableDeclaration par = v.getParentNoRedefines ();
				if (par != null) {
					qn.append (par.getName ());
					par = par.getParentNoRedefines ();
					while (par != null) {
						qn.append (" - ").append (par.getName ());
						par = par.getParentNoRedefines ();
					}
				}
				qnStr = qn.toString();
			}
		}

		// constants (78) and condition names (88)
		switch (v.getLevel () ) {
		// Level 78 has no break, so it runs both the level 78 and the level 88 registration.
		case 78:
			VarDecl.get78VarDecl (parent, v.getName (), startLine, v.getValue ());
		case 88:
			VarDecl.get88VarDecl (parent, v.getName (), startLine, qnStr, v.getLevel (), v.getValues (), isFiller);
			break;
		default:
			break;
		}
		// The general node is created for every level, including 78 and 88, with the name
		// lowercased.
		VarDecl result = new VarDecl (parent, v.getName ().toLowerCase (), 
				startLine, qnStr, v.getLevel (), 
				v.getTypeName (), v.getPicture (), v.getUsage (), v.getValue (), 
				isFiller, v.isObjectReference ());
		// A declaration counts as unused only when it is not used, not external and not filler.
		if (warnUnused && !v.isUsed () && !v.isExternal () && !v.isFiller ()) 
			unusedVars.add (result);
		// In format 1 the name offset is moved by 7, so an offset of 3 becomes 10.
		int offs = v.getNameToken ().getOffset ();
		// Check the format
		if (format == 1)
			offs += 7;
		result.setOffset (offs);
		return result;
	}

	public Vector getUnusedVariables () {
		return unusedVars;
	}

	/**
	 * With a document, line indexes are shifted and clamped and turned into a character Position;
	 * without one, or when the lookup throws, a line-based fragment is made instead.
	 */
	private IsFragment addAnnotation (IsFragment parent, String name, 
			int type, int firstLine, int lastLine, String fn) {
		IsFragment result = null;
		if (document != null) {
			int numOfLines = document.getNumberOfLines ();
			IRegion startInfo, endInfo;
			Position pos;
			try {
				if (firstLine >= positionShift)
					firstLine -= positionShift;
				else 
					firstLine = 0;
				if (firstLine > numOfLines - 1)
					firstLine = numOfLines - 1;
				startInfo = document.getLineInformation (firstLine);
				// An end line below the shift, such as -1, extends the node to the document's last
				// line; a shifted end line is not clamped.
				if (lastLine >= positionShift) {
					lastLine -= positionShift;
					endInfo = document.getLineInformation (lastLine);
				} else
					endInfo = document.getLineInformation (numOfLines - 1);
				// Length runs from the start of the first line to the end of the last line without
				// its delimiter: start 100 with an end line at 180 of length 20 gives 100.
				pos = new Position (startInfo.getOffset (), 
						(endInfo.getOffset () + endInfo.getLength () - startInfo.getOffset ()));
				positions.add (pos);
				result = new IsFragment (parent, type, name, pos);
			} catch (Exception e) {
				;
			}
		}
		if (result == null) 
			result = new IsFragment (parent, type, name, firstLine, lastLine);
		result.setFilename (fn);

		return result;
	}

	/**
	 * <p>Returns the top-level Pcc of this reconcile engine.</p>
	 */
	public Pcc getReturnPcc () {
		// Null until buildTree reaches its end with a non-null Pcc.
		return pccReturn;
	}
}
