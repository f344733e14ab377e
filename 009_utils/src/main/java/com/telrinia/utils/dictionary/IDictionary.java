/*
 * Contract for two-way lookup between values and integer ids, with removal and id bounds.
 */
package com.telrinia.utils.dictionary;

public interface IDictionary<Type> {
    Integer getId(Type aValue);
    Type getValue(int anId);
    void remove(Type aValue);
    void remove(int id);
    int maxId();
    int minId();
}
