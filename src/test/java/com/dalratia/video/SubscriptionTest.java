/*
 * Tests subscribing end to end, with PlayStoreStandIn deciding what the billing client offers and
 * how a flow ends. A purchase goes from the main screen to locked row 3, SubscribeActivity, the
 * parental gate, the purchase page and the buy button. The checks read isSubscribed,
 * milisIAPconfirmed, the purchase's acknowledgement, and whether row 3 then opens VideoActivity or
 * SubscribeActivity. Other tests cover no offer, a cancelled flow, an owned subscription
 * reconfirmed when MainActivity connects, and expiry of an old confirmation.
 */
package com.dalratia.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.PlayStoreStandIn;
import com.android.billingclient.api.SkuDetails;
import com.dalratia.video.billing.BillingHelper;
import java.lang.reflect.Constructor;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SubscriptionTest extends AppTest {
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000.
     */
    static final long DAY = 86400000L;
    ActivityController<MainActivity> main;

    /**
     * Offers the monthly subscription at $1.99 and returns its SKU for later lookups.
     */
    String offer() {
        String sku = app.getString(R.string.month_subsription_01);
        PlayStoreStandIn.INSTANCE.offerProduct(sku, "$1.99");
        return sku;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent openItem3() throws Exception {
        RecyclerView list = main.get().findViewById(R.id.mainRecyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 12);
        list.scrollToPosition(3);
        idle();
        // Clearing first ensures the intent returned is the one this click started.
        shadowOf(app).clearNextStartedActivities();
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Walks from a fresh main screen to the purchase page, asserting on the way that the locked
     * row opens SubscribeActivity.
     */
    ParentalActivity purchasePage() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent popup = openItem3();
        assertEquals(SubscribeActivity.class.getName(), popup.getComponent().getClassName());
        SubscribeActivity subscribe = Robolectric.buildActivity(SubscribeActivity.class, popup).setup().get();
        subscribe.findViewById(R.id.subscribeButton).performClick();
        Intent gate = shadowOf(subscribe).getNextStartedActivity();
        ParentalActivity parental = Robolectric.buildActivity(ParentalActivity.class, gate).setup().get();
        passGate(parental);
        idle();
        return parental;
    }

    static String clickBuy(ParentalActivity parental) {
        parental.findViewById(R.id.purchaseFragmentButton).performClick();
        // 500 ms of looper time lets the billing answer arrive. The price label then shows either
        // the offered price or the plain purchase text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return ((TextView) parental.findViewById(R.id.pricePurchaseFragmentTextView)).getText().toString();
    }

    boolean acknowledged() {
        BillingClient client = BillingHelper.Companion.getInstance(app).getBillingClient();
        // Reads the first subscription purchase the billing client reports.
        return client.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList().get(0).isAcknowledged();
    }

    @Test
    public void subscribingFromThePopupBuysAndUnlocksTheList() throws Exception {
        offer();
        ParentalActivity parental = purchasePage();
        // Makes the next billing flow end in a purchase. The cancelled-flow test leaves this call
        // out.
        PlayStoreStandIn.INSTANCE.purchaseOnNextFlow();
        long before = System.currentTimeMillis();
        assertEquals(String.format(app.getString(R.string.purchase_price_mask), "$1.99"), clickBuy(parental));
        // Waits for the acknowledgement. By then the subscription flag is 1 and its confirmation
        // time is no earlier than the click.
        waitFor(this::acknowledged);
        assertEquals(1, prefs().isSubscribed());
        assertTrue(prefs().getMilisIAPconfirmed() >= before);
        assertTrue(parental.isFinishing());

        prefs().save();
        // A second SharedPrefs, built and loaded from storage, shows that the flag was saved and
        // not only held in memory.
        Constructor<SharedPrefs> newPrefs = SharedPrefs.class.getDeclaredConstructor(Context.class);
        newPrefs.setAccessible(true);
        SharedPrefs loaded = newPrefs.newInstance(app);
        loaded.load();
        assertEquals(1, loaded.isSubscribed());

        main.pause().resume();
        assertEquals(VideoActivity.class.getName(), openItem3().getComponent().getClassName());
    }

    @Test
    public void withNoProductOfferedNoPriceShowsAndNothingIsBought() throws Exception {
        ParentalActivity parental = purchasePage();
        // With nothing offered the label keeps purchase_text, nothing is bought and the page stays
        // open.
        assertEquals(app.getString(R.string.purchase_text), clickBuy(parental));
        assertEquals(0, prefs().isSubscribed());
        assertFalse(parental.isFinishing());
        main.pause().resume();
        assertEquals(SubscribeActivity.class.getName(), openItem3().getComponent().getClassName());
    }

    @Test
    public void aCancelledFlowChangesNothing() throws Exception {
        offer();
        ParentalActivity parental = purchasePage();
        clickBuy(parental);
        // A cancelled flow leaves the flag and the time at 0 but still closes the purchase page.
        assertEquals(0, prefs().isSubscribed());
        assertEquals(0, prefs().getMilisIAPconfirmed());
        assertTrue(parental.isFinishing());
        main.pause().resume();
        assertEquals(SubscribeActivity.class.getName(), openItem3().getComponent().getClassName());
    }

    @Test
    public void anOwnedSubscriptionFoundOnConnectIsReconfirmed() throws Exception {
        // The purchase is made through a separate billing client before MainActivity exists, so it
        // is already owned when the helper connects.
        SkuDetails product = new SkuDetails(offer(), "", "");
        PlayStoreStandIn.INSTANCE.purchaseOnNextFlow();
        BillingClient.newBuilder(app).setListener((result, purchases) -> { }).build().launchBillingFlow(
                Robolectric.buildActivity(Activity.class).get(), BillingFlowParams.newBuilder().setSkuDetails(product).build());
        idle();
        prefs().setSubscribed(1);
        // A two-day-old confirmation still counts. On connect the purchase is acknowledged and the
        // time refreshed.
        prefs().setMilisIAPconfirmed(System.currentTimeMillis() - 2 * DAY);
        long before = System.currentTimeMillis();
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(this::acknowledged);
        assertEquals(1, prefs().isSubscribed());
        assertTrue(prefs().getMilisIAPconfirmed() >= before);
    }

    @Test
    public void aSubscriptionNotConfirmedForThreeDaysExpires() throws Exception {
        prefs().setSubscribed(1);
        // A two-day-old confirmation keeps the subscription, while a four-day-old one is cleared
        // on the next resume.
        prefs().setMilisIAPconfirmed(System.currentTimeMillis() - 2 * DAY);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertEquals(1, prefs().isSubscribed());
        prefs().setMilisIAPconfirmed(System.currentTimeMillis() - 4 * DAY);
        main.pause().resume();
        assertEquals(0, prefs().isSubscribed());
    }
}
