/*
 * Exposes the SDK version string as one shared, read-only value.
 */
package defaults

object BuildKonfig {
  val sdkVersion: String = "1.21.0"
}
