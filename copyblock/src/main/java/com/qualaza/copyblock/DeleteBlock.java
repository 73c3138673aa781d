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

public class DeleteBlock extends Block implements EntityBlock {
    public DeleteBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Check if directly below or above is a DeleteBlock or CopyBlock, if so prevent placement
        BlockPos belowPos = context.getClickedPos().below();
        BlockState belowState = context.getLevel().getBlockState(belowPos);
        BlockPos abovePos = context.getClickedPos().above();
        BlockState aboveState = context.getLevel().getBlockState(abovePos);
        // Placement is refused when a CopyBlock or DeleteBlock sits directly below or above. The
        // check compares exact classes, so subclasses are not matched. The below check runs first
        // and decides the message when both sides match.
        if (belowState.getBlock().getClass() == DeleteBlock.class ||
                belowState.getBlock().getClass() == CopyBlock.class) {
            // Send message to player
            if (context.getPlayer() != null) {
                // Only a player placement gets a message; placements without a player are refused
                // silently.
                context.getPlayer().displayClientMessage(
                        Component.translatable("copyblock.message.cannot_stack_above.delete"),
                        true
                );
            }
            // A null state cancels the placement.
            return null; // Cannot place
        }else if (aboveState.getBlock().getClass() == DeleteBlock.class ||
                aboveState.getBlock().getClass() == CopyBlock.class) {
            // Send message to player
            if (context.getPlayer() != null) {
                context.getPlayer().displayClientMessage(
                        Component.translatable("copyblock.message.cannot_stack_below.delete"),
                        true
                );
            }
            return null; // Cannot place
        }

        return this.defaultBlockState();
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Bind owner UUID when the block is placed by a player
        if (!level.isClientSide && placer instanceof Player p) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof DeleteBlockEntity db) {
                db.setOwnerUuid(p.getUUID());
            }
        }
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DeleteBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Register ticking on both logical server and client
        if (type == CopyBlockMod.DELETE_BLOCK_ENTITY.get()) {
            return (lvl, p, st, be) -> DeleteBlockEntity.tick(lvl, p, st, (DeleteBlockEntity) be);
        }
        return null;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }
}
