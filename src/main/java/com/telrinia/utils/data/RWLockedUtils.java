/*
 * Takes or releases reader or writer locks on objects that implement RWLocked and ignores any
 * other object, so callers can lock without checking the type.
 */
package com.telrinia.utils.data;

import java.util.List;
import java.util.SortedSet;

public class RWLockedUtils
{
	public static void rLock(SortedSet set)
	{
		if (set instanceof RWLocked)
			((RWLocked)set).readerLock();
	}

	public static void rUnlock(SortedSet set)
	{
		if (set instanceof RWLocked)
			((RWLocked)set).readerUnlock();
	}

	public static void wLock(SortedSet set)
	{
		if (set instanceof RWLocked)
			((RWLocked)set).writerLock();
 	}

	public static void wUnlock(SortedSet set)
	{
		if (set instanceof RWLocked)
			((RWLocked)set).writerUnlock();
	}

	/**
	 * Locks are taken in list order, and the list unlock methods release in that same order rather
	 * than reversed.
	 */
	public static void rLock(List sets)
	{
		for (Object set : sets)
		{
			if (set instanceof RWLocked)
				((RWLocked)set).readerLock();
		}
	}

	public static void rUnlock(List sets)
	{
		for (Object set: sets)
		{
			if (set instanceof RWLocked)
				((RWLocked)set).readerUnlock();
		}
	}

	public static void wLock(List sets)
	{
		for (Object set: sets)
		{
			if (set instanceof RWLocked)
				((RWLocked)set).writerLock();
		}
	}

	public static void wUnlock(List sets)
	{
		for (Object set : sets)
		{
			if (set instanceof RWLocked)
				((RWLocked)set).writerUnlock();
		}
	}

}
