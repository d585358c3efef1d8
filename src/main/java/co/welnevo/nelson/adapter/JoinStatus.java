/*
 * Join state of a conversation row, as picked by ThreadListAdapter.
 */
package co.welnevo.nelson.adapter;

public enum JoinStatus {
    NORMAL,
    HIDDEN,
    UNJOINED
}
