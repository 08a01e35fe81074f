/*
 * Holds localized UI strings for the application. The static initializer fills each public static
 * String field from the message bundle named after the class. It then loads a second bundle whose
 * name joins the package, "Constructed" and the simple class name, and constructedKeyBundle
 * returns that bundle.
 */
package com.garmedor.product.application.internal;

import com.norvabex.ClassUtil;

import java.util.ResourceBundle;

import org.eclipse.osgi.util.NLS;

public class Msg extends NLS {

	private static ResourceBundle constructedKeys;
	static {
		Class<Msg> clazz = Msg.class;
		// NLS matches each public static String field to a bundle key of the same name, so a field
		// and its key must keep identical names.
		NLS.initializeMessages( clazz.getName(), clazz);
		constructedKeys = ResourceBundle.getBundle(ClassUtil.getPackageName(clazz)+".Constructed"+ClassUtil.getSimpleName(clazz));
	}
	
	public static ResourceBundle constructedKeyBundle() {
		return constructedKeys;
	}
	
	private Msg() {
	}
	

	public static String ExceptionHandler_generalError;
	public static String HelpAction_search;
	public static String Workbench_edit;
	public static String Workbench_file;
	public static String Workbench_help;
	public static String Workbench_navigate;
	public static String Workbench_shortcuts;
	public static String Workbench_window;
	public static String Workbench_welcome;
	public static String WorkbenchWindow_shellTitle;

	public static String Workbench_exitWithRunningComparisons_title;
	public static String Workbench_exitWithRunningComparisons_message;
	public static String Workbench_exitWithRunningComparisons_stopAndQuit;
}
