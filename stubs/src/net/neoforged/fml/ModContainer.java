/*
 * Stand-in for FML's ModContainer: one loaded mod, with the extension points it registered (such
 * as its config screen factory), kept by their class.
 */
package net.neoforged.fml;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class ModContainer {
    private final Map<Class<?>, Object> extensionPoints = new HashMap<>();

    public <T> void registerExtensionPoint(Class<T> point, T extension) {extensionPoints.put(point, extension);}

    public <T> Optional<T> getExtensionPoint(Class<T> point) {
        return Optional.ofNullable(point.cast(extensionPoints.get(point)));
    }
}
