/*
 * Concrete ParticipantListBase with no added behaviour; everything comes from the base.
 */
package com.renbevia.android.shared;

public class AllParticipantsList extends ParticipantListBase
{
	public AllParticipantsList()
	{
		super();
	}
}
