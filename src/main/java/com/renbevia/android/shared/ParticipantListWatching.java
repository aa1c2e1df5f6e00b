/*
 * A ParticipantListBase subclass whose only member is a no-argument constructor calling super.
 */
package com.renbevia.android.shared;

public class ParticipantListWatching extends ParticipantListBase
{
	public ParticipantListWatching()
	{
		super();
	}
}
