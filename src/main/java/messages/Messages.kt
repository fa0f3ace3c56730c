/*
 * Channel callbacks: a handler given a message and its reply, and a receiver for a reply.
 */
package messages

import work.ChannelReply

fun interface MessageHandler {
  fun onMessage(message: Any?, reply: ChannelReply)
}

fun interface MessageCallback {
  fun onReply(reply: Any?)
}
