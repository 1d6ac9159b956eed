/*
 * Declares the mod entry point for dedicated servers only; constructing it does nothing but log a
 * load marker.
 */
package com.melbezo.createbackpressure;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.Mod;

import org.slf4j.LoggerFactory;

@Mod(value = "steamsteel_create_backpressure", dist = Dist.DEDICATED_SERVER)
public final class BackpressureMod {
    public BackpressureMod() {
        LoggerFactory.getLogger("create_belt_funnel_fix")
            .info("CREATE_BACKPRESSURE_MOD_LOADED: hook marker is required separately");
    }
}
