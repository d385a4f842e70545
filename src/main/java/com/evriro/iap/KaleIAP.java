/*
 * Keeps a catalogue of one-time products, packs and subscriptions built from a JSON description.
 * It saves their prices and their bought or expiry state as JSON in the Activity's files
 * directory, and reports them to an IKaleStoreListener and a KaleIapWeb. init must run first: it
 * reloads the saved file, builds the id and pid maps, creates the web object on the UI thread and
 * asks IAPHelper to query the store for every product and pack pid. The public callbacks that
 * follow fill in store prices, mark purchases, persist through doSave and push the results to the
 * web object and the listener.
 */
package com.evriro.iap;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.ProductDetails;
import com.google.gson.Gson;
import com.evriro.iap.jobj.JSOneTimeProduct;
import com.evriro.iap.jobj.JSPackProduct;
import com.evriro.iap.jobj.LocalData;
import com.evriro.iap.jobj.OriginData;
import com.evriro.iap.jobj.OriginPack;
import com.evriro.iap.jobj.OriginProduct;
import com.evriro.iap.jobj.SvrParseTokenResp;
import com.evriro.iap.jobj.UnityProduct;
import com.evriro.iap.jobj.UnitySubsProduct;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class KaleIAP {

    public static final String TAG = "KaleIAP";
    private static KaleIAP instance;

    /**
     * doLoad, doSave and parseSubs dereference this with get() directly, so they need init to have
     * run and the Activity to still be reachable.
     */
    private WeakReference<Activity> activityWeakReference;
    private IKaleStoreListener client;

    public int iapVersion = 0;
    public boolean isDebug;

    /**
     * Holds only the products listed in the JSON, not the per-tier pack products;
     * getOneTimeProducts appends one product per pack.
     */
    private List<JSOneTimeProduct> oneTimeProducts;

    private Map<String, OriginProduct> originProducts;
    /**
     * id2Pid and pid2Id are filled only from plain products, so pack ids and pack pids never
     * resolve through them.
     */
    private Map<String, String> id2Pid = new HashMap<>();
    private Map<String, String> pid2Id = new HashMap<>();
    /**
     * Keyed by store pid and holds both plain product pids and every pack pid, so a store callback
     * can find its product whichever kind it is.
     */
    private Map<String, JSOneTimeProduct> oneTimeProductMap;
    private Map<String, JSPackProduct> packProducts;
    /**
     * Maps each pack pid to its pack id; onProductBought uses it to tell pack purchases from plain
     * ones.
     */
    private Map<String, String> packPid2Id;

    //local data
    private final String localRecord = "iap.data";
    /**
     * Keyed by product id or pack id; this is the state that is saved to disk and reported to the
     * listener.
     */
    private Map<String, UnityProduct> unityProducts;
    private Map<String, UnitySubsProduct> unitySubsProducts;

    /**
     * Assigned by a runnable that init posts to the UI thread, so it stays null until that
     * runnable has run.
     */
    private KaleIapWeb web;

    /**
     * Lazy singleton without locking; the constructor is package-private, so other packages go
     * through here.
     */
    public static KaleIAP getInstance(){
        if(instance == null){
            instance = new KaleIAP();
        }
        return instance;
    }

    KaleIAP(){

    }

    public KaleIapWeb getWeb() {
        return web;
    }

    public OriginProduct getOriginProduct(String productId){
        return this.originProducts.get(productId);
    }

    public JSPackProduct getPack(String packId){
        return this.packProducts.get(packId);
    }

    /**
     * Returns a new list, so changes the caller makes to it do not reach the stored list.
     */
    public List<JSOneTimeProduct> getOneTimeProducts(){
        List<JSOneTimeProduct> results = new ArrayList<>(this.oneTimeProducts);
        for(JSPackProduct pack : this.packProducts.values()){
            results.add(pack.getProduct());
        }
        return results;
    }

    /**
     * Matches by substring, so a pid such as "x.pack_a_tier3" matches the prefix "pack_a". If
     * several prefixes match, HashMap order decides which pack is returned, and null is returned
     * when none match.
     */
    public JSPackProduct getPackByPid(String pid){
        for(JSPackProduct packProduct : this.packProducts.values()){
            if(pid.contains(packProduct.getPidPrefix())){
                return packProduct;
            }
        }
        return null;
    }

    public List<JSPackProduct> getPacks(){
        return new ArrayList<>(this.packProducts.values());
    }

    public IKaleStoreListener getClient(){
        return client;
    }

    /**
     * Overwrites iap.dat with the current unityProducts and unitySubsProducts as one LocalData
     * JSON object; any I/O error is printed and swallowed, so callers never see a failure.
     */
    private void doSave(){
        LocalData dt = new LocalData();
        List<UnityProduct> ps = new ArrayList<>(this.unityProducts.values());
        List<UnitySubsProduct> ss = new ArrayList<>(this.unitySubsProducts.values());
        dt.setProducts(ps);
        dt.setSubs(ss);
        Gson gson = new Gson();
        File direc = this.activityWeakReference.get().getFilesDir();
        File file = new File(direc, "iap.dat");
        try {
            if (isDebug) {
                Log.d(TAG, "write file " + file.getAbsolutePath());
            }
            FileWriter fw = new FileWriter(file);
            BufferedWriter bw = new BufferedWriter(fw);
            bw.write(gson.toJson(dt));
            bw.flush();
            bw.close();
            fw.close();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Recreates the product maps before anything else, so init can put into them even when no
     * saved file exists; id2Pid, pid2Id and the pack maps are not reset here.
     */
    private void doLoad(){
        this.unityProducts = new HashMap<>();
        this.unitySubsProducts = new HashMap<>();
        this.originProducts = new HashMap<>();
        this.oneTimeProductMap = new HashMap<>();
        this.oneTimeProducts = new ArrayList<>();

        File direc = this.activityWeakReference.get().getFilesDir();
        File file = new File(direc, "iap.dat");
        if(!file.exists()){
            return;
        }
        try {
            // Reads the whole file into one array sized from file.length().
            byte[] bs = new byte[(int) file.length()];
            FileInputStream fs = new FileInputStream(file);
            fs.read(bs);
            fs.close();
            String json = new String(bs, StandardCharsets.UTF_8);
            Gson gson = new Gson();
            LocalData data = gson.fromJson(json, LocalData.class);
            // Gson yields null for empty input, in which case the maps stay empty.
            if(data != null) {
                for (UnityProduct p : data.getProducts()) {
                    this.unityProducts.put(p.getId(), p);
                }
                for (UnitySubsProduct s : data.getSubs()) {
                    // Each saved subscription runs check() before it is stored, so its state is
                    // re-evaluated at load time.
                    s.check();
                    this.unitySubsProducts.put(s.getId(), s);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Saved entries loaded by doLoad take precedence: a product that already has a saved entry
     * keeps its saved price and bought flag, and a new entry is created only for ids that were not
     * saved.
     */
    public void init(Activity activity, String json, IKaleStoreListener client, int version, boolean isDebug){
        this.iapVersion = version;
        this.activityWeakReference = new WeakReference<>(activity);
        this.client = client;
        this.isDebug = isDebug;

        Gson gson = new Gson();
        OriginData data = gson.fromJson(json, OriginData.class);
        // Type 2 marks a subscription ("subs"); every other type and every pack pid is queried as
        // "inapp".
        Map<String, String> pid2Type = new HashMap<>(); //pid -> type

        // Must come before the loop, because the loop writes into the maps that doLoad creates and
        // merges in their saved entries.
        doLoad();

        for(OriginProduct product : data.getProducts()){
            id2Pid.put(product.getId(), product.getPid());
            pid2Id.put(product.getPid(), product.getId());
            pid2Type.put(product.getPid(), product.getType() == 2 ? "subs" : "inapp");

            originProducts.put(product.getId(), product);

            // The price starts as "$" plus the tier, with 1000 and "USD", until onProductQueried
            // calls update with the store's values.
            final JSOneTimeProduct jsProduct = new JSOneTimeProduct(product.getId(), product.getPid(),
                    "$" + product.getTier(), 1000, "USD", product.getTier());

            oneTimeProductMap.put(product.getPid(), jsProduct);
            this.oneTimeProducts.add(jsProduct);

            // For a one-time product that has no saved entry, the entry is created with "$0.01" as
            // both price fields and not bought.
            if(product.getType() != 2) {
                if(unityProducts.containsKey(product.getId())){
                    UnityProduct unityProduct = unityProducts.get(product.getId());
                    jsProduct.setFormattedPrice(unityProduct.getPrice());
                    jsProduct.setBought(unityProduct.getBought());
                }else {
                    unityProducts.put(product.getId(), new UnityProduct(product.getId(), "$" + 0.01f, "$" + 0.01f, false));
                }
            }else{
                // Subscriptions get an empty entry only when none was saved, so a saved expiry
                // survives a restart.
                if(!unitySubsProducts.containsKey(product.getId())){
                    unitySubsProducts.put(product.getId(), new UnitySubsProduct(product.getId()));
                }
            }
        }

        packProducts = new HashMap<>();
        packPid2Id = new HashMap<>();
        for (OriginPack pack : data.getPacks()){
            JSPackProduct packProduct = new JSPackProduct(pack.getId(), pack.getPidPrefix(), pack.getTier(), pack.getItems());
            // doInit runs before getPids is read, so the pid list must be ready once it returns.
            packProduct.doInit();
            packProducts.put(pack.getId(), packProduct);
            for(String pid : packProduct.getPids()){
                packPid2Id.put(pid, pack.getId());
                pid2Type.put(pid, "inapp");

                // Takes the text after the last "_tier", e.g. "pack_tier3" gives "3"; if "_tier"
                // is absent, lastIndexOf returns -1 and the substring starts at index 4.
                String tierS = pid.substring(pid.lastIndexOf("_tier") + 5);

                // Pack pid products carry the pack id as their id and tier 1, and are added to the
                // pack and the pid map but not to oneTimeProducts.
                JSOneTimeProduct product = new JSOneTimeProduct(pack.getId(), pid, "$" + tierS, 1000, "USD", 1);
                oneTimeProductMap.put(pid, product);

                packProduct.addProduct(product);

            }
            if(unityProducts.containsKey(pack.getId())){
                UnityProduct unityProduct = unityProducts.get(pack.getId());
                // Restores a saved purchase of the whole pack.
                if(unityProduct.getBought()) packProduct.onBought();
            }else {
                unityProducts.put(pack.getId(), new UnityProduct(pack.getId(), "$" + 0.01f, "$" + 0.01f, false));
            }
        }

        // Posted to the UI thread, so web may still be null when init returns; show, onIAPReady
        // and onProductBought all rely on it having been created.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                web = new KaleIapWeb();
                web.init(activity);
            }
        });

        IAPHelper.Companion.getInstance().init(activity);
        IAPHelper.Companion.getInstance().queryProducts(pid2Type);
    }

    /**
     * Runs on the UI thread: it updates the expiry of the subscription whose pid the response
     * names, saves, and reports a purchase only when the subscription has not expired. An unknown
     * pid throws from requireNonNull.
     */
    public void parseSubs(String json){
        Gson g = new Gson();
        final SvrParseTokenResp resp = g.fromJson(json, SvrParseTokenResp.class);
        if(resp != null){
            activityWeakReference.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Objects.requireNonNull(unitySubsProducts.get(pid2Id.get(resp.getProductId())))
                            .changeExpire(resp.getExpired(), resp.getExpire());
                    doSave();
                    if(!resp.getExpired()) {
                        client.OnPurchased(new String[]{pid2Id.get(resp.getProductId())}, IAPHelper.Companion.getInstance().getUserTrigger());
                    }
                }
            });
        }
    }

    /**
     * Persists the prices that onProductQueried wrote into unityProducts.
     */
    public void onProductsQueried(){
        doSave();
    }

    public void onProductQueried(ProductDetails product){
        if(isDebug) {
            Log.d(TAG, "product queried " + product.getProductId());
        }

        if (product.getOneTimePurchaseOfferDetails() != null) {
            ProductDetails.OneTimePurchaseOfferDetails offer = product.getOneTimePurchaseOfferDetails();
            // Throws if the store returns a pid that init did not register.
            JSOneTimeProduct oneTimeProduct = Objects.requireNonNull(oneTimeProductMap.get(product.getProductId()));
            if (isDebug) {
                Log.d(TAG, "price " + oneTimeProduct.getId() + "," + offer.getFormattedPrice());
            }

            // A pack pid product carries the pack id, so this writes into the pack's saved entry;
            // notifyUnity later sets that entry from the pack's own product.
            if (unityProducts.containsKey(oneTimeProduct.getId())) {
                Objects.requireNonNull(unityProducts.get(oneTimeProduct.getId())).changePrice(offer.getFormattedPrice());
            }

            oneTimeProduct.update(offer.getFormattedPrice(), offer.getPriceAmountMicros(), offer.getPriceCurrencyCode());

        }else if(product.getSubscriptionOfferDetails() != null){
            String id = pid2Id.get(product.getProductId());
            UnitySubsProduct subsProduct = unitySubsProducts.get(id);
            for (ProductDetails.SubscriptionOfferDetails offer : product.getSubscriptionOfferDetails()) {
                if(offer.getOfferId() == null) {
                    List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
                    ProductDetails.PricingPhase phase = phases.get(0);
                    try {
                        String period = phase.getBillingPeriod().toLowerCase();
                        UnityProduct up = new UnityProduct(id, phase.getFormattedPrice(), phase.getFormattedPrice(), false);
                        String plan = "Weekly";
                        switch (period) {
                            case "p12m":
                            case "p1y":
                                plan = "Yearly";
                                break;
                            case "p1m":
                                plan = "Monthly";
                                break;
                            case "p3m":
                                plan = "Quarterly";
                                break;
                        }
                        subsProduct.getPlans().put(plan, up);
                    } catch (Exception exception) {
                        Log.e(TAG, exception.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Gathers the ids of every product, pack and pack item the pids unlock, reports them to the
     * listener in one call (and only if there are any), then marks the matching saved entries
     * bought and saves.
     */
    public void onProductsBought(List<String> pids){
        List<String> ids = new ArrayList<>();
        for(String pid : pids){
            onProductBought(pid, ids);
        }

        if(ids.size() > 0) {
            client.OnPurchased(ids.toArray(new String[0]), IAPHelper.Companion.getInstance().getUserTrigger());
        }

        for(String id : ids){
            if(unityProducts.containsKey(id)) unityProducts.get(id).setBought(true);
        }
        doSave();
    }

    /**
     * A pid containing ".subs" adds the literal id "subs". Buying a pack pid marks each of its
     * items that is not yet bought and adds their ids. After any one-time purchase, every unbought
     * pack is refreshed, so buying the last missing item completes that pack, whose id is then
     * added once.
     */
    private void onProductBought(String pid, List<String> ids) {
        if(pid.contains(".subs")){
            ids.add("subs");
        }else {
            JSOneTimeProduct product = Objects.requireNonNull(oneTimeProductMap.get(pid));
            product.setBought(true);

            web.onProductChanged(product);

            if(packPid2Id.containsKey(pid)){
                JSPackProduct pk = packProducts.get(packPid2Id.get(pid));
                ids.add(pk.getId());
                for(String itId : pk.getItems()){
                    // Items are plain product ids, resolved id to pid to product; an item id not
                    // in id2Pid gives a null product here.
                    JSOneTimeProduct op = oneTimeProductMap.get(id2Pid.get(itId));
                    if(!op.getBought()){
                        op.setBought(true);
                        ids.add(op.getId());
                        web.onProductChanged(op);
                    }
                }
            }else{
                ids.add(product.getId());
            }

            for(JSPackProduct pp : packProducts.values()){
                if(!pp.getBought()){
                    pp.refresh();
                    if(pp.getBought() && !ids.contains(pp.getId())){
                        ids.add(pp.getId());
                    }
                }
            }
        }

        // Checked once per pid, so a user-triggered batch of several pids calls onPurchased and
        // quit once for each.
        if(IAPHelper.Companion.getInstance().getUserTrigger()) {
            web.onPurchased();
            web.quit();
        }
    }

    public void onIAPReady(){
        web.onIAPReady();
        notifyUnity();
    }

    /**
     * Every pack has an entry from init, so requireNonNull holds. The listener receives one JSON
     * object whose "products" and "subs" fields hold the current entries.
     */
    private void notifyUnity(){
        Gson gson = new Gson();

        for(JSPackProduct pack : packProducts.values()){
            Objects.requireNonNull(unityProducts.get(pack.getId()))
                    .changePrice(pack.getProduct().getFormattedPrice());
        }

        Map<String, Object> map = new HashMap<>();
        map.put("products", this.unityProducts.values());
        map.put("subs", this.unitySubsProducts.values());

        String obj = gson.toJson(map);
        if(isDebug) {
            Log.d(TAG, obj);
        }
        client.OnInitialized(obj);
    }

    public void show(String pid, boolean buyImmediately, int version) {
        web.show(pid, buyImmediately, version);
    }

    public String getId(String pid) {
        return pid2Id.get(pid);
    }

    public String getPid(String id) {
        return id2Pid.get(id);
    }

    /**
     * Only ids of plain products resolve, because id2Pid has no pack ids.
     */
    public JSOneTimeProduct getOneTimeProductById(String productId){
        return this.oneTimeProductMap.get(id2Pid.get(productId));
    }
}
