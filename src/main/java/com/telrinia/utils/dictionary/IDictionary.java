package com.telrinia.utils.dictionary;

/**
 * Two-way mapping between values and integer ids; each value maps to one id and each id to one
 * value.
 */
public interface IDictionary<Type> {
	
	// Get id and return null if the mapping does not exist.
	public Integer	getId(Type aValue);
	public Type		getValue(int aId);
	
	// Suggest a mapping and return an mapped Id. If mapping already exists,
	// then return mapped Id and do not create a new mapping.
	public Integer	suggestId(Type aValue);
	
	// Remove the mapping from both side of dictionary.
	public void		remove(Type aValue);
	public void		remove(int aId);
	
	// return the maximum id in the dictionary
	public int		maxId();
	
	// return the minimum id in the dictionary
	public int		minId();
	
	// Look up the id of a value without creating a mapping.
	public Integer	lookupId(Type aValue);
}
