package com.melbezo.createbackpressure.mixin;

import com.simibubi.create.content.kinetics.belt.transport.BeltFunnelInteractionHandler;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Holds no members: it makes Mixin hand BeltFunnelInteractionHandler to
 * CompatibilityPlugin.postApply, which inserts the backpressure branch.
 */
@Mixin(BeltFunnelInteractionHandler.class)
public abstract class BeltFunnelInteractionHandlerMixin {}
