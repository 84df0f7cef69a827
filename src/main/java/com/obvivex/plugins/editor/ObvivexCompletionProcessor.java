/*
 * Supplies content assist in two modes, chosen from the text between the line start and the caret.
 * After a space it offers store templates plus the current fragment's variables and paragraphs
 * that start with the typed word. After the ':>' separator it loads the Java class behind the
 * receiver (self, super or an object-reference variable) and offers that class's public members.
 * Each mode rebuilds the shared templates array and imageRegistry map, then calls the inherited
 * computeCompletionProposals. That call reads both back through getTemplates(String), getImage and
 * createProposal, so both must be filled first.
 */
package com.obvivex.plugins.editor;

import com.obvivex.plugins.editor.templates.ObvivexContextType;
import com.obvivex.plugins.editor.util.PluginUtilities;
import com.veryant.commons.editor.util.IsFragment;
import com.veryant.commons.editor.util.VarDecl;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Vector;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.templates.Template;
import org.eclipse.jface.text.templates.TemplateCompletionProcessor;
import org.eclipse.jface.text.templates.TemplateContext;
import org.eclipse.jface.text.templates.TemplateContextType;
import org.eclipse.jface.text.templates.TemplateProposal;
import org.eclipse.swt.graphics.Image;

public class ObvivexCompletionProcessor extends TemplateCompletionProcessor implements IContentAssistProcessor
{
	
	public static final String rcsid = "$Id: IscobolCompletionProcessor.java,v 1.18 2009/03/09 11:13:09 devuser Exp $";
	/**
	 * Maps each template offered in the current request to its icon; cleared at the start of each
	 * request, and membership also suppresses a template's additional-info popup.
	 */
	private HashMap imageRegistry = new HashMap();

	/**
	 * Separates a receiver from the member being completed, as in 'obj:>'; its '>' is also the
	 * auto-activation character.
	 */
	private static final String methodSeparator = ":>";

	/**
	 * Candidate word with icon, description and the pattern text inserted on apply; ordering
	 * compares word only, case-sensitively.
	 */
	public static class Proposal implements Comparable
	{
		String word;
		Image image;
		String desc;
		String pattern;
		public Proposal(String vw, Image i)
		{
			word = vw;
			image = i;
		}
		public Proposal(String vw, Image i, String d, String p)
		{
			word = vw;
			image = i;
			desc = d;
			pattern = p;
		}

		public int compareTo(Object obj) {
			return word.compareTo(((Proposal)obj).word);
		}
	}

	public static class ProposalList
	{
		public Proposal [] tokDesc;
		
	}
	private static final int methodSeparatorLen = methodSeparator.length();
	protected ObvivexEditor editor;

	/**
	 * Templates for the request in progress; each completion path overwrites it, and
	 * getTemplates(String) returns it whatever the context id.
	 */
	private Template[]		templates;
	
	/**
	 * Orders reflected members by simple name only, so overloaded methods compare equal and keep
	 * their getMethods order, since Arrays.sort on objects is stable.
	 */
	private static final Comparator memberComparator = new Comparator()
	{
		public boolean equals(Object o)
		{
			if (compare(this,o) == 0)
				return true;
			return false;
		}
		
		public int compare(Object o1,Object o2)
		{
			return ((Member)o1).getName().compareTo(((Member)o2).getName());
		}
	};
	
	public ObvivexCompletionProcessor(ObvivexEditor ed)
	{
		editor = ed;
	}
	
	/**
	 * Strips a trailing balanced parenthesized group so the receiver can be isolated. For 'obj(1
	 * (2))' the scan back from the last ')' raises the level to 2 at index 8, drops it at index 6
	 * and stops at the '(' at index 3, giving 'obj'.
	 */
	private String removeParenthesis(String obj)
	{
		char [] cArr = obj.toCharArray();
		int i = cArr.length - 1;
		if (cArr.length > 0 && cArr[i] == ')')
		{
			int pLevel = 1;
			i--;
			while (i >= 0)
			{
				if (cArr[i] == ')')
					pLevel++;
				if (cArr[i] == '(')
				{
					if (pLevel > 1)
						pLevel--;
					else
						break;
				}
				i--;	
			}
			// Without a matching '(' the string is returned unchanged.
			return i < 0 ? obj : new String(cArr,0,i);
		}
		return obj;
	}

	/**
	 * @see org.eclipse.jface.text.templates.TemplateCompletionProcessor#createProposal(org.eclipse.jface.text.templates.Template, org.eclipse.jface.text.templates.TemplateContext, org.eclipse.jface.text.IRegion, int)
	 */
	protected ICompletionProposal createProposal(Template template, TemplateContext context, IRegion region, int relevance) {
		// The context type shows variables only while super.apply inserts the template, and the
		// flag is switched off again afterwards.
		TemplateProposal proposal = new TemplateProposal(template, context, region, getImage(template), relevance)
		{
			/* (non-Javadoc)
			 * @see org.eclipse.jface.text.templates.TemplateProposal#apply(org.eclipse.jface.text.ITextViewer, char, int, int)
			 */
			public void apply(ITextViewer viewer, char trigger, int stateMask, int offset) {
				((ObvivexContextType)getContext().getContextType()).setShowVars(true);
				super.apply(viewer, trigger, stateMask, offset);
				((ObvivexContextType)getContext().getContextType()).setShowVars(false);
			}
			/* (non-Javadoc)
			 * @see org.eclipse.jface.text.templates.TemplateProposal#getAdditionalProposalInfo()
			 */
			public String getAdditionalProposalInfo() {
				if (imageRegistry.containsKey(getTemplate()))
					return null;
				return super.getAdditionalProposalInfo();
			}
		};
		return proposal;
	}

	/**
	 * Expects an already lowercased prefix; a null prefix skips store templates entirely, but
	 * getProposalList then returns every variable and paragraph.
	 */
	private ICompletionProposal[] computeStandardCompletionProposals(ITextViewer viewer, String prefix, int documentOffset)
	{
		imageRegistry.clear();
		Vector proposals = new Vector();
		if (prefix != null)
		{
			Template[] templates = getTemplates();
			if (templates != null)
			{
				for (int i = 0; i < templates.length; i++)
					if (templates[i].getName().toLowerCase().startsWith(prefix))
					{
						proposals.addElement(templates[i]);
						imageRegistry.put(templates[i], ObvivexEditorPlugin.getDefault().getImageProvider().getImage("/statement.gif"));
					}
			}
		}
		ProposalList pList = getProposalList(prefix,editor.getCurrFragment());
		for (int i = 0; i < pList.tokDesc.length; i++)
		{
			// Each variable or paragraph becomes a throwaway template in the procDivision context,
			// the id getContextType resolves, with the Proposal pattern as inserted text.
			Template t = new Template(pList.tokDesc[i].word, pList.tokDesc[i].desc, "com.obvivex.plugins.editor.procDivision", pList.tokDesc[i].pattern, true);
			proposals.addElement(t);
			imageRegistry.put(t,pList.tokDesc[i].image);
		}
		// Replaces the store array that getTemplates() cached in this field with the combined list
		// that the inherited call reads back.
		templates = new Template[proposals.size()];
		proposals.toArray(templates);
		return super.computeCompletionProposals(viewer, documentOffset);
	}

	/**
	 * Walks left over Java identifier characters and hyphens, so 'MOVE cust-name' yields
	 * 'cust-name', while ':' and '>' stop the walk, so 'obj:>ge' yields 'ge'. An offset past the
	 * document end, or a bad location, gives "".
	 */
	protected String extractPrefix(ITextViewer viewer, int offset) {
		int i= offset;
		IDocument document= viewer.getDocument();
		if (i > document.getLength())
			return "";

		try {
			while (i > 0) {
				char ch= document.getChar(i - 1);
				if ((ch != '-') && (!Character.isJavaIdentifierPart(ch)))
					break;
				i--;
			}

			return document.get(i, offset - i);

		} catch (BadLocationException e) {
			return "";
		}
	}

	/**
	 * Names are lowercased before the startsWith test, so varPosName must be lowercase; null
	 * matches everything and a null fragment yields an empty list. Sorted variables come first,
	 * then paragraphs in fragment order.
	 */
	protected ProposalList getProposalList(String varPosName, IsFragment fr)
	{
		ProposalList plist = new ProposalList();
		if (fr == null)
		{
			plist.tokDesc = new Proposal[0];
			return plist;
		}
		Vector proposals = new Vector();

		VarDecl[] vars = fr.getVariables();
		Arrays.sort(vars);
		for (int i = 0; i < vars.length; i++)
		{
			String vname = vars[i].getName();
			if (varPosName == null || vname.toLowerCase().startsWith(varPosName))
			{
				String qvname = vars[i].getQualifiedName();
				// A qualified variable inserts 'name of ' plus the qualified name with each hyphen
				// replaced by 'of'; an unqualified one inserts the name and a space.
				if (qvname != null)
					qvname = vname + " of " + qvname.replaceAll("-","of");
				else 
					qvname = vname + " ";
				proposals.addElement(
					new Proposal(vname, vars[i].getImage(),
					vars[i].getDescription(),
					qvname)
				);
				
			}
		}
		IsFragment [] paras = fr.getParagraphs();
		if (paras != null)
		{
			for (int i = 0; i < paras.length; i++)
				if (varPosName == null || paras[i].getName().toLowerCase().startsWith(varPosName))
					proposals.addElement(new Proposal(paras[i].getName(),
						ObvivexEditorPlugin.getDefault().getImageProvider().getImage("/paragraph.gif"),
						"paragraph",paras[i].getName()));
		}

		plist.tokDesc = new Proposal[proposals.size()];
		proposals.toArray(plist.tokDesc);
		return plist;
	}

	/**
	 * Whichever of the last space and the last ':>' comes later decides the mode. In 'MOVE
	 * obj:>get' the separator is later, so 'obj' is the receiver; in 'obj:>x MOVE cu' the space is
	 * later, so 'cu' is completed as a plain word. A line with neither, or an unresolved receiver,
	 * gets null.
	 */
	public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int documentOffset) {

		IDocument document = viewer.getDocument();
		IRegion lineInfo = null;
		String lineText = null;
		try
		{
			lineInfo = document.getLineInformationOfOffset(documentOffset);
			lineText = document.get(lineInfo.getOffset(),documentOffset - lineInfo.getOffset());
		}
		catch (BadLocationException ex)
		{
			return null;
		}

		int spIdx = lineText.lastIndexOf(' ');
		int mIdx = lineText.lastIndexOf(methodSeparator);

		if (spIdx == -1 && mIdx == -1)
			return null;
		if (spIdx > mIdx)
		{
			// A space as the last character means nothing is typed yet, so the null prefix lists
			// all variables and paragraphs.
			if (spIdx < lineText.length() - 1)
				return computeStandardCompletionProposals(viewer,lineText.substring(spIdx + 1).toLowerCase(),documentOffset);
			else
				return computeStandardCompletionProposals(viewer,null,documentOffset);
		}
		String varname = lineText.substring(0,mIdx);
		if (mIdx < lineText.length() - methodSeparatorLen)
			lineText = lineText.substring(mIdx + methodSeparatorLen);
		else
			lineText = "";
			
		// Drops a trailing argument list and keeps the last word: 'MOVE a(1)' becomes 'MOVE a',
		// then 'a'.
		varname = removeParenthesis(varname).trim();
		if ((spIdx = varname.lastIndexOf(' ')) >= 0)
			varname = varname.substring(spIdx + 1);
		if (varname.length() > 0)
		{
			if (varname.equalsIgnoreCase("self"))
			{
				getSelfObjectCompletions(lineText, documentOffset);
				return super.computeCompletionProposals(viewer, documentOffset);
			}
			else
				if (varname.equalsIgnoreCase("super"))
				{
					getSuperObjectCompletions(lineText, documentOffset);
					return super.computeCompletionProposals(viewer, documentOffset);
				}
				else
				{
					VarDecl vd = getVarDecl(varname);
					// Only variables declared as object references get member completions;
					// anything else falls through to null.
					if (vd != null && vd.isObjectReference())
					{
						getObjectCompletions(vd, lineText, documentOffset);
						return super.computeCompletionProposals(viewer, documentOffset);
					}
				}
		}

		return null;
	}

	protected VarDecl getVarDecl(String varname)
	{
		IsFragment fr = editor.getCurrFragment();
		if (fr != null)
			return fr.getVarDecl(varname.toLowerCase());
		return null;
	}
	
	private void getSelfObjectCompletions(String suffix, int offset)
	{
		getObjectCompletions(VarDecl.getSelfVarDecl(editor.getProgName()), suffix, offset);
	}

	private void getSuperObjectCompletions(String suffix, int offset)
	{
		// Without an inheritance clause the superclass is taken to be java.lang.Object.
		String inhClass = editor.getInheritsClass();
		if (inhClass == null)
			inhClass = "java.lang.Object";
		getObjectCompletions(VarDecl.getSuperVarDecl(inhClass), suffix, offset);
	}

	/**
	 * Uses the project's class loader for its current setting mode, or this plugin's loader when
	 * there is none. For the program being edited, it adds a loader rooted at the project
	 * directory plus the '-od=' option, read from the file's mode first, else the project's. A
	 * missing or option-false value leaves just the project root. If that load fails, the
	 * inherited class is loaded instead, and any other exception is swallowed.
	 */
	private void getObjectCompletions(VarDecl vd, String suffix, int offset)
	{
		try
		{
			Class cls = null;
			
			IProject project = editor.getProject();
			IResource res=(IResource)editor.getEditorInput().getAdapter(IResource.class);
			String fileCurrMode=PluginUtilities.getCurrentSettingMode(res);
			String projectCurrMode=PluginUtilities.getCurrentSettingMode(res.getProject());
			ClassLoader classLoader=PluginUtilities.getClassLoader(project,projectCurrMode);
			
			if(classLoader==null){
				classLoader=getClass().getClassLoader();
			}
			if(vd.getTypename().equals(editor.getProgName())){ //classe dichiarata nel file attuale
				try{
					String optionDir=null;
					if(fileCurrMode!=null){
						optionDir=PluginUtilities.getPersistentProperty(res,fileCurrMode, "-od=");
						if(optionDir==null){
							optionDir=PluginUtilities.getPersistentProperty(project,fileCurrMode, "-od=");
						}
					}else{
						optionDir=PluginUtilities.getPersistentProperty(project,projectCurrMode, "-od=");
					}
					
					if(optionDir==null ||optionDir.equals("___obvivex.option.false")){
						optionDir="";
					}
					optionDir=PluginUtilities.getProjectRootDir(project)+"/"+optionDir;
					classLoader=new URLClassLoader(new URL[]{new File(optionDir).toURI().toURL()},classLoader);
					cls=Class.forName(vd.getTypename(),true,classLoader);
				}catch(Exception ex){
					// fall back to the inherited class
					cls=Class.forName(editor.getInheritsClass(),true,classLoader);
				}
			}else{
				cls=Class.forName(vd.getTypename(),true,classLoader);
			}
				
			getObjectCompletions(cls, vd.isStatic(), suffix, offset);
		}
		catch (Exception ex) {}
	}
	
	/**
	 * Rebuilds templates from public fields and methods, inherited ones included, sorted by name.
	 * A static receiver keeps only static members but also gets constructors; an instance receiver
	 * sees both kinds, told apart by icon.
	 */
	private void getObjectCompletions(Class cls, boolean mustBeStatic, String suffix, int offset)
	{
		try
		{
			Field [] fields = cls.getFields();
			Arrays.sort(fields,memberComparator);
			Method [] methods = cls.getMethods();
			Arrays.sort(methods,memberComparator);
			Constructor [] constructs = cls.getConstructors();

			Vector templateList = new Vector();
			StringBuffer pattern = new StringBuffer();
			StringBuffer declClass = new StringBuffer();
			imageRegistry.clear();

			for (int i = 0; i < fields.length; i++)
			{
				boolean fieldMustBeStatic = Modifier.isStatic(fields[i].getModifiers());
				if (mustBeStatic && !fieldMustBeStatic)
					continue;
				// The shared buffers are emptied before each member so its description and pattern
				// hold only that member's text.
				declClass.delete(0, declClass.length());
				String tempName = PluginUtilities.toString(fields[i],declClass);
				// A field inserts just its name; methods and constructors insert the pattern
				// filled in by PluginUtilities.toString.
				Template t = new Template(tempName,declClass.toString(),"com.obvivex.plugins.editor.procDivision",fields[i].getName(),true);
				imageRegistry.put(t,
						ObvivexEditorPlugin.getDefault().getImageProvider().getImage(fieldMustBeStatic?"/static_field.png":"/public_field.gif"));
				templateList.addElement(t);
			}
			for (int i = 0; i < methods.length; i++)
			{
				boolean methodMustBeStatic = Modifier.isStatic(methods[i].getModifiers());
				if (mustBeStatic && !methodMustBeStatic)
					continue;
				declClass.delete(0, declClass.length());
				pattern.delete(0, pattern.length());
				String tempName = PluginUtilities.toString(methods[i],declClass,pattern);
				Template t = new Template(tempName,declClass.toString(),"com.obvivex.plugins.editor.procDivision",pattern.toString(),true);
				imageRegistry.put(t,
						ObvivexEditorPlugin.getDefault().getImageProvider().getImage(methodMustBeStatic?"/static_method.png":"/public_method.gif"));
				templateList.addElement(t);
			}
			if (mustBeStatic)
				for (int i = 0; i < constructs.length; i++)
				{
					declClass.delete(0, declClass.length());
					pattern.delete(0, pattern.length());
					String tempName = PluginUtilities.toString(constructs[i],declClass,pattern);
					Template t = new Template(tempName,declClass.toString(),"com.obvivex.plugins.editor.procDivision",pattern.toString(),true);
					imageRegistry.put(t,
						ObvivexEditorPlugin.getDefault().getImageProvider().getImage("/public_constr.gif"));
					templateList.addElement(t);
				}

			templates = new Template[templateList.size()];
			templateList.toArray(templates);
		}
		catch (Exception ex) { PluginUtilities.log(ex); }
	}

	public IContextInformation[] computeContextInformation(ITextViewer viewer, int documentOffset)
	{
		return null;
	}

	public char[] getCompletionProposalAutoActivationCharacters()
	{
		return new char[] { '>' };
	}
	
    /**
     * The shared procDivision context type is handed this editor before every use.
     */
    protected TemplateContextType getContextType(ITextViewer viewer, IRegion region)
    {
        ObvivexContextType contextType=(ObvivexContextType)ObvivexEditorPlugin.getDefault().getContextTypeRegistry().getContextType("com.obvivex.plugins.editor.procDivision");
        contextType.setEditor(editor);
        return contextType;
    }
	protected Image getImage(Template template)
	{
		return (Image)imageRegistry.get(template);
	}
	/**
	 * Returns an empty array until a completion path has stored templates.
	 */
	protected Template[] getTemplates(String contextTypeId)
	{
		return templates!=null?templates:new Template[] {};
	}
	/**
	 * Reloads the template store and, as a side effect, caches it in the templates field.
	 */
	private Template[] getTemplates()
	{
		templates=ObvivexEditorPlugin.getDefault().getTemplateStore().getTemplates();
		return templates;
	}
}
