package com.obvivex.plugins.editor.tests;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/** Finding and working the controls of the plug-in's pages and dialogs, as a user would. */
class Widgets
{
	/** The controls under parent (depth first) of the class that pass the test. */
	static <T extends Control> List<T> all(Composite parent, Class<T> type, Predicate<T> test)
	{
		List<T> result = new ArrayList<>();
		for (Control c : parent.getChildren())
		{
			// Preorder: a matching composite comes before its own children.
			if (type.isInstance(c) && test.test(type.cast(c)))
				result.add(type.cast(c));
			if (c instanceof Composite)
				result.addAll(all((Composite) c, type, test));
		}
		return result;
	}

	static <T extends Control> T first(Composite parent, Class<T> type, Predicate<T> test)
	{
		List<T> l = all(parent, type, test);
		// Fails instead of returning null.
		if (l.isEmpty())
			throw new AssertionError("no " + type.getSimpleName() + " found");
		return l.get(0);
	}

	static Button button(Composite parent, String text)
	{
		// Exact text, so a mnemonic "&" must be included.
		return first(parent, Button.class, b -> text.equals(b.getText()));
	}

	/** The control that follows the label whose text starts so (a field and its label). */
	static Control afterLabel(Composite parent, String label)
	{
		Label l = first(parent, Label.class, x -> x.getText().startsWith(label));
		List<Control> siblings = Arrays.asList(l.getParent().getChildren());
		// The next sibling under the same parent; the label must not be the last child.
		return siblings.get(siblings.indexOf(l) + 1);
	}

	/**
	 * Selects the widget as a click does (check boxes and radio buttons change state first). SWT
	 * only logs what a listener throws, so an error logged from the plug-in's code fails the click.
	 */
	static void click(Widget w)
	{
		List<IStatus> errors = new ArrayList<>();
		ILogListener log = (status, plugin) -> {
			// Only errors carrying an exception that a plug-in listener threw.
			if (status.getSeverity() == IStatus.ERROR && status.getException() != null && thrownByListener(status.getException()))
				errors.add(status);
		};
		Platform.addLogListener(log);
		try
		{
			if (w instanceof Button && (w.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0)
				((Button) w).setSelection((w.getStyle() & SWT.RADIO) != 0 || !((Button) w).getSelection());
			w.notifyListeners(SWT.Selection, new Event());
		}
		finally
		{
			// Removed in finally so later log entries are not collected.
			Platform.removeLogListener(log);
		}
		if (!errors.isEmpty())
			throw new AssertionError(errors.get(0).getException().toString(), errors.get(0).getException());
	}

	/** Clicks a widget that opens modal dialogs worked by {@link #onShell}; fails if their work failed. */
	static void clickOpening(Widget w)
	{
		// Cleared so a failure from an earlier dialog is not reported here.
		shellFailure = null;
		click(w);
		if (shellFailure != null)
			throw new AssertionError("in a dialog: " + shellFailure, shellFailure);
	}

	/**
	 * True when a listener of the plug-in threw it while an event was sent (not a runnable posted
	 * earlier with asyncExec that happened to run meanwhile).
	 */
	private static boolean thrownByListener(Throwable t)
	{
		boolean own = false;
		// Scans from the innermost frame. A plug-in frame before EventTable means a listener
		// threw; RunnableLock or Synchronizer means a posted runnable.
		for (StackTraceElement f : t.getStackTrace())
		{
			String c = f.getClassName();
			if (c.startsWith("com.obvivex.plugins.editor.") && !c.startsWith("com.obvivex.plugins.editor.tests."))
				own = true;
			else if (c.equals("org.eclipse.swt.widgets.EventTable"))
				return own;
			else if (c.equals("org.eclipse.swt.widgets.RunnableLock") || c.equals("org.eclipse.swt.widgets.Synchronizer"))
				return false;
		}
		return false;
	}

	/** Presses the dialog button of the given IDialogConstants id (OK = Apply and Close in preference dialogs). */
	static void press(Shell shell, int id)
	{
		// JFace dialog buttons carry their id as data.
		click(first(shell, Button.class, b -> Integer.valueOf(id).equals(b.getData())));
	}

	static void ok(Shell shell)
	{
		press(shell, IDialogConstants.OK_ID);
	}

	/**
	 * Static, so only one clickOpening can be tracked at a time.
	 */
	private static Throwable shellFailure;

	/**
	 * Runs the action once a shell with this title is open; for a modal dialog the code under test
	 * is about to open, so its event loop runs the action. A failure closes the shell and is thrown
	 * by {@link #clickOpening}.
	 */
	static void onShell(String title, Consumer<Shell> action)
	{
		Display display = Display.getCurrent();
		// Polls every 50 ms for up to 200 tries, about 10 s, then gives up silently.
		display.timerExec(50, new Runnable()
		{
			int tries;

			public void run()
			{
				for (Shell s : display.getShells())
					if (!s.isDisposed() && s.isVisible() && title.equals(s.getText()))
					{
						try
						{
							action.accept(s);
						}
						catch (Throwable t)
						{
							shellFailure = t;
							// Closing ends the modal loop so the code that opened it returns.
							if (!s.isDisposed())
								s.close();
						}
						// Acts on the first matching shell only, once.
						return;
					}
				if (++tries < 200)
					display.timerExec(50, this);
			}
		});
	}

	static void deleteProjects(String prefix) throws CoreException
	{
		for (IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects())
			if (p.getName().startsWith(prefix))
				p.delete(true, null);
	}
}
