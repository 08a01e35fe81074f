package com.garmedor.ui.actions;

import com.garmedor.App;
import com.garmedor.Msg;
import com.garmedor.script.ScriptBoss;
import com.garmedor.ui.UIMsg;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.osgi.framework.FrameworkUtil;

/** Lists the sample scripts of the bundle (scripts/*.js); the chosen one is copied to the instance area and opened. */
public class ScriptGalleryAction extends Action {

	private final IWorkbenchWindow window;

	public ScriptGalleryAction(IWorkbenchWindow window) {
		this.window = window;
		setId("scriptGallery");
		DeltaAction.applyTexts(this, Msg.constructedKeyBundle(), getId() + ".");
	}

	/**
	 * The label provider passes elements as Object, so the URL is cast here and its last path
	 * segment is taken, e.g. /scripts/diff.js gives diff.js.
	 */
	private static String name(Object url) {
		String path = ((URL) url).getPath();
		return path.substring(path.lastIndexOf('/') + 1);
	}

	@Override
	public void run() {
		ElementListSelectionDialog dialog = new ElementListSelectionDialog(window.getShell(), new LabelProvider() {
			@Override
			public String getText(Object url) {
				return name(url);
			}
		});
		dialog.setTitle(UIMsg.ScriptGallery_title);
		dialog.setMessage(UIMsg.ScriptGallery_message);
		// With recurse set to false only the top level of scripts is listed, and Collections.list
		// turns the returned Enumeration into an array for the dialog.
		dialog.setElements(Collections.list(FrameworkUtil.getBundle(getClass()).findEntries("scripts", "*.js", false))
				.toArray());
		if (dialog.open() != Window.OK)
			return;
		URL sample = (URL) dialog.getFirstResult();
		Path copy = ScriptBoss.instanceFolder("scripts").resolve(name(sample));
		// An existing copy is never overwritten.
		if (!Files.exists(copy)) {
			try (InputStream in = sample.openStream()) {
				Files.copy(in, copy);
			} catch (IOException ex) {
				// run cannot throw a checked exception, so a failed copy is rethrown unchecked.
				throw new UncheckedIOException(ex);
			}
		}
		App.instance().scriptBoss().openScript(copy.toString(), true);
	}
}
