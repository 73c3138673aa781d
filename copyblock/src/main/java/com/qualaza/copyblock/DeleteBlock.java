/*
 * Defines a block that creates a DeleteBlockEntity at its position, refuses placement next to
 * another DeleteBlock or CopyBlock at the belowPos or abovePos neighbour, and records the placing
 * class_1657's method_5667() value as the entity's owner. The ticker returned by method_31645
 * forwards each tick to DeleteBlockEntity.tick.
 */
package com.qualaza.copyblock;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1750;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2343;
import net.minecraft.class_2464;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_4970;
import net.minecraft.class_5558;

public class DeleteBlock extends class_2248 implements class_2343 {
    public DeleteBlock(class_4970.class_2251 properties) {
        super(properties);
    }

    /**
     * Returns null to refuse placement and the default state otherwise. The below check runs
     * first, so with matching blocks on both sides only the cannot_stack_above message is sent.
     */
    @Override
    public class_2680 method_9605(class_1750 context) {
        // Check if directly below or above is a DeleteBlock or CopyBlock, if so prevent placement
        class_2338 belowPos = context.method_8037().method_10074();
        class_2680 belowState = context.method_8045().method_8320(belowPos);
        class_2338 abovePos = context.method_8037().method_10084();
        class_2680 aboveState = context.method_8045().method_8320(abovePos);
        // getClass() == matches the exact class only, so a subclass of DeleteBlock or CopyBlock
        // does not block placement.
        if (belowState.method_26204().getClass() == DeleteBlock.class ||
                belowState.method_26204().getClass() == CopyBlock.class) {
            // Send message to player
            if (context.method_8036() != null) {
                // The message is skipped when the context has no player, but placement is still
                // refused.
                context.method_8036().method_7353(
                        class_2561.method_43471("copyblock.message.cannot_stack_above.delete"),
                        true
                );
            }
            return null; // Cannot place
        }else if (aboveState.method_26204().getClass() == DeleteBlock.class ||
                aboveState.method_26204().getClass() == CopyBlock.class) {
            // Send message to player
            if (context.method_8036() != null) {
                context.method_8036().method_7353(
                        class_2561.method_43471("copyblock.message.cannot_stack_below.delete"),
                        true
                );
            }
            return null; // Cannot place
        }

        return this.method_9564();
    }

    @Override
    public void method_9567(class_1937 level, class_2338 pos, class_2680 state, class_1309 placer, class_1799 stack) {
        // super runs first so the base placement handling finishes before the owner is bound.
        super.method_9567(level, pos, state, placer, stack);
        // Bind owner UUID when the block is placed by a player
        if (!level.field_9236 && placer instanceof class_1657 p) {
            // The owner is set only when level.field_9236 is false, the placer is a class_1657,
            // and the entity found at pos is a DeleteBlockEntity.
            class_2586 be = level.method_8321(pos);
            if (be instanceof DeleteBlockEntity db) {
                db.setOwnerUuid(p.method_5667());
            }
        }
    }

    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        // Every placement of this block gets a fresh DeleteBlockEntity at its position and state.
        return new DeleteBlockEntity(pos, state);
    }

    @Override
    public <T extends class_2586> class_5558<T> method_31645(class_1937 level, class_2680 state, class_2591<T> type) {
        // Register ticking on both logical server and client
        if (type == CopyBlockMod.DELETE_BLOCK_ENTITY) {
            // The cast relies on the type check above. The lambda hands every tick straight to the
            // static DeleteBlockEntity.tick with the same level, position and state.
            return (lvl, p, st, be) -> DeleteBlockEntity.tick(lvl, p, st, (DeleteBlockEntity) be);
        }
        // Any other entity type gets no ticker.
        return null;
    }

    @Override
    public class_2464 method_9604(class_2680 state) {
        // Returns the same constant for every state, whatever its properties.
        return class_2464.field_11458;
    }
}
