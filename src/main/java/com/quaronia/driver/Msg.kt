/*
 * Immutable chat-style message record holding an id, a mine flag and text.
 */
package com.quaronia.driver

data class Msg(val id: Int, val mine: Boolean, val text: String)
