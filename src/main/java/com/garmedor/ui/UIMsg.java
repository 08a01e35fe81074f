/*
 * Holds the UI's translated texts as static strings that Eclipse NLS fills when the class is first
 * loaded. Callers read a field directly, and texts with placeholders are formatted with NLS.bind,
 * as DeltaController does for its status-line summaries.
 */
package com.garmedor.ui;

import org.eclipse.osgi.util.NLS;

public class UIMsg extends NLS {

	static {
		// NLS.initializeMessages reads the properties bundle whose base name is this class's full
		// name and sets each public static String field to the value of the key with the same
		// name. A field renamed without its key therefore loses its text. This runs once, before
		// any field can be read.
		NLS.initializeMessages(UIMsg.class.getName(), UIMsg.class);
	}

	/**
	 * The class holds only static fields and is never instantiated.
	 */
	private UIMsg() {
	}

	public static String CopyMoveAction_text;
	public static String FileComparisonTopAction_text;
	public static String FolderComparisonTopAction_text;
	public static String SwapTopAction_text;
	public static String ScriptTopAction_text;
	public static String AddonInfo_reminder;
	public static String AddonInfo_expiredTitle;
	public static String AddonInfo_expired;
	/**
	 * WelcomeEditorInput.getName returns this text, so it is the name shown for the Welcome
	 * editor.
	 */
	public static String WelcomeEditor_title;
	public static String WelcomeEditor_text;
	public static String OutOfMemory_title;
	public static String OutOfMemory_message;
	/**
	 * DeltaController.summary binds two arguments: {0} is the number of deltas and {1} the number
	 * of conflicts among them.
	 */
	public static String Summary_text;
	/**
	 * DeltaController.summary binds four arguments, the folder entry counts in FolderEntry.Status
	 * ordinal order, so {0} to {3} must follow that order.
	 */
	public static String Summary_folders;
	public static String Script_untitled;
	public static String Script_error;
	public static String Script_console;
	public static String Script_noEditor;
	public static String ScriptGallery_title;
	public static String ScriptGallery_message;
	public static String Workflows_none;
	public static String DeltaOp_failed;
	public static String DeltaOp_url;
	public static String Report_writeFailed;
	public static String Report_notReport;
	public static String Summary_lines;
	public static String Print_failed;
	public static String PageSetup_margins;
	public static String PageSetup_portrait;
	public static String PageSetup_landscape;
	public static String Preview_page;
	public static String Preview_previous;
	public static String Preview_next;
	public static String Preview_print;
	public static String Prefs_launchMru;
	public static String Prefs_showWelcome;
	public static String Prefs_checkForUpdates;
	public static String Prefs_toolbarLabels;
	public static String Prefs_locale;
	public static String Prefs_systemLocale;
	public static String Prefs_theme;
	public static String Prefs_themeSystem;
	public static String Prefs_themeDark;
	public static String Prefs_defaultsTitle;
	public static String Prefs_defaults;
	public static String Browser_title;
	public static String Browser_failed;
	public static String About_title;
	public static String About_text;
	public static String License_title;
	public static String License_prompt;
	public static String License_refused;
	public static String License_queued;
	public static String License_received;
	public static String Update_title;
	public static String Update_available;
	public static String Update_none;
	public static String Update_failed;
	public static String History_open;
	public static String History_remove;
	public static String History_clear;
	public static String History_ioError;
	public static String DeltaDoc_cannotRead;
	public static String DeltaDoc_notFound;
	public static String DeltaDoc_folderJob;
	public static String DeltaView_name;
	public static String DeltaView_status;
	public static String DeltaView_same;
	public static String DeltaView_changed;
	public static String DeltaView_onlyLeft;
	public static String DeltaView_onlyRight;
	public static String DeltaView_saveFailed;
	public static String DeltaView_findTitle;
	public static String DeltaView_findMessage;
	public static String DocBoss_saveTitle;
	public static String DocBoss_saveMessage;
	public static String CompareAction_left;
	public static String CompareAction_right;
}
