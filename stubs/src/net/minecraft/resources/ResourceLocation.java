/*
 * Stand-in for Minecraft 1.21.1's ResourceLocation: a "namespace:path" id. Namespaces allow
 * a-z 0-9 _ . -, paths also /; anything else is rejected.
 */
package net.minecraft.resources;

import net.minecraft.ResourceLocationException;

public final class ResourceLocation implements Comparable<ResourceLocation> {
    public static final char NAMESPACE_SEPARATOR = ':';
    public static final String DEFAULT_NAMESPACE = "minecraft";

    private final String namespace;
    private final String path;

    private ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        if (!valid(namespace, false)) throw new ResourceLocationException("Non [a-z0-9_.-] character in namespace of location: " + namespace + ":" + path);
        if (!valid(path, true)) throw new ResourceLocationException("Non [a-z0-9/._-] character in path of location: " + namespace + ":" + path);
        return new ResourceLocation(namespace, path);
    }

    public static ResourceLocation withDefaultNamespace(String path) {return fromNamespaceAndPath(DEFAULT_NAMESPACE, path);}

    /** "ns:path", or "path" in the minecraft namespace; throws when invalid */
    public static ResourceLocation parse(String id) {
        int i = id.indexOf(NAMESPACE_SEPARATOR);
        return i < 0 ? withDefaultNamespace(id)
                : fromNamespaceAndPath(i == 0 ? DEFAULT_NAMESPACE : id.substring(0, i), id.substring(i + 1));
    }

    public static ResourceLocation tryParse(String id) {
        try {
            return parse(id);
        } catch (ResourceLocationException e) {
            return null;
        }
    }

    public static ResourceLocation tryBuild(String namespace, String path) {
        return valid(namespace, false) && valid(path, true) ? new ResourceLocation(namespace, path) : null;
    }

    /** Whether every character is one of a-z 0-9 _ . - (or / when slash: a path) */
    private static boolean valid(String s, boolean slash) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '.' || c == '-' || slash && c == '/')) return false;
        }
        return true;
    }

    public String getNamespace() {return namespace;}

    public String getPath() {return path;}

    public ResourceLocation withPath(String newPath) {return fromNamespaceAndPath(namespace, newPath);}

    @Override public String toString() {return namespace + ":" + path;}

    @Override public boolean equals(Object o) {
        return o instanceof ResourceLocation r && namespace.equals(r.namespace) && path.equals(r.path);
    }

    @Override public int hashCode() {return 31 * namespace.hashCode() + path.hashCode();}

    @Override public int compareTo(ResourceLocation o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }
}
