package com.telrinia.utils.data.persistent;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * An interface that provides methods special to the DRangeFile.
 */

public interface ExternalizableKey extends Externalizable {

	/**
	 * Key-only serialization; the fields must be read in the same order they are written.
	 */
	void readExternalKey(ObjectInput in) throws IOException, ClassNotFoundException;
	void writeExternalKey(ObjectOutput out) throws IOException;
}
