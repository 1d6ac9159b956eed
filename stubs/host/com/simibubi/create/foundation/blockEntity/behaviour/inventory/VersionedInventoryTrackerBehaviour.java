// Stand-in for Create's VersionedInventoryTrackerBehaviour: after a failed insertion it remembers
// the inventory's version, and the funnel waits until that inventory changes.
package com.simibubi.create.foundation.blockEntity.behaviour.inventory;

public class VersionedInventoryTrackerBehaviour {
    private VersionedInventoryWrapper awaited;
    private int version;

    public void awaitNewVersion(InvManipulationBehaviour behaviour) {
        awaited = behaviour.getInventory() instanceof VersionedInventoryWrapper wrapper ? wrapper : null;
        if (awaited != null) version = awaited.getVersion();
    }

    public boolean stillWaiting(InvManipulationBehaviour behaviour) {
        return awaited != null && awaited == behaviour.getInventory() &&
            awaited.getVersion() == version;
    }
}
