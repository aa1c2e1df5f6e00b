/*
 * Makes ParticipantListBase instantiable under this name without changing its behaviour.
 */
package com.renbevia.android.shared;

public class ParticipantListShowing extends ParticipantListBase
{
	public ParticipantListShowing()
	{
		super();
	}
}
