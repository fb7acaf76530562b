// Stand-in for Minecraft's Player: profile, inventory, hands and dropping items.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    public final AbstractContainerMenu f_36096_ = new AbstractContainerMenu();
    private final GameProfile profile;
    private final Inventory inventory;

    protected Player(Level level, GameProfile profile, Inventory inventory) {
        super(level, profile.getId(), "player");
        this.profile = profile;
        this.inventory = inventory;
    }

    @Override
    public Component m_7755_() {
        return Component.m_237113_(profile.getName());
    }

    public GameProfile m_36316_() {
        return profile;
    }

    public Inventory m_150109_() {
        return inventory;
    }

    public boolean m_36356_(ItemStack stack) {
        return inventory.m_36054_(stack);
    }

    public ItemEntity m_36176_(ItemStack stack, boolean throwRandomly) {
        // Posts no ItemTossEvent and sets no throw motion or pickup delay as Forge's drop does;
        // the item just appears 1.5 blocks above the player's position.
        if (stack.m_41619_()) return null;
        ItemEntity entity = new ItemEntity(level, x, y + 1.5, z, stack);
        level.m_7967_(entity);
        return entity;
    }

    public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? m_21205_() : inventory.f_35976_.get(0);
    }

    public ItemStack m_21205_() {
        return inventory.f_35974_.get(inventory.selected);
    }

    public void m_21008_(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) inventory.f_35974_.set(inventory.selected, stack);
        else inventory.f_35976_.set(0, stack);
    }
}
