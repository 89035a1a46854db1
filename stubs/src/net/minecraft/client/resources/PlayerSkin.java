/*
 * Stand-in for Minecraft 1.21.1's PlayerSkin: a player's skin and cape textures and arm model.
 */
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public record PlayerSkin(ResourceLocation texture, ResourceLocation capeTexture, PlayerSkin.Model model) {

    public enum Model {
        SLIM("slim"), WIDE("default");

        private final String id;

        Model(String id) {this.id = id;}

        public String id() {return id;}

        public static Model byName(String name) {return "slim".equals(name) ? SLIM : WIDE;}
    }
}
