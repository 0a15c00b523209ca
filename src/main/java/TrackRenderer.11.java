import javax.microedition.lcdui.Graphics;

public final class TrackRenderer extends BaseScreen
{
    public static final int configValue;
    public static byte mode;
    public static byte mode2;
    public static int frameCounter2;
    private static int counter;
    private static int[] angleTable;
    private static short[] labelOffsets;
    private static short[] altTileIds;
    private static int[] rowHeights;
    private static int[] colWidths;
    private static int[] colOffsets;
    private static short[] coords;
    private static int[] edgeCount;
    private static final int[] baseValues;
    private static final short[] digitSprites;
    private static short[] barIcons;
    private static final short[][] frameSets;
    private static short[][][] bodyFrames;
    private static long lastTickMillis;
    public static final short[] slotSprites;
    public static short[] numberIds;
    public static short[] altPanelTiles;
    private static short[][] iconGrid;
    public static short[] selectIcons;
    public static short[] extraItems;
    public static final short[] skillIcons;
    private static int coins;
    private static byte[] activeSlots;
    private static boolean[] blockFilled;
    private static final short[][] comboIds;
    private static final int[][] comboScores;
    private static final short[][] speakerInfo;
    public static byte defaultSlot;
    private static byte selectedSkill;
    public static boolean[] slotEnabled;
    private static byte dialogState;
    private static byte[] rowStyles;
    private static int menuMaxHeight;
    private static int slotX;
    private static int contentTop;
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    private static int areaHeight;
    private static int areaWidth;
    private static int headerHeight;
    private static boolean showIconPanel;
    private static int centerOffset;
    private static int padding;
    private static Screen currentScreen;
    private static Screen[] descriptionTexts;
    private static Screen[] buttonPanels;
    private static Form[] menus;
    public static short[] fxPositionsX;
    public static short[] fxPositionsY;
    public static short[] fxSpeeds;
    public static byte queueCount;

    public static void drawPanel(
        int x,
        int y,
        int w,
        int h,
        byte flags,
        boolean plain,
        int percent,
        int color1,
        boolean showShadow,
        short[] sprites,
        Graphics graphics)
    {
        // The caller's clip is saved in shared static fields and restored before the corners are
        // drawn. The early return comes before any clip change, so it has nothing to restore.
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipW = graphics.getClipWidth();
        clipH = graphics.getClipHeight();
        // Panels lying wholly outside the current clip are skipped.
        if(clipX > x + w || clipX + clipW < x || clipY > y + h || clipY + clipH < y)
        {
            return;
        }
        int border = 5;
        int flatStyle = 0;
        // Without sprites the border shrinks to 1 pixel and every edge becomes a flat rectangle.
        // The edge colour is light blue on the standard dark blue fill and yellow otherwise.
        if(sprites == null)
        {
            flatStyle = 1;
            border = 1;
            if(color1 == 0x1E2A42)
            {
                graphics.setColor(0x9CBEFF);
            }
            else
            {
                graphics.setColor(0xffff00);
            }
        }
        else
        {
            graphics.setColor(color1);
        }
        // Edge tiles are laid from both ends toward the middle until they cover half of the
        // percent-scaled width. With w 100 and percent 100 that is 50, so ten 5-pixel steps from
        // each side meet in the centre.
        int fillWidth = (w * percent / 100) >> 1;
        setClipBounds(graphics, x + border, y, w, border);
        // Flag bits: 1 top, 2 bottom, 4 left, 8 right, 0x10 corners. The interior is always filled
        // with color1 at the end, on top of any edge overlap.
        if((flags & 1) != 0)
        {
            if(plain || flatStyle != 0)
            {
                graphics.fillRect(x + border, y, w - (border << 1), border);
            }
            else
            {
                int offset = 0;
                while(offset < fillWidth)
                {
                    Resources.drawSprite(x + 5 + offset, y, sprites[0], graphics);
                    Resources.drawSprite((x + w) - 10 - offset, y, sprites[0], graphics);
                    offset += 5;
                }
            }
        }
        setClipBounds(graphics, x + border, (y + h) - border, w, border << 1);
        if((flags & 2) != 0)
        {
            if(plain || flatStyle != 0)
            {
                graphics.fillRect(x + border, (y + h) - border, w - (border << 1), border);
            }
            else
            {
                int offset = 0;
                while(offset < fillWidth)
                {
                    if(showShadow)
                    {
                        Resources.drawSprite((x + (border << 1)) + offset, y + h, 889, graphics);
                        Resources.drawSprite((x + w) - border - offset, y + h, 889, graphics);
                    }
                    Resources.drawSprite(x + border + offset, (y + h) - border, sprites[1], graphics);
                    Resources.drawSprite(((x + w) - (border << 1)) - offset, (y + h) - border, sprites[1], graphics);
                    offset += border;
                }
            }
        }
        setClipBounds(graphics, x, y + border, border, h - (border << 1));
        if((flags & 4) != 0)
        {
            if(plain || flatStyle != 0)
            {
                graphics.fillRect(x, y + border, border, h - (border << 1));
            }
            else
            {
                for(int offset = y + border; offset < (y + h) - border; offset += border)
                {
                    Resources.drawSprite(x, offset, sprites[2], graphics);
                }
            }
        }
        setClipBounds(graphics, x + w - border, y + border, border << 1, h - border);
        if((flags & 8) != 0)
        {
            if(plain || flatStyle != 0)
            {
                graphics.fillRect((x + w) - border, y + border, border, h - (border << 1));
            }
            else
            {
                for(int offset = y + border; offset < (y + h) - border; offset += border)
                {
                    if(showShadow)
                    {
                        Resources.drawSprite(x + w, offset + border, 889, graphics);
                    }
                    Resources.drawSprite((x + w) - border, offset, sprites[3], graphics);
                }
            }
        }
        graphics.setClip(clipX, clipY, clipW, clipH);
        if((flags & 0x10) != 0)
        {
            if(showShadow)
            {
                Resources.drawSprite((x + w) - border, (y + h) - border, 889, graphics);
                Resources.drawSprite((x + w) - border, y, 888, graphics);
                Resources.drawSprite(x, (y + h) - border, 886, graphics);
                Resources.drawSprite((x + w) - border, (y + h) - border, 887, graphics);
            }
            if(plain || flatStyle != 0)
            {
                graphics.fillRect(x, y, border, border);
                graphics.fillRect((x + w) - border, y, border, border);
                graphics.fillRect(x, (y + h) - border, border, border);
                graphics.fillRect((x + w) - border, (y + h) - border, border, border);
            }
            else
            {
                Resources.drawSprite(x, y, sprites[4], graphics);
                Resources.drawSprite((x + w) - border, y, sprites[5], graphics);
                Resources.drawSprite(x, (y + h) - border, sprites[6], graphics);
                Resources.drawSprite((x + w) - border, (y + h) - border, sprites[7], graphics);
            }
        }
        graphics.setColor(color1);
        graphics.fillRect(x + border, y + border, w - (border << 1), h - (border << 1));
    }

    private static void drawGameOver(Graphics graphics)
    {
        int x = 0 + (areaWidth >> 1);
        int top = headerHeight;
        if(mode == 3)
        {
            x = slotX + 58;
        }
        Resources.drawSprite(x, headerHeight, 669, graphics);
        Resources.drawSprite(x, top + areaHeight, 667, graphics);
    }

    private static void drawItemSlot(Graphics graphics)
    {
        graphics.setClip(slotX, contentTop, 176 - slotX, areaHeight);
        Resources.drawSprite(slotX, contentTop - centerOffset, 258, graphics);
        graphics.setClip(0, 0, 176, 220);
        int y = contentTop - centerOffset;
        // Overlays from iconGrid are stacked in this order, so later draws cover earlier ones.
        // Level 3 in slot 2 swaps columns 3 and 4 for 5 and 6, and any level in slot 1 moves the
        // rest down 1 pixel. When activeSlots[3] reaches 4, iconGrid rows need at least 11
        // entries.
        if(slotEnabled[defaultSlot])
        {
            if(iconGrid != null)
            {
                Resources.drawSprite(slotX, y, iconGrid[defaultSlot][1], graphics);
                Resources.drawSprite(slotX, y, iconGrid[defaultSlot][2], graphics);
                int second = 3;
                int third = 4;
                if(activeSlots[2] >= 3)
                {
                    second = 5;
                    third = 6;
                }
                Resources.drawSprite(slotX, y, iconGrid[defaultSlot][second], graphics);
                Resources.drawSprite(slotX, y, iconGrid[defaultSlot][third], graphics);
                if(activeSlots[1] >= 1)
                {
                    y++;
                }
            }
            Resources.drawSprite(slotX, y, slotSprites[defaultSlot], graphics);
            if(iconGrid != null)
            {
                if(activeSlots[0] >= 3)
                {
                    Resources.drawSprite(slotX, y, iconGrid[defaultSlot][0], graphics);
                }
                if(activeSlots[3] >= 1)
                {
                    Resources.drawSprite(slotX, y, iconGrid[defaultSlot][7], graphics);
                }
                if(activeSlots[3] >= 4)
                {
                    for(int level = 8; level <= 10; level++)
                    {
                        Resources.drawSprite(slotX, y, iconGrid[defaultSlot][level], graphics);
                    }
                }
            }
        }
        else
        {
            // A disabled slot shows sprite 279 instead of the layered icon.
            Resources.drawSprite(slotX, y, 279, graphics);
        }
        graphics.setClip(0, 0, 176, 220);
    }

    public static void drawLabelPair(Graphics graphics, boolean showEmpty, int leftIndex, int rightIndex)
    {
        graphics.setClip(0, 0, 176, 220);
        int spare1 = 0;
        int spare2 = 0;
        int spare3 = 0;
        int spare4 = 0;
        if(buttonPanels == null)
        {
            buttonPanels = new Screen[2];
        }
        int rightWidth;
        int rightHeight;
        // An index of -1 or less means no button. That side gets a 10x8 box instead of text, while
        // buttonPanels keeps its previous entry. The width adds 10 to the text width to leave a
        // 5-pixel margin on each side.
        if(rightIndex > -1)
        {
            String label = Resources.getText(rightIndex);
            buttonPanels[1] = new Screen(label, Screen.mode.stringWidth(label) + 1);
            rightWidth = buttonPanels[1].width + 10;
            rightHeight = buttonPanels[1].height + 10;
        }
        else
        {
            rightWidth = 10;
            rightHeight = 8;
        }
        int leftWidth;
        int leftHeight;
        if(leftIndex > -1)
        {
            String label = Resources.getText(leftIndex);
            buttonPanels[0] = new Screen(label, Screen.mode.stringWidth(label) + 1);
            leftWidth = buttonPanels[0].width + 10;
            leftHeight = buttonPanels[0].height + 10;
        }
        else
        {
            leftWidth = 10;
            leftHeight = 8;
        }
        int leftY = 220 - leftHeight;
        int rightY = 220 - rightHeight;
        int rightX = 176 - rightWidth;
        if(showEmpty && leftIndex < 0)
        {
            Resources.drawSprite(0, leftY, 668, graphics);
        }
        else if(leftIndex > -1)
        {
            drawPanel(0, leftY, leftWidth, leftHeight, (byte)0x1f, false, 100, 0x1e2a42, false, numberIds, graphics);
            buttonPanels[0].draw(graphics, 5, leftY + 5, 0xffffff, 0xffffff);
        }
        if(rightIndex > -1)
        {
            drawPanel(rightX, rightY, rightWidth, rightHeight, (byte)0x1f, false, 100, 0x1e2a42, false, numberIds, graphics);
            buttonPanels[1].draw(graphics, rightX + 5, rightY + 5, 0xffffff, 0xffffff);
        }
        else if(showEmpty && leftIndex > -1)
        {
            Resources.drawSprite(rightX, rightY, 668, graphics);
        }
        // The footer separator is drawn only when at least one button exists.
        if(rightIndex > -1 || leftIndex > -1)
        {
            int footerY = getFooterY();
            for(int x = 0; x < 176; x += 5)
            {
                Resources.drawSprite(x, footerY, 251, graphics);
            }
        }
    }

    private static int computeListTop(boolean hasHeader)
    {
        int spare = 0;
        // Uses the taller of the description and the 26-pixel header, plus 10. Example:
        // description height 18 with a header gives 36. descriptionTexts[0] must already be set.
        int top = descriptionTexts[0].height;
        int extra = -1;
        if(hasHeader)
        {
            extra = 26;
        }
        if(extra > top)
        {
            top = extra;
        }
        int result;
        return result = 10 + top;
    }

    public static int getFooterY()
    {
        int spare = 0;
        // Creates the right-hand label lazily, so callers get a height even before any buttons
        // have been drawn.
        if(buttonPanels != null)
        {
            if(buttonPanels[1] == null)
            {
                String label = Resources.getText(11);
                buttonPanels[1] = new Screen(label, Screen.mode.stringWidth(label) + 1);
            }
        }
        else
        {
            buttonPanels = new Screen[2];
            String label = Resources.getText(7);
            buttonPanels[1] = new Screen(label, Screen.mode.stringWidth(label) + 1);
        }
        // The height comes from whatever Screen is in buttonPanels[1], which can be left over from
        // an earlier drawLabelPair call. The fallback 207 equals 220 - 8 - 5, the footer position
        // for the 8-pixel default box. Example: text height 12 gives panel height 22, bottom 198
        // and footer 193.
        int panelHeight = buttonPanels[1].height + 10;
        int bottom = 220 - panelHeight;
        int footerY;
        if(8 > panelHeight)
        {
            footerY = 207;
        }
        else
        {
            footerY = bottom - 5;
        }
        return footerY;
    }

    private static int countDigits(int value)
    {
        int abs;
        // Zero returns 1, and the sign is not counted. Math.abs(Integer.MIN_VALUE) stays negative,
        // so that value also returns 1.
        if((abs = Math.abs(value)) < 10)
        {
            return 1;
        }
        int count = 0;
        for(; abs > 0; abs /= 10)
        {
            count++;
        }
        return count;
    }

    private static void showUpgradeDialog()
    {
        // Level 4 is the maximum, so comboScores and comboIds rows are indexed by levels 0 to 3.
        // State 1 is a plain message and state 2 is a purchase confirmation.
        if(activeSlots[selectedSkill] >= 4)
        {
            showMenu(1, new String[] {
                Resources.getText(92)
            }, new short[] {
                807
            }, true, null, false, null, null, null, 2);
            dialogState = 1;
            return;
        }
        if(coins >= comboScores[selectedSkill][activeSlots[selectedSkill]])
        {
            String[] costText = {
                "" + comboScores[selectedSkill][activeSlots[selectedSkill]]
            };
            // The row order matters. With highlight on, showMenu styles rows from index 2 onward,
            // which here are the two option texts after the blank spacer.
            showMenu(1, new String[] {
                Resources.formatText(comboIds[selectedSkill][activeSlots[selectedSkill]], costText),
                " ",
                Resources.getText(90),
                Resources.getText(91)
            },
            new short[] {
                807, -1, -1, -1
            }, true, null, false, null, null, null, 2);
            dialogState = 2;
            return;
        }
        showMenu(1, new String[] {
            Resources.getText(93)
        }, new short[] {
            807
        }, true, null, false, null, null, null, 2);
        dialogState = 1;
    }

    private static void showMenu(int menuIndex, String[] labels, short[] icons, boolean highlight, int[][] rowColors, boolean selectable, int[] opt1, int[] opt2, int[] opt3, int style)
    {
        menus[menuIndex].clear();
        for(int row = 0; row < labels.length; row++)
        {
            // icons, and rowColors when given, must be at least as long as labels. A null icons
            // array gives every row icon -1.
            short icon = -1;
            if(icons != null)
            {
                icon = icons[row];
            }
            MenuItem item = new MenuItem(labels[row], icon, menus[menuIndex], rowColors != null ? rowColors[row] : null, rowColors != null ? rowColors[row] : null, selectable, opt1, opt2, opt3, style);
            menus[menuIndex].addItem(item);
            if(highlight)
            {
                if(row > 1)
                {
                    item.layoutFlags = 16;
                }
                if(row > 2)
                {
                    menus[menuIndex].getItem(row).setProperty(12, 0x9cbeff);
                }
            }
        }

        int height;
        // The menu height is capped at menuMaxHeight. Anything taller has to scroll.
        if((height = menus[menuIndex].getTotalHeight()) > menuMaxHeight)
        {
            height = menuMaxHeight;
        }
        menus[menuIndex].setProperty(13, height);
        menus[menuIndex].refresh();
    }

    private void confirmUpgrade()
    {
        // The cost is read at the current level before that level is incremented, so these two
        // lines must stay in this order. This only runs while the confirm dialog (state 2) is open
        // and menus[1].periods equals 2. dialogState is reset to 0 on every call, which closes
        // whatever dialog was open.
        if(dialogState == 2 && menus[1].periods == 2)
        {
            coins -= comboScores[selectedSkill][activeSlots[selectedSkill]];
            activeSlots[selectedSkill]++;
            blockFilled[selectedSkill] = false;
            AppHost.handleEvent(27, this);
            scrollSelection(0);
        }
        dialogState = 0;
    }

    private static void drawMenu(int menuIndex, Graphics graphics)
    {
        // Menu 0 is the main list and is drawn only while no dialog is open. Menu 1 is the dialog
        // and is drawn only while dialogState is non-zero.
        if(menuIndex == 0 && dialogState != 0 || menuIndex == 1 && dialogState == 0)
        {
            return;
        }
        int contentHeight = menus[menuIndex].getContentHeight();
        int itemWidth = menus[menuIndex].getItemWidth();
        int heightFull = menus[menuIndex].getTotalHeight();
        int visibleHeight = menus[menuIndex].getVisibleHeight();
        int scrollOffset = menus[menuIndex].scrollOffset;
        int x = 0 + ((176 - itemWidth) >> 1);
        int y = headerHeight + padding + ((menuMaxHeight - contentHeight) >> 1);
        if(menuIndex == 0)
        {
            y = headerHeight + padding;
        }
        int spare = 0;
        // Mode 1 places the menu at a fixed y and draws no clip or background.
        if(mode == 1)
        {
            y = 67 + padding;
        }
        else
        {
            int overflow;
            // Overflow is how far the content exceeds the visible height. At the top scroll
            // position half of it is trimmed from the bottom, at the bottom position from the top,
            // and in between from both. With padding 5, content 100 and visible 80: overflow 20
            // and span 110, so the clip height is 95 at either end and 80 in the middle, with the
            // top moved down by 15.
            if((overflow = contentHeight - visibleHeight) < 0)
            {
                overflow = 0;
            }
            int clipTop = y - padding;
            int span = contentHeight + (padding << 1);
            int clipHeight;
            if(overflow > 0)
            {
                if(scrollOffset == 0)
                {
                    clipHeight = span - (padding + (overflow >> 1));
                }
                else if(scrollOffset == heightFull - visibleHeight)
                {
                    clipTop += padding + (overflow >> 1);
                    clipHeight = span - (padding + (overflow >> 1));
                }
                else
                {
                    clipTop += padding + (overflow >> 1);
                    clipHeight = span - ((padding << 1) + overflow);
                }
            }
            else
            {
                clipHeight = span + padding;
            }
            // This clip only limits the backgrounds drawn below. It is reset to the full screen
            // before menus[menuIndex].draw, so the items themselves are not clipped here.
            graphics.setClip(0, clipTop, 176, clipHeight);
            if(menuIndex == 0)
            {
                Object placeholder = null;
                int spare2 = 0;
                int rowY = headerHeight - scrollOffset + (overflow >> 1);
                for(int row = 0; row < menus[menuIndex].getItemCount(); row++)
                {
                    MenuItem item;
                    int rowHeight = (item = menus[menuIndex].getItem(row)).getHeight();
                    // rowStyles must have an entry for every item. Style 1 draws a blue panel,
                    // style 2 a brown panel, and any other value leaves the row bare.
                    if(rowStyles[row] == 1)
                    {
                        drawPanel(0, rowY, 176, rowHeight + (padding << 1), (byte)0x1f, false, 100, 0x1e2a42, false, numberIds, graphics);
                    }
                    else if(rowStyles[row] == 2)
                    {
                        drawPanel(0, rowY, 176, rowHeight + (padding << 1), (byte)0x1f, false, 100, 0x734500, false, altPanelTiles, graphics);
                    }
                    rowY += rowHeight + menus[menuIndex].getProperty(14);
                }
                x = 0 + padding;
                y = headerHeight + padding;
            }
            else if(menus[menuIndex].getItemCount() > 0)
            {
                drawPanel(x - padding, (y - padding - scrollOffset) + (overflow >> 1), itemWidth + (padding << 1), heightFull + (padding << 1), (byte)0x1f, false, 100, 0x1e2a42, true, numberIds, graphics);
            }
            else
            {
                graphics.setColor(0x9cbeff);
                graphics.fillRect(x - padding, (y - padding - scrollOffset) + (overflow >> 1), itemWidth + (padding << 1), heightFull + (padding << 1));
                graphics.setColor(0);
                graphics.fillRect((x - padding) + 1, ((y - padding - scrollOffset) + (overflow >> 1)) + 1, (itemWidth + (padding << 1)) - 2, (heightFull + (padding << 1)) - 2);
            }
        }
        graphics.setClip(0, 0, 176, 220);
        menus[menuIndex].draw(graphics, x, y);
    }

    private static void clearScreen(Graphics graphics)
    {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
    }

    private static void drawTitle(Graphics graphics)
    {
        int spare = 0;
        // The header sprite moves down by however much the title exceeds 24 pixels in height.
        Resources.drawSprite(0, 0 + (currentScreen.height > 24 ? currentScreen.height - 24 : 0), 673, graphics);
        int titleY = 0 + (headerHeight - 0 - currentScreen.height) >> 1;
        currentScreen.draw(graphics, 4, titleY, 0xffffff, 0xffffff);
        // Modes 2, 3, 7 and 8 draw their own content area instead of the tile fill.
        if(mode != 2 && mode != 3 && mode != 7 && mode != 8)
        {
            fillTiles(0, headerHeight, 176, getFooterY() - headerHeight, graphics);
        }
    }

    private static void drawSkillBars(Graphics graphics, byte[] bs, boolean highlightSlot)
    {
        int spare = 0;
        if(mode == 2)
        {
            // Coins are right-aligned using 6-pixel digits. Example: 250 has 3 digits, so coinX is
            // 176 - 18 - 13 = 145 and the coin icon sits at 139.
            int digitCount = countDigits(coins);
            int coinX;
            Resources.drawSprite((coinX = 176 - digitCount * 6 - 13) - 6, 7, 713, graphics);
            drawSpriteRow(coinX, 7, coins, digitCount, digitSprites, graphics);
        }
        int panelHeight = areaHeight;
        int panelY = headerHeight;
        // Highlighting shrinks the panel by 16 pixels and moves it down by 8, leaving room above
        // and below.
        if(highlightSlot)
        {
            panelHeight -= 16;
            panelY += 8;
        }
        drawPanel(0, panelY, areaWidth, panelHeight, (byte)0x1f, false, 100, 0x1e2a42, false, numberIds, graphics);
        // The panel is split into four rows, so activeSlots should hold four skills.
        int rowHeight = (panelHeight - 10) >> 2;
        int rowY = panelY + (padding + (rowHeight >> 1));
        int spare2 = 0;
        int barWidth = areaWidth - 30 - 7 - (padding << 1);
        for(byte slot = 0; slot < activeSlots.length; slot++)
        {
            if(highlightSlot && slot == selectedSkill)
            {
                if(selectIcons != null)
                {
                    Resources.drawSprite(15, rowY, selectIcons[slot], graphics);
                }
                else
                {
                    drawPanel(7, rowY - 4, 17, 10, (byte)0x1f, false, 100, 0x734500, false, altPanelTiles, graphics);
                    Resources.drawSprite(15, rowY, skillIcons[slot], graphics);
                }
            }
            else
            {
                Resources.drawSprite(15, rowY, skillIcons[slot], graphics);
            }
            // Levels run from 0 to 4. Example: barWidth 100 at level 2 gives a fill of 98 * 2 / 4
            // = 49.
            int fill = ((barWidth - 2) * bs[slot]) / 4;
            graphics.setColor(0x191b25);
            graphics.fillRect(33, rowY - 4, barWidth, 8);
            if(mode != 3 && !blockFilled[slot])
            {
                graphics.setColor(0x9cbeff);
            }
            else
            {
                graphics.setColor(0x9cbeff);
            }
            graphics.fillRect(34, (rowY - 4) + 1, fill, 6);
            graphics.setColor(0xbed4ff);
            graphics.fillRect(34, (rowY - 4) + 1, fill, 1);
            // For the selected skill below the maximum, the next quarter of the bar is previewed
            // in a darker blue.
            if(highlightSlot && slot == selectedSkill && bs[slot] < 4)
            {
                if(blockFilled[slot])
                {
                }
                graphics.setColor(0x21417d);
                graphics.fillRect(34 + fill, (rowY - 4) + 1, barWidth / 4, 6);
                graphics.setColor(0x6f84ab);
                graphics.fillRect(34 + fill, (rowY - 4) + 1, barWidth / 4, 1);
            }
            rowY += rowHeight;
        }
    }

    private static void drawItemList(Graphics graphics, int listTop, boolean showPanel)
    {
        int spare1 = 0;
        int spare2 = 0;
        int listY;
        // -1 places the list directly below the content area.
        if(listTop > -1)
        {
            listY = listTop;
        }
        else
        {
            listY = headerHeight + areaHeight;
        }
        for(int x = 0; x < 176; x += 5)
        {
            Resources.drawSprite(x, listY, 671, graphics);
        }
        listY += 7;
        int textX = 88 - (descriptionTexts[0].width >> 1);
        if(showPanel && showIconPanel)
        {
            int panelW = 15;
            int panelH = 8;
            if(extraItems != null)
            {
                panelW = 24;
                panelH = 13;
            }
            int rowY = listY + (panelH >> 2);
            int panelX;
            // The icon panel is drawn in two passes. The first draws the plain top and bottom
            // edges with a shadow. The second draws the tiled sides and corners and refills the
            // interior.
            drawPanel(panelX = 0 + (panelW >> 2), rowY, panelW + (panelW >> 1), panelH << 1, (byte)3, true, 100, 0x1e2a42, true, numberIds, graphics);
            drawPanel(panelX, rowY, panelW + (panelW >> 1), panelH << 1, (byte)0x1c, false, 100, 0x1e2a42, false, numberIds, graphics);
            int iconY = rowY + panelH;
            if(extraItems == null)
            {
                Resources.drawSprite(panelX + ((panelW + (panelW >> 1)) >> 1), iconY, skillIcons[selectedSkill], graphics);
            }
            else
            {
                Resources.drawSprite(panelX + ((panelW + (panelW >> 1)) >> 1), iconY, extraItems[selectedSkill], graphics);
            }
            // Text starts to the right of the icon panel.
            textX = 0 + (panelW << 1);
            listY = iconY - panelH;
        }
        // In mode 2, when the block is not filled or the skill is at its maximum, the last
        // description line is drawn in red. The description must then have at least one line.
        if(mode == 2 && (!blockFilled[selectedSkill] || activeSlots[selectedSkill] >= 4))
        {
            descriptionTexts[0].drawRange(graphics, textX, listY, 0xffffff, 0xffffff, 0, descriptionTexts[0].lines.length - 1, false);
            descriptionTexts[0].drawRange(graphics, textX, listY, 0xd91a1a, 0xd91a1a, descriptionTexts[0].lines.length - 1, descriptionTexts[0].lines.length, false);
            return;
        }
        descriptionTexts[0].draw(graphics, textX, listY, 0xffffff, 0xffffff);
    }

    public static void flushQueue()
    {
        // Discards every queued message without showing it.
        while(queueCount > 0)
        {
            popQueue();
        }
    }

    // Drops the oldest queued message and shifts the rest forward.
    private static void popQueue()
    {
        if(queueCount > 0)
        {
            for(int idx = 1; idx < queueCount; idx++)
            {
                fxPositionsX[idx - 1] = fxPositionsX[idx];
                fxPositionsY[idx - 1] = fxPositionsY[idx];
                fxSpeeds[idx - 1] = fxSpeeds[idx];
            }
            queueCount--;
        }
    }

    private static void playCrashSound()
    {
        if(queueCount > 0)
        {
            // A message with no icon (id -1 or lower) is prefixed with the speaker name and ": ".
            // A message with an icon shows only its text.
            showMenu(1, new String[] {
            		new StringBuffer().append(fxPositionsY[0] > -1 ? "" : new StringBuffer().append(Resources.getText(speakerInfo[fxSpeeds[0]][0])).append(": ").toString()).append(Resources.getText(fxPositionsX[0])).toString()
            }, new short[] {
            	fxPositionsY[0]
            }, true, null, false, null, null, null, 2);
            dialogState = 1;
            // The message is removed once it has been shown, so each queued entry appears exactly
            // once.
            popQueue();
        }
    }

    // Queues a message; when the queue is full the last entry is overwritten.
    private static void drawLaneMarks(int posX, int typeIndex)
    {
        // The three arrays are a parallel queue of text id, icon id and type index. typeIndex must
        // be a row of speakerInfo with at least three entries.
        fxPositionsX[queueCount] = (short)posX;
        fxPositionsY[queueCount] = speakerInfo[typeIndex][2];
        fxSpeeds[queueCount] = (short)typeIndex;
        if(queueCount < fxPositionsX.length - 1)
        {
            queueCount++;
        }
    }

    // Widths and x positions are 8.8 fixed point.
    private static final void drawTripleBar(int x, int y, int w, int h, int tint, int iconIndex, Graphics graphics)
    {
        // x arrives in whole pixels and is converted here. Each lower strip is step wider on each
        // side. Example: w of 40 pixels gives step 10, so the strips are 40, 60 and 80 pixels
        // wide, each starting 10 pixels further left.
        int step = w >> 2;
        int xFixed = x << 8;
        graphics.setColor(scaleByWidth(tint, 0x473011));
        graphics.fillRect(xFixed >> 8, y, w >> 8, h);
        // The icon sits at the right end of the top strip.
        Resources.drawSprite((xFixed >> 8) + (w >> 8), y, barIcons[iconIndex], graphics);
        int y2 = y + h;
        int x2Fixed = xFixed - step;
        int w2 = w + (step << 1);
        graphics.setColor(scaleByWidth(tint, 0x392505));
        graphics.fillRect(x2Fixed >> 8, y2, w2 >> 8, h);
        int y3 = y2 + h;
        int x3Fixed = x2Fixed - step;
        int w3 = w2 + (step << 1);
        graphics.setColor(scaleByWidth(tint, 0x291c06));
        graphics.fillRect(x3Fixed >> 8, y3, w3 >> 8, h);
    }
}
