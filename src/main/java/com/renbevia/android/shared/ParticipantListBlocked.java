/*
 * Instantiable ParticipantListBase that adds nothing; sorting, locking and lookups are inherited.
 */
package com.renbevia.android.shared;

public class ParticipantListBlocked extends ParticipantListBase
{
	public ParticipantListBlocked()
	{
		super();
	}
}
