/*
 * Contract for anything that can open and close a menu.
 */
package com.slidingmenu.lib;

public interface MenuControlInterface {
	public void openMenu();

	public void closedMenu();
}
