/*
 * Sorts contacts so that any contact the engine reports as self comes before one it does not.
 */
package pl.dalralor.szept

class ContactSelfComparator(private val engine: Engine): Comparator<Contact> {
    override fun compare(first: Contact, second: Contact) =
        engine.isSelf(second).compareTo(engine.isSelf(first))
}
