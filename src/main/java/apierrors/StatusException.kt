/*
 * An exception that carries a Play services Status, using the status text as its message.
 */
package apierrors

import com.google.android.gms.common.api.Status

class StatusException(@JvmField val status: Status) : Exception(status.toString())
