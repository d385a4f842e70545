package com.evriro.iap;

/**
 * Callbacks from KaleIAP to the host; OnPurchased receives product ids, not store pids.
 */
public interface IKaleStoreListener {

    /**
     * Processes the billing events.
     *
     * @param message The purchase information.
     */
    void OnPurchased(String[] message, boolean userTrigger);

    /**
     * Called when the store is ready.
     *
     * @param msg A JSON representation of the states of the products available for purchase.
     */
    void OnInitialized(String msg);

    void OnProductChanged(String productId);

    /**
     * Not invoked by the code in KaleIAP.
     */
    void OnSubscribed(Long expired);

    void LogEvent(String s);
}
