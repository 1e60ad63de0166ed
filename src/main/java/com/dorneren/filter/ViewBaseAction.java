/*
 * Declares the show and hide calls that filter views implement.
 */
package com.dorneren.filter;

public interface ViewBaseAction {
	
	public void showMenu();
	public void hideMenu();
}
