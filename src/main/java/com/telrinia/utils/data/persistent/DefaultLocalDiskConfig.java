/*
 * Disables local-disk caching, so createTempDir returns null and writers use the collection
 * directory.
 */
package com.telrinia.utils.data.persistent;

public class DefaultLocalDiskConfig extends AbstractLocalDiskConfig {

	public boolean useLocalDisk(IFile actualDir) {
		return false;
	}

	public IFile localDir() {
		return null;
	}
}
