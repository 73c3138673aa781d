/*
 * Defines a small floating marker block that cannot be placed directly on top of or beneath
 * another ruler, copy or delete block. It records the placing player as the owner of its block
 * entity and hands ticking to RulerBlockEntity.tick.
 */
package com.qualaza.copyblock;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1750;
import net.minecraft.class_1799;
import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2343;
import net.minecraft.class_2464;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_3726;
import net.minecraft.class_4970;
import net.minecraft.class_5558;

public class RulerBlock extends class_2248 implements class_2343 {
    /**
     * Outline and collision both use the cube from 4 to 12 sixteenths on each axis, an 8-unit cube
     * centred in the block and half its width.
     */
    private static final class_265 FLOATING_SHAPE = class_2248.method_9541(4, 4, 4, 12, 12, 12);

    public RulerBlock(class_4970.class_2251 settings) { super(settings); }

    /**
     * Returning null cancels the placement. The block below is checked first, so its message wins
     * when both neighbours match.
     */
    @Override public class_2680 method_9605(class_1750 ctx) {
        class_2338 belowPos = ctx.method_8037().method_10074();
        class_2680 belowState = ctx.method_8045().method_8320(belowPos);
        class_2338 abovePos = ctx.method_8037().method_10084();
        class_2680 aboveState = ctx.method_8045().method_8320(abovePos);

        // Matching is by exact class, so subclasses of these blocks are not caught.
        if (belowState.method_26204().getClass() == RulerBlock.class ||
            belowState.method_26204().getClass() == CopyBlock.class ||
            belowState.method_26204().getClass() == DeleteBlock.class) {
            // The message is sent only when a player is doing the placing.
            if (ctx.method_8036() != null)
                ctx.method_8036().method_7353(class_2561.method_43471("copyblock.message.cannot_stack_above.ruler"), true);
            return null;
        }
        if (aboveState.method_26204().getClass() == RulerBlock.class ||
            aboveState.method_26204().getClass() == CopyBlock.class ||
            aboveState.method_26204().getClass() == DeleteBlock.class) {
            if (ctx.method_8036() != null)
                ctx.method_8036().method_7353(class_2561.method_43471("copyblock.message.cannot_stack_below.ruler"), true);
            return null;
        }
        return this.method_9564();
    }

    @Override
    public void method_9567(class_1937 world, class_2338 pos, class_2680 state, class_1309 placer, class_1799 itemStack) {
        super.method_9567(world, pos, state, placer, itemStack);
        // The owner is set only on the server and only for player placers; any other placer leaves
        // the entity without an owner.
        if (!world.field_9236 && placer instanceof class_1657 player) {
            class_2586 blockEntity = world.method_8321(pos);
            if (blockEntity instanceof RulerBlockEntity rulerBlockEntity) {
                rulerBlockEntity.setOwnerUuid(player.method_5667());
            }
        }
    }

    @Override public class_2586 method_10123(class_2338 pos, class_2680 state) { return new RulerBlockEntity(pos, state); }
    @Override @SuppressWarnings("unchecked")
    public <T extends class_2586> class_5558<T> method_31645(class_1937 world, class_2680 state, class_2591<T> type) {
        // Only this mod's ruler entity type gets a ticker, so the cast matches the entity that
        // ticks.
        if (type == CopyBlockMod.RULER_BLOCK_ENTITY) return (w, p, s, be) -> RulerBlockEntity.tick(w, p, s, (RulerBlockEntity) be);
        return null;
    }
    @Override public class_2464 method_9604(class_2680 state) { return class_2464.field_11458; }
    @Override public class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) { return FLOATING_SHAPE; }
    @Override public class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) { return FLOATING_SHAPE; }
}
