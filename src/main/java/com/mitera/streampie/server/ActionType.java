/*
 * Pairs each action with a one-character key kept in a private field.
 */
package com.mitera.streampie.server;

public enum ActionType
{
	HEARTBEAT('b'),
	CONNECTY('c');
	
	private char key;
	
	private ActionType(char key)
	{
		this.key = key;
	}

}
