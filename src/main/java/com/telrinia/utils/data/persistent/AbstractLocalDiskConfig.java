package com.telrinia.utils.data.persistent;

import java.io.IOException;
import java.security.InvalidParameterException;

public abstract class AbstractLocalDiskConfig {

	public AbstractLocalDiskConfig() {
		super();
	}

	/**
	 * initLocalDisk calls this with null to ask whether local disk is used at all, so
	 * implementations must accept null.
	 */
	public abstract boolean useLocalDisk(IFile actualDir);

	public abstract IFile localDir();

	/**
	 * Init function called to setup any of the disk 
	 * 
	 * @throws IOException 
	 */
	public void initLocalDisk() throws IOException {
		if (useLocalDisk(null)) {
			IFile dir = localDir();
			if (!dir.isDirectory()) {
				// mkdir creates only the last path level, so the parent must already exist.
				if (! dir.mkdir())
					throw new InvalidParameterException(dir.toString() + " can not be created");
			}
			// listfiles will throw exception if file does not exist
			IFile[] fileList = FileManager.getInstance().listFiles(dir);
			//on startup delete all existing files and directories
			for( IFile f : fileList ){
				// Every init empties the local directory, which removes temp directories left by
				// earlier runs along with anything else stored there.
				FileManager.getInstance().deleteDir(f);
			}
		}
	}

}
