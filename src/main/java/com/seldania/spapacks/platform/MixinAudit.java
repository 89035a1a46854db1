/*
 * Runs as a Mixin config plugin. After each mixin is applied, postApply passes the transformed
 * target class and the mixin's class node to missing. That method lists every handler carrying an
 * injector annotation whose merged copy is absent from the target or is never called by any target
 * method. Each name found is logged as a warning. The other hooks accept every mixin and change
 * nothing. Any exception in the check is logged at debug level, so the audit itself does not stop
 * a class from loading.
 */
package com.seldania.spapacks.platform;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Warns when an injector handler of an applied mixin was not merged into its
 * target or is never called there, so a hook that found nothing to attach to
 * shows up in the log instead of failing silently.
 */
public final class MixinAudit implements IMixinConfigPlugin {
    private static final Logger LOGGER = LoggerFactory.getLogger("SmoothPlayerAnimations");

    /** Injector annotations whose handlers are checked */
    private static final String INJECTION = "Lorg/spongepowered/asm/mixin/injection/";
    /**
     * These are annotation descriptors in JVM form, matching AnnotationNode.desc, for injectors
     * whose handlers must be called from the target. Handlers with none of them, such as accessors
     * and invokers, are not audited.
     */
    private static final Set<String> CHECKED = Set.of(
            INJECTION + "Inject;", INJECTION + "Redirect;",
            INJECTION + "ModifyArg;", INJECTION + "ModifyArgs;",
            INJECTION + "ModifyVariable;", INJECTION + "ModifyConstant;");

    @Override public void onLoad(String mixinPackage) {}
    @Override public String getRefMapperConfig() {return null;}

    /**
     * Every mixin in the config is applied; the plugin only observes after the fact.
     */
    @Override public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {return true;}

    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
    @Override public List<String> getMixins() {return null;}
    @Override public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
        try {
            // getClassNode(0) gives the mixin's own class node, whose handler names are matched
            // against the transformed target.
            for (String handler : missing(targetClass, mixinInfo.getClassNode(0))) {
                LOGGER.warn("{} could not hook into {} ({}): another mod probably changed that spot. Only that part of the mod is off; the game goes on.",
                        mixinInfo.getName(), targetClassName, handler);
            }
        } catch (Throwable e) {
            LOGGER.debug("Mixin audit of {} failed", targetClassName, e);
        }
    }

    /** The injector handlers that were not merged into the target or are never called there */
    static List<String> missing(ClassNode target, ClassNode mixin) {
        List<String> missing = new ArrayList<>();
        for (MethodNode handler : mixin.methods) {
            // Non-injector members, such as shadows or plain helper methods, are skipped.
            if (!injector(handler)) continue;
            /* a merged handler keeps its name or gets a prefix ending in "$" before it */
            String merged = null;
            for (MethodNode m : target.methods) {
                // For example, a handler spaPacks$bodyTurn matches a target method with that exact
                // name or one like x$spaPacks$bodyTurn. The first match found is used.
                if (m.name.equals(handler.name) || m.name.endsWith("$" + handler.name)) {merged = m.name; break;}
            }
            // A handler that was merged but has no call site anywhere in the target means its
            // injection point matched nothing. With require = 0, that case would otherwise pass
            // without notice.
            if (merged == null || !called(target, merged)) missing.add(handler.name);
        }
        return missing;
    }

    private static boolean injector(MethodNode m) {
        // Both the runtime-visible and invisible annotation lists are searched, since either may
        // hold the injector. ASM leaves a list null when it has no annotations, hence nonNull.
        for (List<AnnotationNode> list : List.of(nonNull(m.visibleAnnotations), nonNull(m.invisibleAnnotations))) {
            for (AnnotationNode a : list) if (CHECKED.contains(a.desc)) return true;
        }
        return false;
    }

    private static List<AnnotationNode> nonNull(List<AnnotationNode> list) {return list == null ? List.of() : list;}

    /**
     * Scans every instruction of every target method for a method call that names the handler and
     * has the target class as owner. It returns on the first such call, so the cost grows with the
     * target's total instruction count.
     */
    private static boolean called(ClassNode target, String name) {
        for (MethodNode m : target.methods) {
            Iterator<AbstractInsnNode> iterator = m.instructions.iterator();
            while (iterator.hasNext()) {
                AbstractInsnNode insn = iterator.next();
                if (insn instanceof MethodInsnNode call
                        && call.name.equals(name) && call.owner.equals(target.name)) return true;
            }
        }
        return false;
    }
}
