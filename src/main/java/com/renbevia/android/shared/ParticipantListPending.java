/*
 * Plain subclass of ParticipantListBase; all storage and lookup behaviour is inherited.
 */
package com.renbevia.android.shared;

public class ParticipantListPending extends ParticipantListBase
{
	public ParticipantListPending()
	{
		super();
	}
}
