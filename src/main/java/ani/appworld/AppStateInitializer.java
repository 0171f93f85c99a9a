package ani.appworld;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.Collections;

/**
 * Made once per process by the settings screen (kept in an AppUtils static): connects to Play
 * Billing and asks for the "removeads" product, so that AppUtils.getInstance().skuDetails holds
 * its price. Without a store the connection fails and skuDetails stays null (the saved or
 * default price is shown).
 */
public class AppStateInitializer {

    public static BillingClient initState(Activity activity) {
        final BillingClient client = BillingClient.newBuilder(activity.getApplicationContext())
                .enablePendingPurchases()
                .setListener((result, purchases) -> { })
                .build();
        try {
            client.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult result) {
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
                    client.querySkuDetailsAsync(SkuDetailsParams.newBuilder()
                            .setSkusList(Collections.singletonList("removeads"))
                            .setType(BillingClient.SkuType.INAPP).build(), (r, list) -> {
                        if (r.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null)
                            AppUtils.getInstance().skuDetails = list;
                    });
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return client;
    }
}
