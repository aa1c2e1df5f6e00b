/*
 * Declares no members of its own, so it behaves exactly like ParticipantListBase.
 */
package com.renbevia.android.shared;

public class ParticipantListOnline extends ParticipantListBase
{
	public ParticipantListOnline()
	{
		super();
	}
}
