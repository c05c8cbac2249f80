package com.belvaren.monetize.core;

import android.app.Activity;
import android.os.Bundle;


import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A caller of the billing library: builds Monetization and forwards its lifecycle to it. */
public class BillingCallerActivity extends Activity implements LibraryInitListener {
    public Monetization monetization;
    /**
     * Copy-on-write lists because the library may report from other threads while tests poll them.
     */
    public final List<PurchaseResponse> responses = new CopyOnWriteArrayList<>();
    public final List<String> initEvents = new CopyOnWriteArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate, with this activity receiving the init callbacks.
        monetization = new Monetization(this, responses::add, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        monetization.onStart();
    }

    @Override
    protected void onStop() {
        // The library stops before the activity itself stops, the reverse of onStart.
        monetization.onStop();
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        monetization.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onLibraryInitStarted() {
        initEvents.add("started");
    }

    @Override
    public void onLibraryInitialised() {
        initEvents.add("initialised");
    }

    @Override
    public void onLibraryReleased() {
        initEvents.add("released");
    }
}
