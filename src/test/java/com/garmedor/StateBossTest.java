/*
 * Builds a small application from DocBoss, ScriptBoss and a StateBoss saved to a temp file. It
 * checks that a document whose view fails on restore is quarantined for the running version and
 * comes back without an open view on the next start. It also checks that history exported and then
 * imported reads the same.
 */
package com.garmedor;

import static org.junit.jupiter.api.Assertions.*;

import com.garmedor.interfaces.IApp;
import com.garmedor.interfaces.IDeltaDoc;
import com.garmedor.interfaces.IDocBoss;
import com.garmedor.interfaces.IScriptBoss;
import com.garmedor.interfaces.IStateBoss;
import com.garmedor.interfaces.IViewBoss;
import com.garmedor.product.application.internal.Application;
import com.garmedor.script.Role;
import com.garmedor.script.ScriptBoss;
import com.garmedor.ui.DeltaView;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StateBossTest {

	@TempDir
	Path dir;

	@Test
	void documentThatThrowsWhenViewedIsQuarantinedForThisVersion() throws Exception {
		// Every call on this view boss throws, so restoring any document's view fails.
		IViewBoss broken = (IViewBoss) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IViewBoss.class }, (proxy, method, args) -> {
					throw new IllegalStateException("cannot view");
				});
		IApp app = app(broken);
		IDeltaDoc doc = app.docBoss().create(sides("a.txt", "b.txt"), null);
		doc.setHasOpenView(true);
		// the restore step of Application.openResources, one per UI turn
		Method restore = Application.class.getDeclaredMethod("scheduleNextRestore", Display.class, IApp.class,
				List.class, int.class, Consumer.class, RestoreQuarantine.class);
		// The method is private, so setAccessible is needed before invoke. The parameter types
		// above must match its signature exactly, or getDeclaredMethod throws.
		restore.setAccessible(true);
		// A one-slot array lets the lambda count calls, since a captured local int must be
		// effectively final.
		int[] loaded = new int[1];
		Display display = Display.getDefault();
		restore.invoke(new Application(), display, app, List.of(doc), 0, (Consumer<DeltaView>) v -> loaded[0]++,
				((StateBoss) app.stateBoss()).restoreQuarantine());
		// Runs queued UI tasks until none is left, so the scheduled restore steps finish before
		// the count is checked.
		while (display.readAndDispatch()) {
		}
		// The consumer still runs once for the document whose view failed.
		assertEquals(1, loaded[0]);

		IApp next = app(broken); // the next start reads the state saved by the quarantine
		RestoreQuarantine quarantine = ((StateBoss) next.stateBoss()).restoreQuarantine();
		// The quarantine is keyed by document id and version: 1.0.0 is the version app reports, so
		// version 1.0.1 would try the document again.
		assertTrue(quarantine.isQuarantined(doc.getId(), "1.0.0"));
		assertFalse(quarantine.isQuarantined(doc.getId(), "1.0.1"));
		// The restored document no longer claims an open view.
		assertFalse(next.docBoss().get(doc.getName()).getHasOpenView());
	}

	@Test
	void exportThenImportGivesTheSameHistory() throws Exception {
		IApp app = app(null);
		app.docBoss().create(sides("a.txt", "b.txt"), null).setLastUsed(1000);
		Map<Role, UriInfo> three = sides("c.txt", "d.txt");
		three.put(Role.REF, new UriInfo(dir.resolve("base.txt").toString()));
		three.get(Role.ONE).setTitle("mine");
		app.docBoss().create(three, new UriInfo(dir.resolve("merged.txt").toString())).setLastUsed(2000);
		String before = history(app.docBoss());
		StateBoss state = (StateBoss) app.stateBoss();
		state.exportHistory(dir.resolve("history"));
		// Clearing leaves the import alone to bring back both documents, the two-way one and the
		// titled three-way one with merged output.
		app.docBoss().clear();
		state.importHistory(dir.resolve("history"));
		assertEquals(before, history(app.docBoss()));
	}

	private Map<Role, UriInfo> sides(String one, String two) {
		Map<Role, UriInfo> sides = new EnumMap<>(Role.class);
		sides.put(Role.ONE, new UriInfo(dir.resolve(one).toString()));
		sides.put(Role.TWO, new UriInfo(dir.resolve(two).toString()));
		return sides;
	}

	/**
	 * Each document becomes its name, display name, merged output and last use, and sorting makes
	 * the string independent of the order all() returns.
	 */
	private static String history(IDocBoss docs) {
		return docs.all().stream().sorted()
				.map(doc -> doc.getName() + " " + doc.displayName() + " " + doc.merged() + " " + doc.lastUsed()).toList()
				.toString();
	}

	/** An application of version 1.0.0 whose state is the file "state" of dir. */
	private IApp app(IViewBoss viewBoss) {
		IDocBoss docs = new DocBoss();
		IScriptBoss scripts = new ScriptBoss();
		// The StateBoss needs the app and the app returns the StateBoss, so a one-slot array
		// breaks the cycle; the anonymous IApp reads state[0] once it is filled.
		StateBoss[] state = new StateBoss[1];
		IApp app = new IApp() {
			public IDocBoss docBoss() {
				return docs;
			}

			public IViewBoss viewBoss() {
				return viewBoss;
			}

			public IScriptBoss scriptBoss() {
				return scripts;
			}

			public IStateBoss stateBoss() {
				return state[0];
			}

			public String version() {
				return "1.0.0";
			}
		};
		// Two apps built on the same dir share this state file, which is how the second app in the
		// quarantine test reads what the first one saved.
		state[0] = new StateBoss(dir.resolve("state"), () -> app);
		return app;
	}
}
