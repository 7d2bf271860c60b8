package com.valravo.resot;

import android.os.PowerManager;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Robolectric shadows only the one-argument thermal listener registration; GameActivity passes
 * its main executor, which is what the one-argument form uses too.
 */
@Implements(PowerManager.class)
public class ThermalListenerShadow extends ShadowPowerManager {
    @Implementation
    protected void addThermalStatusListener(Executor executor,
                                            PowerManager.OnThermalStatusChangedListener listener) {
        addThermalStatusListener(listener);
    }
}
