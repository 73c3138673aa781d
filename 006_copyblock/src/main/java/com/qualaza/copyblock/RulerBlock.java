/*
 * Defines a small floating ruler block. Placement is refused when a special block sits directly
 * above or below. On the server, the placing player is stored as owner on the block entity. A
 * ticker forwards every tick to RulerBlockEntity.tick, which does the measuring. Outline and
 * collision share one centred half-size cube.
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
     * Coordinates are in sixteenths of a block, so 4 to 12 on each axis gives an 8-pixel cube
     * centred in the block space.
     */
    private static final class_265 FLOATING_SHAPE = class_2248.method_9541(4.0D, 4.0D, 4.0D, 12.0D, 12.0D, 12.0D);

    public RulerBlock(class_4970.class_2251 settings) {
        super(settings);
    }

    /**
     * Returning null refuses the placement. The block below is checked before the one above, so a
     * ruler squeezed between two special blocks shows only the "cannot stack above" message.
     */
    @Override
    public class_2680 method_9605(class_1750 ctx) {
        class_2338 belowPos = ctx.method_8037().method_10074();
        class_2680 belowState = ctx.method_8045().method_8320(belowPos);
        class_2338 abovePos = ctx.method_8037().method_10084();
        class_2680 aboveState = ctx.method_8045().method_8320(abovePos);
        
        if (BatchDeleteBlock.isSpecialBlock(belowState)) {
            // The context may carry no player, so the action-bar message is only sent when one is
            // present; placement is refused either way.
            if (ctx.method_8036() != null) {
                ctx.method_8036().method_7353(class_2561.method_43471("copyblock.message.cannot_stack_above.ruler"), true);
            }
            return null;
        }
        
        if (BatchDeleteBlock.isSpecialBlock(aboveState)) {
            if (ctx.method_8036() != null) {
                ctx.method_8036().method_7353(class_2561.method_43471("copyblock.message.cannot_stack_below.ruler"), true);
            }
            return null;
        }
        
        return this.method_9564();
    }
    
    @Override
    public void method_9567(class_1937 world, class_2338 pos, class_2680 state, class_1309 placer, class_1799 itemStack) {
        super.method_9567(world, pos, state, placer, itemStack);
        
        // The owner is set only on the server and only for player placers. A ruler left without an
        // owner returns early in the ticker, so it never registers or measures.
        if (!world.field_9236 && placer instanceof class_1657 player) {
            class_2586 blockEntity = world.method_8321(pos);
            if (blockEntity instanceof RulerBlockEntity rulerBlockEntity) {
                rulerBlockEntity.setOwnerUuid(player.method_5667());
            }
        }
    }
    
    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new RulerBlockEntity(pos, state);
    }
    
    @Override
    public <T extends class_2586> class_5558<T> method_31645(class_1937 world, class_2680 state, class_2591<T> type) {
        // The lambda casts to RulerBlockEntity, which relies on this type check. Any other type
        // gets no ticker.
        if (type == CopyBlockMod.RULER_BLOCK_ENTITY) {
            return (tickWorld, pos, tickState, blockEntity) -> RulerBlockEntity.tick(tickWorld, pos, tickState, (RulerBlockEntity)blockEntity);
        }
        return null;
    }
    
    @Override
    public class_2464 method_9604(class_2680 state) {
        // Draws the block through its normal block model.
        return class_2464.field_11458;
    }

    @Override
    public class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return FLOATING_SHAPE;
    }

    @Override
    public class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return FLOATING_SHAPE;
    }
}
