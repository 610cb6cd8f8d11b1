/*
 * A HashMap for any keys and values, created with a given starting capacity.
 */
package maps

class SmallMap(capacity: Int) : HashMap<Any?, Any?>(capacity)
