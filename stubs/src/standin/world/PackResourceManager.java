/*
 * Stand-in for the game's pack resource manager, for the runner: an ordered list of packs, lowest
 * priority first, each a folder, or the assets/ found on a class path (the mod's own assets). A pack holds files at assets/NAMESPACE/PATH; every resource carries its pack's id.
 */
package standin.world;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public final class PackResourceManager implements ResourceManager {
    /** One pack: its id and the folders holding its assets/ directory */
    public record Pack(String id, List<Path> roots) {}

    private final List<Pack> packs = new ArrayList<>();

    /** Adds a pack above those added before: a folder holding assets/ */
    public PackResourceManager addPack(String id, Path folder) {
        packs.add(new Pack(id, List.of(folder)));
        return this;
    }

    /** Adds a pack above those added before: every class path entry (folder or jar) with assets/ */
    public PackResourceManager addClasspath(String id, ClassLoader loader) {
        List<Path> roots = new ArrayList<>();
        try {
            for (URL url : Collections.list(loader.getResources("assets"))) {
                URI uri = url.toURI();
                if ("jar".equals(uri.getScheme())) {
                    try {
                        FileSystems.newFileSystem(uri, Map.of());
                    } catch (FileSystemAlreadyExistsException ignored) {
                        // opened by an earlier pack
                    }
                }
                roots.add(Path.of(uri).getParent());
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("cannot list class path assets", e);
        }
        packs.add(new Pack(id, roots));
        return this;
    }

    private static Path file(Path root, ResourceLocation id) {
        return root.resolve("assets").resolve(id.getNamespace()).resolve(id.getPath());
    }

    /** The namespaces under any pack's assets/ */
    private Set<String> getNamespaces() {
        Set<String> out = new TreeSet<>();
        for (Pack p : packs)
            for (Path root : p.roots()) {
                Path assets = root.resolve("assets");
                if (!Files.isDirectory(assets)) continue;
                try (Stream<Path> s = Files.list(assets)) {
                    s.filter(Files::isDirectory).forEach(d -> out.add(d.getFileName().toString().replace("/", "")));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        return out;
    }

    @Override public List<Resource> getResourceStack(ResourceLocation id) {
        List<Resource> out = new ArrayList<>();
        for (Pack p : packs)
            for (Path root : p.roots()) {
                Path f = file(root, id);
                if (Files.isRegularFile(f)) out.add(new Resource(p.id(), () -> Files.newInputStream(f)));
            }
        return out;
    }

    @Override public Optional<Resource> getResource(ResourceLocation id) {
        List<Resource> stack = getResourceStack(id);
        return stack.isEmpty() ? Optional.empty() : Optional.of(stack.get(stack.size() - 1));
    }

    @Override public Map<ResourceLocation, List<Resource>> listResourceStacks(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, List<Resource>> out = new TreeMap<>();
        for (String ns : getNamespaces())
            for (Pack p : packs)
                for (Path root : p.roots()) {
                    Path dir = root.resolve("assets").resolve(ns).resolve(path);
                    if (!Files.isDirectory(dir)) continue;
                    try (Stream<Path> s = Files.walk(dir)) {
                        for (Path f : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                            String rel = dir.relativize(f).toString().replace('\\', '/');
                            ResourceLocation id = ResourceLocation.tryBuild(ns, path + "/" + rel);
                            if (id != null && filter.test(id))
                                out.computeIfAbsent(id, k -> new ArrayList<>()).add(new Resource(p.id(), () -> Files.newInputStream(f)));
                        }
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
        return out;
    }

    /** Runs the reload listeners in order with this manager, all on the calling thread */
    public void reload(List<? extends PreparableReloadListener> listeners) {
        for (PreparableReloadListener l : listeners)
            l.reload(CompletableFuture::completedFuture, this, Runnable::run, Runnable::run).join();
    }
}
