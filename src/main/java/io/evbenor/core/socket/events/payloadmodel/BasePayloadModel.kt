package io.evbenor.core.socket.events.payloadmodel

/**
 * Common supertype of every decoded socket payload; it holds no state, so subclasses serialize only
 * their own fields.
 */
abstract class BasePayloadModel
