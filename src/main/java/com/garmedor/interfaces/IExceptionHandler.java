package com.garmedor.interfaces;

/**
 * A handler that may take a throwable. False leaves it to others.
 */
public interface IExceptionHandler {

	/** @return true when the throwable was handled */
	boolean handleException(Throwable t);
}
