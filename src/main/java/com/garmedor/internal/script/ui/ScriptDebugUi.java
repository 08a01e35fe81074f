package com.garmedor.internal.script.ui;

import com.garmedor.script.ScriptDoc;
import com.garmedor.ui.UIMsg;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

/** The Console of the scripts: their print output and (in red) their errors. */
public final class ScriptDebugUi {

	private static final ScriptDebugUi INSTANCE = new ScriptDebugUi();

	private MessageConsole console;

	private ScriptDebugUi() {
	}

	public static ScriptDebugUi get() {
		return INSTANCE;
	}

	/** Creates the Console once and hands its streams to the scripts; on the UI thread. */
	public synchronized void install() {
		if (console != null)
			return;
		console = new MessageConsole(UIMsg.Script_console, null);
		ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] { console });
		MessageConsoleStream out = console.newMessageStream();
		MessageConsoleStream err = console.newMessageStream();
		out.setActivateOnWrite(true); // shows the Console when a script writes
		err.setActivateOnWrite(true);
		err.setColor(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
		ScriptDoc.setStreams(new PrintStream(out, true, StandardCharsets.UTF_8),
				new PrintStream(err, true, StandardCharsets.UTF_8));
	}

	/** Shows the Console view with the scripts' console. */
	public void show() {
		install();
		ConsolePlugin.getDefault().getConsoleManager().showConsoleView(console);
	}
}
