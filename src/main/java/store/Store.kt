/*
 * An empty backend class and an interface with no members.
 */
package store

class StoreBackend

interface StoreListener
