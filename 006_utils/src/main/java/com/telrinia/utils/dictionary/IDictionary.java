/*
 * Declares lookup, id-assignment and removal operations for a dictionary that maps values to
 * integer ids.
 */
package com.telrinia.utils.dictionary;

public interface IDictionary<Type> {
    Integer getId(Type t);

    Type getValue(int index);

    Integer suggestId(Type t);

    void remove(Type t);

    void remove(int index);

    int maxId();

    int minId();

    Integer lookupId(Type t);
}
