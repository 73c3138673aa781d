package com.qualaza.copyblock;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A block with a block entity that refuses to be placed directly above or below another CopyBlock
 * or DeleteBlock, and records the placing player as its owner.
 */
public class CopyBlock extends Block implements EntityBlock {
    public CopyBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // 规则 1：检查下方是否有复制方块或删除方块
        BlockPos belowPos = context.getClickedPos().below();
        BlockState belowState = context.getLevel().getBlockState(belowPos);
        // The exact class is compared, so subclasses of CopyBlock or DeleteBlock do not block
        // placement.
        if (belowState.getBlock().getClass() == CopyBlock.class ||
            belowState.getBlock().getClass() == DeleteBlock.class) {
            // 向玩家发送状态栏提示
            if (context.getPlayer() != null) {
                context.getPlayer().displayClientMessage(
                    Component.translatable("copyblock.message.cannot_stack_above.copy"),
                    true
                );
            }
            // A null state makes the placement fail.
            return null;
        }

        // 规则 2：检查上方是否有复制方块或删除方块
        BlockPos abovePos = context.getClickedPos().above();
        BlockState aboveState = context.getLevel().getBlockState(abovePos);
        if (aboveState.getBlock().getClass() == CopyBlock.class ||
            aboveState.getBlock().getClass() == DeleteBlock.class) {
            // 向玩家发送状态栏提示
            if (context.getPlayer() != null) {
                context.getPlayer().displayClientMessage(
                    Component.translatable("copyblock.message.cannot_stack_below.copy"),
                    true
                );
            }
            return null;
        }

        // 检查通过，返回默认状态
        return this.defaultBlockState();
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        
        // 当方块被放置时，设置 block entity 的 owner_uuid
        if (!level.isClientSide && placer instanceof Player player) {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity instanceof CopyBlockEntity copyBlockEntity) {
                copyBlockEntity.setOwnerUuid(player.getUUID());
            }
        }
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CopyBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> blockEntityType) {
        // No side check is made, so the ticker runs in both client and server levels; the cast is
        // valid only because of the type comparison.
        return blockEntityType == CopyBlockMod.COPY_BLOCK_ENTITY.get()
            ? (l, p, s, be) -> CopyBlockEntity.tick(l, p, s, (CopyBlockEntity) be)
            : null;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }
}
