package com.privirex.bizcloud.activity;

import com.privirex.bizcloud.AppDriver;

import org.junit.After;
import org.junit.Before;

import backend.Backend;

/**
 * Base of the CRM screens' tests: starts the host's part, and lets spinners report a selection once,
 * when they are laid out, as on a device (Robolectric's default also reports it at once from
 * setSelection, so each selection reached the app twice).
 */
public abstract class CrmTestBase {
    private static final String REAL_SPINNER_SELECTION = "robolectric.useRealSpinnerSelection";

    @Before
    public void setUp() throws Exception {
        System.setProperty(REAL_SPINNER_SELECTION, "true");
        AppDriver.prepare();
        CrmDriver.sBefore = Backend.running().requests().size();
    }

    @After
    public void tearDown() {
        System.clearProperty(REAL_SPINNER_SELECTION);
    }
}
