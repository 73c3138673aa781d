/*
 * Keeps a static in-memory registry of ruler positions per world and per owner, and reports the
 * inclusive distance between an owner's first two rulers on that owner's action bar. Each server
 * tick a ruler adds its position if it is missing. The first-registered ruler reports when a
 * position is added and again every tenth game tick, but sends text only when the axis or length
 * changed. Removing a ruler drops its position and makes the new first ruler report. Only the
 * owner UUID is saved to NBT; the registry fills again as loaded rulers tick.
 */
package com.qualaza.copyblock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_7225;

public class RulerBlockEntity extends class_2586 {
    /**
     * Order in each list matters: entries 0 and 1 are the pair that gets measured. Per-owner lists
     * are copy-on-write.
     */
    private static final Map<class_1937, Map<UUID, List<class_2338>>> WORLD_RULERS = new HashMap<>();
    
    private UUID ownerUuid;
    /**
     * Last axis-plus-length text reported through this entity, such as "X5", used to suppress
     * repeated identical messages.
     */
    private String lastDisplayState;
    
    public RulerBlockEntity(class_2338 pos, class_2680 state) {
        super(CopyBlockMod.RULER_BLOCK_ENTITY, pos, state);
    }
    
    public UUID getOwnerUuid() {
        return this.ownerUuid;
    }
    
    public void setOwnerUuid(UUID ownerUuid) {
        this.ownerUuid = ownerUuid;
        // Marks the entity dirty so the new owner is written out on the next save.
        this.method_5431();
    }
    
    private static List<class_2338> getRulers(class_1937 world, UUID ownerId) {
        // Creates the world map and owner list on demand. Only the ticker uses it; the clearing
        // paths use getExistingRulers so they add no empty entries.
        return WORLD_RULERS.computeIfAbsent(world, w -> new HashMap<>())
                .computeIfAbsent(ownerId, id -> new CopyOnWriteArrayList<>());
    }

    private static List<class_2338> getExistingRulers(class_1937 world, UUID ownerId) {
        Map<UUID, List<class_2338>> perPlayer = WORLD_RULERS.get(world);
        return perPlayer == null ? null : perPlayer.get(ownerId);
    }

    public static int clearAllRulerBlocks(class_1937 world, UUID ownerId) {
        if (ownerId == null) {
            return 0;
        }

        List<class_2338> rulers = getExistingRulers(world, ownerId);
        if (rulers == null || rulers.isEmpty()) {
            return 0;
        }

        int clearedCount = 0;
        // Loops over a copy because turning a ruler into air removes its block entity, and that
        // removal edits this same list. Positions that no longer hold a ruler are dropped without
        // being counted, so three listed rulers with one already broken return 2.
        for (class_2338 pos : new ArrayList<>(rulers)) {
            if (world.method_8320(pos).method_27852(CopyBlockMod.RULER_BLOCK)) {
                world.method_8501(pos, class_2246.field_10124.method_9564());
                ++clearedCount;
            }
        }

        rulers.clear();
        // Also removes the owner's entry, and the world entry once no owner is left.
        clearPlayerState(world, ownerId);
        return clearedCount;
    }

    public static void clearWorldState(class_1937 world) {
        WORLD_RULERS.remove(world);
    }

    public static void clearPlayerState(class_1937 world, UUID ownerId) {
        if (world == null || ownerId == null) {
            return;
        }

        Map<UUID, List<class_2338>> perPlayer = WORLD_RULERS.get(world);
        if (perPlayer == null) {
            return;
        }

        perPlayer.remove(ownerId);
        if (perPlayer.isEmpty()) {
            WORLD_RULERS.remove(world);
        }
    }

    public static void clearPlayerStateInAllWorlds(UUID ownerId) {
        if (ownerId == null) {
            return;
        }

        // Iterates over a snapshot of the outer map so that emptied worlds can be removed from
        // WORLD_RULERS inside the loop.
        for (Map.Entry<class_1937, Map<UUID, List<class_2338>>> entry : new HashMap<>(WORLD_RULERS).entrySet()) {
            class_1937 world = entry.getKey();
            Map<UUID, List<class_2338>> perPlayer = entry.getValue();
            if (perPlayer == null) {
                continue;
            }

            perPlayer.remove(ownerId);
            if (perPlayer.isEmpty()) {
                WORLD_RULERS.remove(world);
            }
        }
    }
    
    public static void tick(class_1937 world, class_2338 pos, class_2680 state, RulerBlockEntity be) {
        if (world.field_9236) return;
        
        UUID ownerId = be.getOwnerUuid();
        // Rulers with no owner, or whose owner has the module disabled, are never registered, so
        // they neither measure nor count as the first of a pair.
        if (ownerId == null || !CopyBlockMod.isModuleEnabled(world, ownerId)) return;
        
        List<class_2338> rulers = getRulers(world, ownerId);
        
        // A new position is appended and reported at once. A known one reports again whenever the
        // world time is a multiple of 10.
        if (!rulers.contains(pos)) {
            rulers.add(pos);
            updateDisplay(world, ownerId, rulers, pos, be);
        } else if (world.method_8510() % 10 == 0) {
            updateDisplay(world, ownerId, rulers, pos, be);
        }
    }
    
    private static void updateDisplay(class_1937 world, UUID ownerId, List<class_2338> rulers, class_2338 callerPos, RulerBlockEntity be) {
        if (rulers.size() < 2) return;
        
        // Only the first registered ruler reports the distance
        if (!rulers.get(0).equals(callerPos)) {
            return;
        }
        
        class_2338 p1 = rulers.get(0);
        class_2338 p2 = rulers.get(1);
        
        int dx = Math.abs(p1.method_10263() - p2.method_10263());
        int dy = Math.abs(p1.method_10264() - p2.method_10264());
        int dz = Math.abs(p1.method_10260() - p2.method_10260());
        
        // Any two non-zero deltas mean the rulers are not on one axis, and nothing is reported.
        // For example, (0,0,0) and (3,0,2) give dx=3 and dz=2, and the pair is skipped.
        boolean isDiagonal = (dx > 0 && dy > 0) || (dx > 0 && dz > 0) || (dy > 0 && dz > 0);
        if (isDiagonal) return;
        
        String axis;
        int distance;
        // The length counts both end blocks. Rulers at x=10 and x=14 give dx=4, distance 5 and
        // state "X5". When dx and dy are both zero, the Z branch is taken.
        if (dx > 0) {
            axis = "X";
            distance = dx + 1;
        } else if (dy > 0) {
            axis = "Y";
            distance = dy + 1;
        } else {
            axis = "Z";
            distance = dz + 1;
        }
        
        String state = axis + distance;
        if (!state.equals(be.lastDisplayState)) {
            be.lastDisplayState = state;
            sendActionBarMsg(world, ownerId, callerPos, class_2561.method_43469("copyblock.message.ruler_distance", axis, distance));
        }
    }
    
    @Override
    public void method_11012() {
        // Removes this position from the registry before the parent removal runs. With a known
        // owner, only that owner's list is edited. If two or more rulers remain, the new first
        // ruler reports, checked against this entity's lastDisplayState.
        if (this.field_11863 != null) {
            Map<UUID, List<class_2338>> perPlayer = WORLD_RULERS.get(this.field_11863);
            if (perPlayer != null) {
                if (this.ownerUuid != null) {
                    List<class_2338> rulers = perPlayer.get(this.ownerUuid);
                    if (rulers != null) {
                        rulers.remove(this.field_11867);
                        if (rulers.isEmpty()) {
                            perPlayer.remove(this.ownerUuid);
                        } else if (rulers.size() >= 2) {
                            class_2338 first = rulers.get(0);
                            updateDisplay(this.field_11863, this.ownerUuid, rulers, first, this);
                        }
                    }
                } else {
                    // A ruler with no owner may still be listed under another owner, so its
                    // position is removed from every owner's list, and any emptied lists are
                    // dropped.
                    for (List<class_2338> rulers : perPlayer.values()) {
                        rulers.remove(this.field_11867);
                    }
                    perPlayer.entrySet().removeIf(entry -> entry.getValue().isEmpty());
                }
                
                // Dropping the emptied world entry keeps the registry free of empty maps.
                if (perPlayer.isEmpty()) {
                    WORLD_RULERS.remove(this.field_11863);
                }
            }
        }
        super.method_11012();
    }

    @Override
    protected void method_11007(class_2487 nbt, class_7225.class_7874 registries) {
        super.method_11007(nbt, registries);
        if (this.ownerUuid != null) {
            // The owner is written only when set. On reading, a missing key resets the owner to
            // null.
            nbt.method_25927("Owner", this.ownerUuid);
        }
    }

    @Override
    public void method_11014(class_2487 nbt, class_7225.class_7874 registries) {
        super.method_11014(nbt, registries);
        this.ownerUuid = nbt.method_25928("Owner") ? nbt.method_25926("Owner") : null;
    }
    
    private static void sendActionBarMsg(class_1937 world, UUID ownerId, class_2338 activePos, class_2561 text) {
        if (ownerId != null) {
            // The message goes to the first player in this world whose UUID matches the owner. An
            // owner who is in another world, or offline, gets nothing.
            world.method_18456().stream()
                    .filter(player -> ownerId.equals(player.method_5667()))
                    .findFirst()
                    .ifPresent(player -> player.method_7353(text, true));
            return;
        }

        world.method_18456().stream()
                .min((p1, p2) -> Double.compare(p1.method_24515().method_10262(activePos),
                        p2.method_24515().method_10262(activePos)))
                .ifPresent(player -> player.method_7353(text, true));
    }
}
