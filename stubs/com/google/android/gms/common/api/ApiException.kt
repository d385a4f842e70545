// Stand-in for Google Play services' ApiException and status codes (com.google.android.gms.common.api),
// since these machines have no Google Play: only the members this project calls.
package com.google.android.gms.common.api

/**
 * Fixed message, unlike Play services, whose message carries the status's own text.
 */
class ApiException(val statusCode: Int) : Exception("$statusCode: sign-in did not complete")

object CommonStatusCodes {
    const val SIGN_IN_REQUIRED = 4
    const val NETWORK_ERROR = 7
    const val CANCELED = 16
}
