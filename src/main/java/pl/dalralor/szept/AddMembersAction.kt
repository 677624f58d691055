/*
 * Passes the group and the selected contacts straight to the engine's addMembers.
 */
package pl.dalralor.szept

suspend fun addMembersAction(engine: Engine, group: Group, sel: List<Contact>) {
    engine.addMembers(group, sel)
}
