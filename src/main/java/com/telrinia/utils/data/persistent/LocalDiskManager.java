package com.telrinia.utils.data.persistent;

import java.io.IOException;
import java.util.Random;

/**
 * Singleton class that provides utilities for CollectionFile implementations
 * to store their data in a local disk cache instead of the network file system.
 * Given a root directory, it can be configured (Optionally) to create/walk
 * a directory structure within and return appropriate locations for CBFs to store themselves.
 */

public class LocalDiskManager {

	private static final String TMPDIRPREFIX = "t";
	private static LocalDiskManager instance= null;

	private Random r = new Random();
	private AbstractLocalDiskConfig diskConfig = new DefaultLocalDiskConfig(); 
	
	public static LocalDiskManager getInstance() {
		if (instance == null) {
			synchronized(LocalDiskManager.class) {
				if (instance == null) {
					instance = new LocalDiskManager();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Set the configuration for this local disk manager
	 * @param config configuration for this local disk
	 * @throws IOException could not initialize the local disk
	 */
	public void setConfig(AbstractLocalDiskConfig config) throws IOException  {
		// The config is stored before initialization, so it stays in place even if initLocalDisk
		// throws.
		diskConfig = config;
		diskConfig.initLocalDisk();
	}
	
	/**
	 * Get a temp disk dir set up for the given actual dir
	 * @param actualDir actual significance is the real dir on the real disk
	 * @return created local temp dir where files can be written as appropriate
	 */
	public IFile createTempDir (IFile actualDir) {
		IFile tmpDir = null;
		// Returns null when local disk is not used for actualDir. Callers treat null as "write
		// into actualDir".
		if (diskConfig.useLocalDisk(actualDir)) {
			IFile file = diskConfig.localDir();
			// Keeps drawing names until one does not exist yet.
			do {
				tmpDir = FileManager.getInstance().createFile(file, TMPDIRPREFIX + genRand());
			} while(tmpDir.exists());
			tmpDir.mkdir();
		}
		return tmpDir;
	}

	/**
	 * The default config never uses local disk, so this initialization does nothing.
	 */
	private LocalDiskManager() {
		//Initialize the default disk config; failures are ignored
		try	{diskConfig.initLocalDisk();}
		catch(IOException e) {}	
	}

	private int genRand() {
		long t = System.currentTimeMillis();

		t = t & 0x00FFFFFF; //get last 3 bytes
		// The low 24 bits of the current time in milliseconds are shifted left by 7 and joined
		// with 7 random bits, so the result fits in 31 bits and is never negative. For example, a
		// masked time of 1000 gives 128000 to 128127.
		return (int) (t << 7) | (r.nextInt(128));
	}
}
