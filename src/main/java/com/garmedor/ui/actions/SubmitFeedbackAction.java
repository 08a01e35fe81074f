package com.garmedor.ui.actions;

import org.eclipse.ui.IWorkbenchWindow;

/** Help > Submit Feedback: a mail to the product property submitFeedbackUrl (mailto:). */
public class SubmitFeedbackAction extends OpenUrlAction {

	public SubmitFeedbackAction(IWorkbenchWindow window) {
		super("submitFeedback");
	}
}
