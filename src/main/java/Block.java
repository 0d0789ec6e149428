/**
 * One cell of a piece or the field; position is in pixels, 10 per cell.
 */
public final class Block {
    /**
     * Read both as bits and as ordered ranges: reset and setKind(10) give 1, setKind gives 32 for
     * kinds 3 and up and 64 above 11, and getSpriteIndex and draw compare it against thresholds
     * such as 64, 128, 512 and 4096.
     */
    public int flags;
    /**
     * Kind 10 marks an empty cell; reset starts every block there.
     */
    public int kind;
    public int posX;
    public int posY;
    /**
     * Value shown by the rising number in animate.
     */
    public int effectPoints;
    /**
     * Step of the slide effect, -1 when idle; effectStep does the same for the rising number,
     * which starts at 50 for its second style.
     */
    public byte slideStep;
    public byte effectStep;
    /**
     * Low four bits pick the slide effect; bits 16 and 32 belong to the rising number.
     */
    public byte effectMode;
    public boolean falling;

    public Block() {
        super();
        this.reset();
    }

    public Block(int kind) {
        super();
        this.reset();
        this.kind = kind;
        // Clears bit 0 left by reset, so a new coloured block has flags 0.
        this.flags &= -2;
    }

    public final void reset() {
        this.kind = 10;
        this.flags = 1;
        this.posY = 0;
        this.posX = 0;
        this.effectPoints = 0;
        this.slideStep = -1;
        this.effectStep = -1;
        this.effectMode = 0;
    }

    public final void copyFrom(Block other) {
        // Copies kind, flags, position and falling, but no effect state.
        this.kind = other.kind;
        this.flags = other.flags;
        this.posX = other.posX;
        this.posY = other.posY;
        this.falling = other.falling;
    }

    /**
     * Kinds 3 to 8 match any target kind; a falling block matches nothing.
     */
    public final boolean isCompatible(int targetKind) {
        if(this.kind != targetKind && (this.kind < 3 || this.kind > 8) || this.falling) {
            return false;
        }

        return true;
    }

    public final boolean canMerge(int targetKind) {
        // Same test as isCompatible, and flag 128 also rules the block out.
        if((this.flags & 128) != 0) {
            return false;
        }

        if(this.kind != targetKind && (this.kind < 3 || this.kind > 8)) {
            return false;
        }

        if(this.falling) {
            return false;
        }

        return true;
    }

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
        // Placing a block ends its falling state, which isCompatible and canMerge both reject.
        this.falling = false;
        return;
    }

    /**
     * Integer division, so pixel 19 is column 1 and pixel 20 is column 2.
     */
    public final int getColumn() {
        return this.posX / 10;
    }

    public final int getRow() {
        return this.posY / 10;
    }

    public final void setKind(int newKind) {
        // Values up to 11 are stored as given; larger ones become kind newKind - 12 with flags 64,
        // so 12 gives kind 0 and 14 gives kind 2.
        if(newKind <= 11) {
            this.kind = newKind;
            int newFlags;
            if(newKind == 10) {
                newFlags = 1;
            }
            else if(this.kind >= 3) {
                newFlags = 32;
            }
            else {
                newFlags = 0;
            }

            this.flags = newFlags;
            return;
        }

        this.kind = newKind - 11 - 1;
        this.flags = 64;
        return;
    }

    /**
     * Rotates a 10-pixel cell about the centre of a 2x2 piece: coordinates are doubled and shifted
     * so the centre is at 0, turned by 90 degrees, then mapped back. For example, clockwise (0,0)
     * becomes (10,0).
     */
    final void rotate(boolean clockwise) {
        this.posX = (this.posX << 1) - 10;
        this.posY = (this.posY << 1) - 10;
        int oldX = this.posX;
        if(clockwise) {
            this.posX = -this.posY;
            this.posY = oldX;
        }
        else {
            this.posX = this.posY;
            this.posY = -oldX;
        }

        this.posX = this.posX + 10 >> 1;
        this.posY = this.posY + 10 >> 1;
    }

    public final int getSpriteIndex() {
        // Flags are tested from the highest threshold down, and -1 means no overlay sprite; kind 5
        // with flags 32 gives 281 + 2 = 283, and kind 1 with flags 2048 gives 260.
        if(this.flags >= 4096) {
            return 268;
        }

        if(this.flags >= 512) {
            if(this.kind < 3) {
                // For kinds below 3 with flags from 512 to 1023 no branch matches and -1 is
                // returned.
                if(this.flags >= 2048) {
                    return 259 + this.kind;
                }

                if(this.flags >= 1024) {
                    return 262 + this.kind;
                }
            }
            else {
                return 269 + this.kind - 3;
            }
        }
        else if(this.flags >= 128) {
            if(this.kind < 3 || this.kind > 8) {
                if(this.flags >= 256) {
                    return 287;
                }

                return 265 + this.kind;
            }

            return 275 + this.kind - 3;
        }
        else if(this.flags >= 64) {
            return 256 + this.kind;
        }
        else {
            if(this.kind >= 3) {
                return 281 + this.kind - 3;
            }
        }

        return -1;
    }

    public final void animate() {
        // Each call advances the slide effect and the rising number by one step, drawing both at
        // the block's field position from origin (8,77).
        SpriteSheet effectSheet = GameScreen.sprites[46];
        if(this.slideStep >= 0) {
            // Overlay cells are drawn at the same step, but only the last cell's result decides
            // when the effect ends and clearEffect stops it.
            switch(this.effectMode & 15) {
                case 1: {
                    if(!effectSheet.triggerCell(1, this.slideStep++, this.posX + 8, this.posY + 77, false)) {
                        this.clearEffect();
                    }

                    break;
                }
                case 2: {
                    if(!effectSheet.triggerCell(0, this.slideStep++, this.posX + 8, this.posY + 77, false)) {
                        this.clearEffect();
                    }

                    break;
                }
                case 3: {
                    if(!effectSheet.triggerCell(18, this.slideStep++, this.posX + 8, this.posY + 77, false)) {
                        this.clearEffect();
                    }

                    break;
                }
                case 4: {
                    effectSheet.triggerCell(19, this.slideStep, this.posX + 8, this.posY + 77, false);
                    if(!effectSheet.triggerCell(18, this.slideStep++, this.posX + 8, this.posY + 77, false)) {
                        this.clearEffect();
                    }

                    break;
                }
                case 6: {
                    effectSheet.triggerCell(19, this.slideStep, this.posX + 8, this.posY + 77, false);
                    // falls through to mode 5
                }
                case 5: {
                    effectSheet.triggerCell(20, this.slideStep, this.posX + 8, this.posY + 77, false);
                    if(!effectSheet.triggerCell(18, this.slideStep++, this.posX + 8, this.posY + 77, false)) {
                        this.clearEffect();
                    }

                    break;
                }
                case 7: {
                    if(!effectSheet.triggerCell(16, this.slideStep++, this.posX + 8, this.posY + 77, false)) {
                        this.clearEffect();
                    }

                    break;
                }
            }
        }

        // No rising effect is drawn in mode 7.
        if(this.effectStep < 0 || GameScreen.currentMode == 7) {
            return;
        }

        // The number rises two pixels per step and stops after step 16, so 17 calls in all; a
        // start at 50 keeps effectStep at 50 or more, which selects the other style value passed
        // to drawNumberSpaced.
        int time = this.effectStep++ % 50;

        // The effect rises two pixels per step
        GameScreen.drawNumberSpaced(this.effectPoints, this.posX + 8 + 16, this.posY + 77 - time * 2, 8, this.effectStep >= 50 ? 27 : 7, GameScreen.sprites[22 + GameScreen.language]);

        if(time > 15) {
            this.effectPoints = 0;
            this.effectStep = -1;
            // Keeps the slide mode but drops the rising-number bits.
            this.effectMode &= 15;
        }

        return;
    }

    public final void startEffect(int mode) {
        // Keeps bits 16 and 32 from the old mode and adds the new one; modes 16 and 32 start the
        // rising number, and any other mode restarts the slide at step 0.
        this.effectMode = ((byte)(mode | (this.effectMode & 48)));
        if(mode == 16) {
            this.effectStep = 0;
            return;
        }

        if(mode == 32) {
            this.effectStep = 50;
            return;
        }

        this.slideStep = 0;
    }

    public final void clearEffect() {
        this.slideStep = -1;
        // Bits 16 and 32 stay, so a rising number that is still running goes on.
        this.effectMode &= 48;
    }

    public final void draw(SpriteSheet sheet, int x, int y) {
        if(this.kind == 10) {
            return;
        }

        // Frame choice: flags of 64 or more use 256 + kind, kinds 3 and up use 281 + kind - 3, and
        // the rest use 64 * (kind + 1), so kind 2 draws frame 192.
        if(this.flags >= 64) {
            sheet.drawFrame(256 + this.kind, x + this.posX, y + this.posY);
            return;
        }

        if(this.kind >= 3) {
            sheet.drawFrame(281 + this.kind - 3, x + this.posX, y + this.posY);
            return;
        }

        sheet.drawFrame(64 * (this.kind + 1), x + this.posX, y + this.posY);
        return;
    }

    public final void drawScaled(SpriteSheet sheet, int x, int y) {
        if(this.kind == 10) {
            return;
        }

        if(this.flags >= 64) {
            // Offsets are divided by 14 before multiplying by 9, so posX 10 maps to 0 and posX 28
            // to 18.
            sheet.drawFrame(296 + this.kind, x + this.posX / 14 * 9, y + this.posY / 14 * 9);
            return;
        }

        if(this.kind >= 3) {
            sheet.drawFrame(289 + this.kind - 3, x + this.posX / 14 * 9, y + this.posY / 14 * 9);
            return;
        }

        sheet.drawFrame(299 + this.kind, x + this.posX / 14 * 9, y + this.posY / 14 * 9);
        return;
    }
}
