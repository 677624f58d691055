/*
 * Lists three connection states: offline, connecting and online.
 */
package pl.dalralor.szept

enum class Connection { OFFLINE, CONNECTING, ONLINE }
