package com.aldenor.orpheodroidui.menu;

/**
 * A menu page that sets up the action bar (title, back button) for itself when it is shown.
 */
public interface IMenuActionBar
{
	void updateActionBar();
}
