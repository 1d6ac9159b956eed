// Stand-in for Create's ICapabilityProvider: hands out a capability when asked.
package com.simibubi.create.foundation;

@FunctionalInterface
public interface ICapabilityProvider<T> {
    T getCapability();
}
