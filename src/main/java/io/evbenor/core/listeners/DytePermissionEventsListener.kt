package io.evbenor.core.listeners

/**
 * Registered through the event controller, which raises no permission event yet, so there is no
 * callback to override. Preset permission changes reach DyteDataUpdateListener.onSelfPermissionsUpdate.
 */
interface DytePermissionEventsListener
