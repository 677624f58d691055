/*
 * A click handler object that reports a group choice as onPick(null, group).
 */
package pl.dalralor.szept

class GroupPickClick(
    private val onPick: (Contact?, Group?) -> Unit,
    private val group: Group
) : () -> Unit {
    override fun invoke() {
        onPick(null, group)
    }
}
