package com.aldenor.orpheodroidui.menu;

/**
 * What the menu fragments ask of the activity that holds them (MenuActivity).
 */
public interface IMenuActivity
{
	boolean openStop(String tourUUID, String stopUUID);
}
