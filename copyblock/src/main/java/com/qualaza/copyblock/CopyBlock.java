/*
 * A block that refuses placement whenever a CopyBlock or DeleteBlock sits directly below or above
 * the target position, and tells the placing player why. When placed off the client side by a
 * class_1657, it records that player's UUID on its CopyBlockEntity. It creates a CopyBlockEntity
 * for each position and hands ticking to CopyBlockEntity.tick, but only for the
 * CopyBlockMod.COPY_BLOCK_ENTITY type.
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

public class CopyBlock extends class_2248 implements class_2343 {
    public CopyBlock(class_4970.class_2251 properties) {
        super(properties);
    }

    @Override
    public class_2680 method_9605(class_1750 context) {
        // 规则 1：检查下方是否有复制方块或删除方块
        class_2338 belowPos = context.method_8037().method_10074();
        class_2680 belowState = context.method_8045().method_8320(belowPos);
        // Uses exact class comparison, so subclasses of CopyBlock or DeleteBlock do not block
        // placement.
        if (belowState.method_26204().getClass() == CopyBlock.class ||
            belowState.method_26204().getClass() == DeleteBlock.class) {
            // 向玩家发送状态栏提示
            if (context.method_8036() != null) {
                // The message is only sent when the context supplies a player, so placements
                // without one are refused silently.
                context.method_8036().method_7353(
                    class_2561.method_43471("copyblock.message.cannot_stack_above.copy"),
                    true
                );
            }
            // Returning null instead of the default state is how placement is refused. Because the
            // below check runs first, when both neighbours match only the cannot_stack_above
            // message is shown.
            return null;
        }

        // 规则 2：检查上方是否有复制方块或删除方块
        class_2338 abovePos = context.method_8037().method_10084();
        class_2680 aboveState = context.method_8045().method_8320(abovePos);
        if (aboveState.method_26204().getClass() == CopyBlock.class ||
            aboveState.method_26204().getClass() == DeleteBlock.class) {
            // 向玩家发送状态栏提示
            if (context.method_8036() != null) {
                context.method_8036().method_7353(
                    class_2561.method_43471("copyblock.message.cannot_stack_below.copy"),
                    true
                );
            }
            return null;
        }

        // 检查通过，返回默认状态
        return this.method_9564();
    }

    @Override
    public void method_9567(class_1937 level, class_2338 pos, class_2680 state, class_1309 placer, class_1799 stack) {
        // The superclass behaviour runs first, then the owner is set.
        super.method_9567(level, pos, state, placer, stack);
        
        // 当方块被放置时，设置 block entity 的 owner_uuid
        if (!level.field_9236 && placer instanceof class_1657 player) {
            class_2586 blockEntity = level.method_8321(pos);
            if (blockEntity instanceof CopyBlockEntity copyBlockEntity) {
                copyBlockEntity.setOwnerUuid(player.method_5667());
            }
        }
    }

    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new CopyBlockEntity(pos, state);
    }

    @Override
    public <T extends class_2586> class_5558<T> method_31645(class_1937 level, class_2680 state, class_2591<T> blockEntityType) {
        // The cast in the lambda relies on this type check. Every other block entity type gets
        // null.
        return blockEntityType == CopyBlockMod.COPY_BLOCK_ENTITY
            ? (l, p, s, be) -> CopyBlockEntity.tick(l, p, s, (CopyBlockEntity) be)
            : null;
    }

    @Override
    public class_2464 method_9604(class_2680 state) {
        // Returns one fixed constant whatever the state.
        return class_2464.field_11458;
    }
}
