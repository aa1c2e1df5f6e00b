/*
 * Holds one node of a directory tree with its name, its parent, its child nodes and a flag saying
 * pictures were found. Children are looked up by exact name, and the flag can only be switched on.
 */
package com.renbevia.android.ui;

import java.util.ArrayList;
import java.util.Iterator;

public class Directory {
	
	private String mName;
	private Directory mParentDirectory;
	private ArrayList<Directory> mSubdirectories;
	private boolean mHasPictures;
	
	/**
	 * Node of a directory tree.
	 * @param name	name of current subdirectory 
	 * @param parentDirectory parent directory, or null for the root
	 */
	public Directory(String name, Directory parentDirectory) {
		// Every node starts with no pictures and no children.
		mHasPictures = false;
		mSubdirectories = new ArrayList<Directory>();
		mName = name;
		mParentDirectory = parentDirectory;
	}
	
	public String getName() {
		return mName;
	}
	
	public Directory getParentDirectory() {
		if (mParentDirectory != null) {
			// Returns the stored parent; the root gives null.
			return mParentDirectory;
		} else {
			return null;
		}
	}
	
	public void addSubdirectory(Directory directory) {
		// No duplicate check, so two children can share a name.
		mSubdirectories.add(directory);
	}
	
	/**
	 * Linear search with a case-sensitive match that returns the first child with this name, or
	 * null if there is none.
	 */
	public Directory getSubdirectory(String name) {
		Iterator<Directory> iterator = mSubdirectories.iterator();
		Directory result = null;
		while (iterator.hasNext()) {
			Directory directory = iterator.next();
			if (directory.getName().equals(name)) {
				result = directory;
				break;
			}
		}
		return result;
	}
	
	public int getNumberOfSubDirectories() {
		return mSubdirectories.size();
	}
	
	/**
	 * There is no way to reset the flag, so once it is set it stays true.
	 */
	public void setHasPicturesToPositive() {
		mHasPictures = true;
	}
	
	public boolean containsPictures() {
		return mHasPictures;
	}

}
