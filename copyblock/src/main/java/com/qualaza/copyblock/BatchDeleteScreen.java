/*
 * Shows the entries from the payload as a scrollable list, clipped between the header text and a
 * row of three buttons, and keeps a set of chosen block IDs. Clicking rows or using the select-all
 * button changes that set. refreshButtons then keeps the delete button's enabled state and both
 * labels in step with it. Delete sends the chosen IDs, in the order they were picked, in one
 * ApplyBatchDeletePayload and closes the screen. List bounds are computed in init, and the row
 * count and scroll limit are derived from them, so both follow the current window size.
 */
package com.qualaza.copyblock;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2248;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7923;

/**
 * Client screen listing the block types of a region with their counts and
 * letting the player pick the types to send to the server for deletion.
 */
public class BatchDeleteScreen extends class_437 {
    /**
     * Rows are 22 pixels tall and start 46 pixels from the top. The list stops 56 pixels above the
     * bottom, leaving room for the buttons at height minus 32.
     */
    private static final int ROW_HEIGHT = 22;
    private static final int LIST_TOP = 46;
    private static final int BOTTOM_MARGIN = 56;
    private static final int ICON_SIZE = 16;

    /**
     * ARGB values with alpha in the top byte. Selected rows take priority over hovered rows, which
     * take priority over plain ones.
     */
    private static final int COLOR_SELECTED = 0x8040C060;
    private static final int COLOR_HOVERED = 0x40FFFFFF;
    private static final int COLOR_ROW = 0x30000000;
    private static final int COLOR_TEXT = 0xFFFFFFFF;
    private static final int COLOR_TEXT_DIM = 0xFFAAAAAA;

    private final List<CopyBlockMod.BatchDeleteDataPayload.Entry> entries;
    /**
     * A LinkedHashSet keeps the order of picking for the payload. Only IDs taken from entries are
     * ever added.
     */
    private final Set<class_2960> selected = new LinkedHashSet<>();
    private final int sizeX;
    private final int sizeY;
    private final int sizeZ;
    private final int totalBlocks;

    /**
     * Index of the entry shown in the first row, kept between 0 and maxScroll by clampScroll.
     */
    private int scrollOffset;

    private int listLeft;
    private int listRight;
    private int listBottom;

    private class_4185 selectAllButton;
    private class_4185 deleteButton;

    public BatchDeleteScreen(CopyBlockMod.BatchDeleteDataPayload payload) {
        super(class_2561.method_43471("copyblock.screen.batch_delete.title"));
        this.entries = payload.entries();
        this.sizeX = payload.sizeX();
        this.sizeY = payload.sizeY();
        this.sizeZ = payload.sizeZ();
        this.totalBlocks = payload.totalBlocks();
    }

    @Override
    protected void method_25426() {
        // init runs again whenever the window is resized, so existing widgets are cleared first to
        // avoid duplicate buttons.
        this.method_37067();

        int centerX = this.field_22789 / 2;
        // The list is at most 320 pixels wide, centred, with at least 16-pixel side margins. With
        // width 400: centerX 200, left 40, right 360. With width 200: left 16, right 184.
        this.listLeft = Math.max(16, centerX - 160);
        this.listRight = Math.min(this.field_22789 - 16, centerX + 160);
        this.listBottom = this.field_22790 - BOTTOM_MARGIN;

        int buttonY = this.field_22790 - 32;
        int buttonWidth = 100;
        int gap = 6;
        // Three 100-pixel buttons and two 6-pixel gaps make 312 pixels, centred. With width 400,
        // startX is 200 - 156 = 44.
        int totalWidth = buttonWidth * 3 + gap * 2;
        int startX = centerX - totalWidth / 2;

        this.selectAllButton = class_4185.method_46430(
                class_2561.method_43471("copyblock.screen.batch_delete.select_all"),
                button -> this.toggleSelectAll())
            .method_46434(startX, buttonY, buttonWidth, 20)
            .method_46431();
        this.method_37063(this.selectAllButton);

        this.deleteButton = class_4185.method_46430(
                class_2561.method_43471("copyblock.screen.batch_delete.delete"),
                button -> this.applyDelete())
            .method_46434(startX + buttonWidth + gap, buttonY, buttonWidth, 20)
            .method_46431();
        this.method_37063(this.deleteButton);

        class_4185 cancelButton = class_4185.method_46430(
                class_2561.method_43471("copyblock.screen.batch_delete.cancel"),
                button -> this.method_25419())
            .method_46434(startX + (buttonWidth + gap) * 2, buttonY, buttonWidth, 20)
            .method_46431();
        this.method_37063(cancelButton);

        // Labels are set now that the buttons exist. Scrolling is clamped because a smaller window
        // can lower maxScroll.
        this.refreshButtons();
        this.clampScroll();
    }

    private void toggleSelectAll() {
        // Since the set holds only entry IDs, a size at least equal to the entry count means
        // everything is selected, so the set is cleared. With no entries, 0 >= 0, so the set stays
        // empty and the label reads as clear-all.
        if (this.selected.size() >= this.entries.size()) {
            this.selected.clear();
        } else {
            for (CopyBlockMod.BatchDeleteDataPayload.Entry entry : this.entries) {
                this.selected.add(entry.blockId());
            }
        }
        this.refreshButtons();
    }

    private void refreshButtons() {
        // These null checks let the method run before init has created the buttons.
        if (this.deleteButton != null) {
            this.deleteButton.field_22763 = !this.selected.isEmpty();
            // Delete is disabled with an empty selection; otherwise its label carries the number
            // of selected types.
            this.deleteButton.method_25355(this.selected.isEmpty()
                ? class_2561.method_43471("copyblock.screen.batch_delete.delete")
                : class_2561.method_43469("copyblock.screen.batch_delete.delete_selected", this.selected.size()));
        }
        if (this.selectAllButton != null) {
            this.selectAllButton.method_25355(this.selected.size() >= this.entries.size()
                ? class_2561.method_43471("copyblock.screen.batch_delete.clear_all")
                : class_2561.method_43471("copyblock.screen.batch_delete.select_all"));
        }
    }

    private void applyDelete() {
        if (this.selected.isEmpty()) {
            return;
        }

        // The set is copied into a list for the payload, so later changes to the set do not affect
        // what is sent.
        ClientPlayNetworking.send(new CopyBlockMod.ApplyBatchDeletePayload(new ArrayList<>(this.selected)));
        this.method_25419();
    }

    private int visibleRowCount() {
        // Counts only whole rows, with a minimum of one. With height 240, listBottom is 184 and
        // (184 - 46) / 22 = 6 rows; the 6-pixel remainder stays empty.
        return Math.max(1, (this.listBottom - LIST_TOP) / ROW_HEIGHT);
    }

    private int maxScroll() {
        // Ten entries with 6 visible rows give a maxScroll of 4. When every entry fits, maxScroll
        // is 0.
        return Math.max(0, this.entries.size() - this.visibleRowCount());
    }

    private void clampScroll() {
        this.scrollOffset = class_3532.method_15340(this.scrollOffset, 0, this.maxScroll());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);

        // The title is drawn at y=12. The subtitle at y=26 shows the region's size and its total
        // block count.
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 12, COLOR_TEXT);
        context.method_27534(
            this.field_22793,
            class_2561.method_43469("copyblock.screen.batch_delete.subtitle", this.sizeX, this.sizeY, this.sizeZ, this.totalBlocks),
            this.field_22789 / 2,
            26,
            COLOR_TEXT_DIM
        );

        // With no entries, only the empty message is drawn: no rows, no clipping and no scroll
        // hint.
        if (this.entries.isEmpty()) {
            context.method_27534(
                this.field_22793,
                class_2561.method_43471("copyblock.screen.batch_delete.empty"),
                this.field_22789 / 2,
                LIST_TOP + 20,
                COLOR_TEXT_DIM
            );
            return;
        }

        // Clips everything drawn next to the list rectangle until the matching call after the
        // loop.
        context.method_44379(this.listLeft, LIST_TOP, this.listRight, this.listBottom);

        int visible = this.visibleRowCount();
        for (int row = 0; row < visible; row++) {
            int index = this.scrollOffset + row;
            if (index >= this.entries.size()) {
                break;
            }

            CopyBlockMod.BatchDeleteDataPayload.Entry entry = this.entries.get(index);
            class_2248 block = class_7923.field_41175.method_10223(entry.blockId());
            boolean isSelected = this.selected.contains(entry.blockId());

            int rowTop = LIST_TOP + row * ROW_HEIGHT;
            int rowBottom = rowTop + ROW_HEIGHT - 1;

            // The fill stops at rowBottom, which leaves a 1-pixel gap between rows, while hover
            // covers the whole 22-pixel band.
            boolean isHovered = mouseX >= this.listLeft && mouseX <= this.listRight
                && mouseY >= rowTop && mouseY < rowBottom + 1;
            int rowColor = isSelected ? COLOR_SELECTED : (isHovered ? COLOR_HOVERED : COLOR_ROW);
            context.method_25294(this.listLeft, rowTop, this.listRight, rowBottom, rowColor);

            int iconX = this.listLeft + 3;
            int iconY = rowTop + 2;
            class_1799 iconStack = block == null ? class_1799.field_8037 : new class_1799(block);
            // An empty stack, or one whose item is air (as for a block without an item form),
            // shows "?" in place of an icon.
            if (!iconStack.method_7960() && iconStack.method_7909() != class_1802.field_8162) {
                context.method_51427(iconStack, iconX, iconY);
            } else {
                context.method_25303(this.field_22793, "?", iconX + 4, rowTop + 6, COLOR_TEXT_DIM);
            }

            // Checkbox: border, background and selection fill
            int checkX = this.listRight - 14;
            int checkY = rowTop + 6;
            context.method_25294(checkX, checkY, checkX + 10, checkY + 10, 0xFF202020);
            context.method_25294(checkX + 1, checkY + 1, checkX + 9, checkY + 9, 0xFF404040);
            if (isSelected) {
                context.method_25294(checkX + 2, checkY + 2, checkX + 8, checkY + 8, 0xFF55E070);
            }

            // Uses the raw ID when the registry lookup gives null, and the block's translation key
            // otherwise.
            class_2561 nameText = block == null ? class_2561.method_43470(entry.blockId().toString()) : class_2561.method_43471(block.method_9539());
            // Names start 6 pixels after the icon and are trimmed to end 4 pixels before the
            // checkbox. For a list from 40 to 360, the text starts at 65, the checkbox is at 346,
            // and the width is 346 - 65 - 4 = 277.
            int nameMaxWidth = checkX - (iconX + ICON_SIZE + 6) - 4;
            String name = this.field_22793.method_27523(nameText.getString(), nameMaxWidth);
            context.method_25303(this.field_22793, name, iconX + ICON_SIZE + 6, rowTop + 6, COLOR_TEXT);

            // The count is right-aligned so that it ends 6 pixels left of the checkbox.
            String countText = "x" + entry.count();
            int countWidth = this.field_22793.method_1727(countText);
            context.method_25303(this.field_22793, countText, checkX - 6 - countWidth, rowTop + 6, COLOR_TEXT_DIM);
        }

        // Clipping must end here, because the scroll hint is drawn below listBottom, outside the
        // clipped area.
        context.method_44380();

        if (this.maxScroll() > 0) {
            // Shows a 1-based position only when scrolling is possible: offset 0 with maxScroll 4
            // reads "1/5".
            String hint = (this.scrollOffset + 1) + "/" + (this.maxScroll() + 1);
            context.method_25303(this.field_22793, hint, this.listLeft, this.listBottom + 2, COLOR_TEXT_DIM);
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Only the left button counts, and only inside the list rectangle; other clicks go to the
        // parent, which handles the buttons.
        if (button == 0 && mouseX >= this.listLeft && mouseX <= this.listRight
            && mouseY >= LIST_TOP && mouseY < this.listBottom) {
            // For example, mouseY 100 gives (100 - 46) / 22 = 2, so the entry at scrollOffset + 2
            // is picked.
            int row = (int) ((mouseY - LIST_TOP) / ROW_HEIGHT);
            int index = this.scrollOffset + row;
            // The strip below the last whole row draws no row, so a click there selects nothing.
            if (row < this.visibleRowCount() && index >= 0 && index < this.entries.size()) {
                class_2960 id = this.entries.get(index).blockId();
                // remove returns false when the ID was not selected, so this toggles the selection
                // with a single lookup.
                if (!this.selected.remove(id)) {
                    this.selected.add(id);
                }
                this.refreshButtons();
                return true;
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Each scroll event moves exactly one row, whatever its size, with positive amounts
        // scrolling up. Events are passed on when every entry already fits.
        if (verticalAmount != 0 && this.maxScroll() > 0) {
            this.scrollOffset -= (int) Math.signum(verticalAmount);
            this.clampScroll();
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean method_25421() {
        // Keeps a single-player game running while the screen is open.
        return false;
    }
}
