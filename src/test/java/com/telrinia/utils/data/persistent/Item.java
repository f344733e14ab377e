/*
 * Test record for the persistent-collection tests: a name and a number, written to object streams
 * and read back in that order. Its natural order and equality use the name first and then the
 * number, and BY_NUMBER gives a second order with the number first.
 */
package com.telrinia.utils.data.persistent;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Comparator;

/** A test record: a name and a number, ordered by name then number. */
public class Item implements Externalizable, Comparable<Item> {
    String name;
    int number;

    /**
     * Externalizable needs a public no-argument constructor; readExternal then fills in the
     * fields.
     */
    public Item() {
    }

    public Item(String name, int number) {
        this.name = name;
        this.number = number;
    }

    public int compareTo(Item o) {
        int cmp = name.compareTo(o.name);
        return cmp != 0 ? cmp : Integer.compare(number, o.number);
    }

    /**
     * Equality agrees with compareTo, so two items are equal only when both name and number match.
     */
    public boolean equals(Object o) {
        return o instanceof Item && compareTo((Item) o) == 0;
    }

    public int hashCode() {
        // Uses the same two fields as equals, so equal items hash alike.
        return name.hashCode() * 31 + number;
    }

    public String toString() {
        return name + ":" + number;
    }

    /**
     * The field order here must match readExternal. writeUTF caps the encoded name at 65535 bytes.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(name);
        out.writeInt(number);
    }

    public void readExternal(ObjectInput in) throws IOException {
        name = in.readUTF();
        number = in.readInt();
    }

    /** Orders by number, then name. */
    public static final Comparator<Item> BY_NUMBER = new Comparator<Item>() {
        // For example, b:0 sorts before a:1 because numbers are compared before names.
        public int compare(Item a, Item b) {
            int cmp = Integer.compare(a.number, b.number);
            return cmp != 0 ? cmp : a.name.compareTo(b.name);
        }
    };
}
