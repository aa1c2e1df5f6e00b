/*
 * Keeps an ArrayList of Participant that is re-sorted by user name, ignoring case, after each add
 * and each remove. Access is guarded by synchronizing on the list itself. Lookups by URL, host,
 * name or id walk it under that lock. The Has* methods return an index or -1, and the Contains*
 * methods turn that into a boolean.
 */
package com.renbevia.android.shared;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public abstract class ParticipantListBase
{
	/**
	 * Also the lock object for every synchronized block here; GetQueue returns this live list
	 * without taking the lock.
	 */
	private ArrayList<Participant> queue = new ArrayList<Participant>();

	public ParticipantListBase()
	{
	}

	public ArrayList<Participant> GetQueue()
	{
		return queue;
	}
	
	/**
	 * Sorts in place with ParticipantNameComparator; the add and remove methods call it while
	 * holding the queue lock.
	 */
	public void SortListByName()
	{
		Collections.sort(queue, new ParticipantNameComparator());
	}

	public void AddParticipant(Participant object)
	{
		// Duplicates are judged by name ignoring case, so adding "ann" while "Ann" is present
		// changes nothing.
		if (!ContainsParticipantByName(object.GetUserName()))
		{
			synchronized (queue)
			{
				queue.add(object);
				
				SortListByName();
			}
		}
	}

	/**
	 * Each Contains* method is true exactly when its Has* counterpart returns an index other than
	 * -1.
	 */
	public boolean ContainsParticipantByURL(String url)
	{
		return -1 != HasParticipantByURL(url) ? true : false;
	}

	public boolean ContainsParticipantByIP(String host)
	{
		return -1 != HasParticipantByIP(host) ? true : false;
	}
			
	public boolean ContainsParticipantByName(String name)
	{
		return -1 != HasParticipantByName(name) ? true : false;
	}

	public boolean ContainsParticipantById(String id)
	{
		return -1 != HasParticipantById(id) ? true : false;
	}

	@SuppressLint("DefaultLocale")
	public void RemoveParticipant(Participant object)
	{
		synchronized (queue)
		{
			for (int cnt=0; cnt<queue.size(); cnt++)
			{
				Participant part = queue.get(cnt);

				// A participant matches on id ignoring case, or on name with spaces removed and
				// case ignored, so "Ann Lee" matches "annlee".
				if (part.GetUserId().equalsIgnoreCase(object.GetUserId()) ||
						part.GetUserName().replace(" ", "").equalsIgnoreCase(object.GetUserName().replace(" ", "")))
					queue.remove(cnt);
			}

			SortListByName();
		}
	}

	public void RemoveParticipant(int index)
	{
		synchronized (queue)
		{
			// The index must be in range; otherwise ArrayList.remove throws.
			queue.remove(index);
			
			SortListByName();
		}
	}

	public void RemoveAllParticipants()
	{
		synchronized (queue)
		{
			queue.clear();
		}
	}

	public int GetListLength()
	{
		int toRet = 0;
		
		synchronized (queue)
		{
			toRet = queue.size();
		}
		
		return toRet;
	}

	/**
	 * An out-of-range position prints the exception and returns null instead of throwing.
	 */
	public Participant GetParticipant(int position)
	{
		Participant toRet = null;
		
		try
		{
			synchronized (queue)
			{
				toRet = queue.get(position);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return toRet;
	}
	
	/**
	 * Returns the first participant whose name equals the argument ignoring case, or null.
	 */
	public Participant GetParticipant(String name)
	{
		synchronized (queue)
		{
			for (int cnt=0; cnt<queue.size(); cnt++)
			{
				Participant part = queue.get(cnt);

				if (part.GetUserName().equalsIgnoreCase(name))
				{
					return queue.get(cnt);
				}
			}
			
			return null;
		}
	}

	public int HasParticipantByURL(String url)
	{
		synchronized (queue)
		{
			try
			{
				for (int cnt=0; cnt<queue.size(); cnt++)
				{
					Participant part = queue.get(cnt);

					if (url.substring(1).equalsIgnoreCase(part.GetURL().substring(0, part.GetURL().indexOf(":"))))
						return cnt;
				}
			}
			catch (Exception ex)
			{
			}

			return -1;
		}
	}

	public int HasParticipantByIP(String host)
	{
		synchronized (queue)
		{
			try
			{
				for (int cnt=0; cnt<queue.size(); cnt++)
				{
					Participant part = queue.get(cnt);

					if (host.equalsIgnoreCase(part.GetURL().substring(0, part.GetURL().lastIndexOf(":")+1)))
						return cnt;
				}
			}
			catch (Exception ex)
			{
			}

			return -1;
		}
	}

	public int HasParticipantByName(String name)
	{
		synchronized (queue)
		{
			try
			{
				for (int cnt=0; cnt<queue.size(); cnt++)
				{
					Participant part = queue.get(cnt);

					// A null name throws inside the try and yields -1.
					if (name.equalsIgnoreCase(part.GetUserName()))
						return cnt;
				}
			}
			catch (Exception ex)
			{
			}

			return -1;
		}
	}

	public int HasParticipantById(String id)
	{
		synchronized (queue)
		{
			try
			{
				for (int cnt=0; cnt<queue.size(); cnt++)
				{
					Participant part = queue.get(cnt);

					if (id.equalsIgnoreCase(part.GetUserId()))
						return cnt;
				}
			}
			catch (Exception ex)
			{
			}

			return -1;
		}
	}

	public class ParticipantNameComparator implements Comparator<Participant>
	{
		@Override
		public int compare(Participant lhs, Participant rhs)
		{
			// Case-insensitive order, so "bob" sorts before "Carl".
			return lhs.GetUserName().compareToIgnoreCase(rhs.GetUserName());
		}
	}
}
