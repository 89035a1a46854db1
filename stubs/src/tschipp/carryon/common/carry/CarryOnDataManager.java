/*
 * Stand-in for Carry On's CarryOnDataManager: each player's carry data. While a player carries
 * something, its mixin on the model holds both arms out in front (the stand-in poses through
 * PlayerModel.POSERS).
 */
package tschipp.carryon.common.carry;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class CarryOnDataManager {
    private static final Map<Player, CarryOnData> DATA = new WeakHashMap<>();

    static {
        PlayerModel.POSERS.add(CarryOnDataManager::pose);
    }

    private CarryOnDataManager() {}

    public static CarryOnData getCarryData(Player player) {
        return DATA.computeIfAbsent(player, p -> new CarryOnData());
    }

    private static void pose(HumanoidModel<?> model, LivingEntity entity) {
        if (entity instanceof Player p && getCarryData(p).isCarrying()) {
            model.rightArm.xRot = model.leftArm.xRot = -1.3F;
            model.rightArm.yRot = -0.15F;
            model.leftArm.yRot = 0.15F;
        }
    }
}
