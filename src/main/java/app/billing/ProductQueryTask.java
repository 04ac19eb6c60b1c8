package app.billing;

import com.android.billingclient.api.S;

import java.util.List;

class ProductQueryTask implements Runnable {

    final BillingEngine session;
    final List skus;

    ProductQueryTask(BillingEngine session, List skus) {
        this.session = session;
        this.skus = skus;
    }

    @Override
    public void run() {
        S.a_2 params =  S.c();
        // skus is passed on unchanged, together with the "inapp" type string.
        params.a("inapp");
        params.a(skus);
        session.client.a(params.a(), session.skuDetailsListener);
    }
}
