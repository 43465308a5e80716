/*
 * Checked exception adding nothing but a fixed serialVersionUID.
 */
package com.pelvavex.android.onlineexamination.kaoyan.utils;

public class OffNetException extends Exception {

	private static final long serialVersionUID = 1L;

}
