// Stand-in for Minecraft, the host: a namespaced id, equal when both parts are.
package net.minecraft.resources;

public record Identifier(String namespace, String path) {

    /**
     * There is no check here, unlike Minecraft, which throws on characters a namespace or path may
     * not hold, such as upper case.
     */
    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }
}
