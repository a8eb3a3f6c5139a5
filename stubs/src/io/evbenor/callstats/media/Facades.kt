// Stand-in for the call-analytics client's media facades: each wraps a transport, producer or
// consumer of either SFU client (hive tells which) for the analytics client to read.
package io.evbenor.callstats.media

class TransportFacade(val hive: Boolean, val transport: Any)

class ProducerFacade(val hive: Boolean, val producer: Any)

class ConsumerFacade(val hive: Boolean, val consumer: Any)
