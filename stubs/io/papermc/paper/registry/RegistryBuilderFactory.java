// Stand-in for Paper's API (Paper is served by no registry here): only the members SMPConnect calls.
package io.papermc.paper.registry;

public interface RegistryBuilderFactory<T, B extends RegistryBuilder<T>> {
    B empty();
}
