/*
 * Holds mutable lists of one-time and subscription product states.
 */
package com.evriro.iap.jobj

class LocalData {
    var products = mutableListOf<UnityProduct>()
    var subs = mutableListOf<UnitySubsProduct>()
}
