/*
 * Reads a binary sprite description and draws from it with the shared Graphics. load fills three
 * tables: tiles of five shorts (source x, y, width, height, image slot), frames as runs of four
 * shorts (tile, transform, x offset, y offset) found through frameOffsets, and cells as runs of
 * (duration, frame) pairs found through cellOffsets. The images arrive later through setImages or
 * setImage, and drawFrame returns without drawing until they are set. Animation either keeps its
 * own per-cell timer in advanceCell or takes the step from the caller in triggerCell.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    /**
     * Shared drawing target; it must be assigned before any draw or clip call.
     */
    public static Graphics graphics;
    public Image[] images;
    public int imageCount;
    private short[] tileTable;
    private short[] frameTiles;
    private short[] cellData;
    private short[] frameOffsets;
    private short[] cellOffsets;
    /**
     * One running time per cell, advanced only by advanceCell and zeroed by clearCellTimers and
     * setImages.
     */
    short[] cellTimers;
    /**
     * Index into GameScreen.images for each image slot, used to clear those entries when images
     * are dropped.
     */
    public short[] imageIds;
    /**
     * Image slot currently swapped into slot 0 by selectImage.
     */
    private short selectedIndex;
    private short tileCount;
    private short frameCount;
    private short cellCount;

    public SpriteSheet() {
        super();
        this.reset();
    }

    public final void reset() {
        this.images = null;
        this.imageIds = null;
        this.cellData = null;
        this.cellTimers = null;
        this.cellOffsets = null;
        this.frameTiles = null;
        this.frameOffsets = null;
        this.tileTable = null;
        this.imageCount = 0;
    }

    public final void clearCellTimers() {
        for(int i = 0; i < this.cellCount; ++i) {
            this.cellTimers[i] = 0;
        }
    }

    public final void load(DataInputStream stream) throws Exception {
        // Values are read in order as big-endian shorts, each count before the array it sizes;
        // each offset table has one extra entry whose last value is the length of the data it
        // indexes.
        this.imageCount = stream.readShort();
        this.imageIds = new short[this.imageCount];
        int i;
        for(i = 0; i < this.imageCount; ++i) {
            // Stored ids are offset by 156 and are used as indexes into GameScreen.images.
            this.imageIds[i] = ((short)(stream.readShort() - 156));
        }

        this.tileCount = stream.readShort();
        this.tileTable = new short[this.tileCount * 5];
        for(i = 0; i < this.tileCount * 5; ++i) {
            this.tileTable[i] = stream.readShort();
        }

        this.frameCount = stream.readShort();
        this.frameOffsets = new short[this.frameCount + 1];
        for(i = 0; i <= this.frameCount; ++i) {
            this.frameOffsets[i] = stream.readShort();
        }

        // The last frame offset gives the length of frameTiles.
        this.frameTiles = new short[this.frameOffsets[this.frameCount]];
        for(i = 0; i < this.frameOffsets[this.frameCount]; ++i) {
            this.frameTiles[i] = stream.readShort();
        }

        this.cellCount = stream.readShort();
        this.cellOffsets = new short[this.cellCount + 1];
        for(i = 0; i <= this.cellCount; ++i) {
            this.cellOffsets[i] = stream.readShort();
        }

        this.cellTimers = new short[this.cellCount];
        this.cellData = new short[this.cellOffsets[this.cellCount]];
        for(i = 0; i < this.cellOffsets[this.cellCount]; ++i) {
            this.cellData[i] = stream.readShort();
        }

        return;
    }

    public final int getFrameWidth(int frame) {
        if(frame < 0) {
            return 0;
        }

        if(frame >= this.frameCount) {
            return 0;
        }

        // Width of the frame's first tile only; frames out of range give 0.
        short offset = this.frameOffsets[frame];
        short tile = this.frameTiles[offset];
        return this.tileTable[tile * 5 + 2];
    }

    public final boolean advanceCell(int cell, int step, int x, int y, boolean reset) {
        if(cell < 0) {
            return false;
        }

        if(cell < this.cellCount) {
            short start = this.cellOffsets[cell];
            int length = this.cellOffsets[cell + 1] - this.cellOffsets[cell];
            if(length <= 0) {
                return false;
            }

            // Walks the pairs, subtracting each duration from the cell's timer; the first pair
            // that takes it below zero is drawn and the timer moves on by step, so with durations
            // 3 and 3 a timer of 4 draws the second frame.
            int time = this.cellTimers[cell];
            int i = 0;
            while(i < length) {
                time -= this.cellData[(start + i)];
                if(time < 0) {
                    this.drawFrame(this.cellData[(start + i + 1)], x, y);
                    this.cellTimers[cell] += step;

                    return true;
                }

                i += 2;
            }

            // Past the end: with reset the first frame is drawn and the timer wraps to the
            // overshoot plus step, so a timer of 7 with step 1 becomes 1 + 1 = 2; without reset
            // nothing is drawn.
            if(reset) {
                this.drawFrame(this.cellData[(start + 1)], x, y);
                this.cellTimers[cell] = (short)(time + step);
            }

            return false;
        }

        return false;
    }

    // returns true while the step lies within the cell's total duration
    public final boolean triggerCell(int cell, int step, int x, int y, boolean reset) {
        if(cell < 0) {
            return false;
        }

        if(cell < this.cellCount) {
            short start = this.cellOffsets[cell];
            int length = this.cellOffsets[cell + 1] - this.cellOffsets[cell];
            if(length <= 0) {
                return false;
            }

            int i = 0;

            // Same walk as advanceCell but on the caller's step, with no stored state; with
            // durations 3 and 3, step 4 draws the second frame and returns true, while step 6
            // returns false.
            for(; i < length; i += 2) {
                step = (step - this.cellData[start + i]);
                if(step < 0) {
                    this.drawFrame(this.cellData[(start + i + 1)], x, y);

                    return true;
                }
            }

            // With reset the first frame is still drawn but false is returned, so callers can
            // still tell that the end was reached.
            if(reset) {
                this.drawFrame(this.cellData[(start + 1)], x, y);
            }
        }

        return false;
    }

    // returns cumulative duration of all cell frames
    public final int getCellDuration(int cell) {
        if(cell < 0) {
            return 0;
        }

        if(cell < this.cellCount) {
            short start = this.cellOffsets[cell];
            int length = this.cellOffsets[cell + 1] - this.cellOffsets[cell];
            if(length <= 0) {
                return 0;
            }

            // Sums only the durations; durations 3 and 3 give 6, and an unknown or empty cell
            // gives 0.
            int i = 0;
            int total = 0;
            while(i < length) {
                total += this.cellData[(start + i)];
                i += 2;
            }

            return total;
        }

        return 0;
    }

    public final void drawFrame(int frame, int xpos, int ypos) {
        if(frame < 0) {
            return;
        }

        if(this.images == null) {
            return;
        }

        // frame is used directly as an index, so it must lie below frameCount.
        int start = this.frameOffsets[frame];
        int length = this.frameOffsets[frame + 1] - this.frameOffsets[frame];
        int i = 0;
        while(i < length) {
            short tile = this.frameTiles[start + i];
            short transform = this.frameTiles[(start + i + 1)];
            short srcX = this.tileTable[tile * 5];
            short srcY = this.tileTable[tile * 5 + 1];
            short width = this.tileTable[tile * 5 + 2];
            short height = this.tileTable[tile * 5 + 3];
            short imageIndex = this.tileTable[tile * 5 + 4];
            int drawX = xpos + this.frameTiles[(start + i + 2)];
            int drawY = ypos + this.frameTiles[(start + i + 3)];
            // Transform bit 2 moves the anchor left by the width and bit 1 up by the height; the
            // same value is passed to drawRegion as its transform.
            if((transform & 2) != 0) {
                drawX -= width;
            }

            if((transform & 1) != 0) {
                drawY -= height;
            }

            // Tiles with no area are skipped but still use up their four entries.
            if(width <= 0 || height <= 0) {
                i += 4;
            }
            else {
                SpriteSheet.graphics.drawRegion(this.images[imageIndex], srcX, srcY, width, height, transform, drawX, drawY, 0);
                i += 4;
            }
        }

        return;
    }

    public final int getCellCount() {
        return this.cellCount;
    }

    public final void setImage(int index, Image image) {
        if(image != null) {
            this.images[index] = null;
        }

        this.images[index] = image;
        // Dropping an image also clears its entry in GameScreen.images through imageIds.
        if(image == null) {
            GameScreen.images[this.imageIds[index]] = null;
        }

        return;
    }

    public final void setImages(Image[] newImages) {
        // Before switching, each old slot is emptied, and GameScreen.images entries are cleared
        // only when no new images are given; cell timers restart and the selection returns to slot
        // 0.
        if(this.images != null) {
            for(int i = this.imageCount - 1; i >= 0; --i) {
                this.images[i] = null;
                if(newImages == null) {
                    GameScreen.images[this.imageIds[i]] = null;
                }
            }

            this.clearCellTimers();
        }

        this.images = newImages;
        this.selectedIndex = 0;
    }

    public final void selectImage(int index) {
        if(this.selectedIndex == index) {
            return;
        }

        if(this.images == null) {
            return;
        }

        if(index >= this.imageCount) {
            return;
        }

        // The previous swap is undone before the new index is swapped in, so selecting 2 and then
        // 3 swaps slot 0 with 2 and back, then with 3; a non-zero slot sets fontColor to 0, and
        // going back to slot 0 sets 16777215.
        if(this.selectedIndex != 0) {
            GameScreen.fontColor = 16777215;

            // Swap the previously selected image back out of slot 0
            Image swap = this.images[0];
            this.images[0] = this.images[this.selectedIndex];
            this.images[this.selectedIndex] = swap;
        }

        if(index != 0) {
            GameScreen.fontColor = 0;

            // Swap the newly selected image into slot 0
            Image swap = this.images[0];
            this.images[0] = this.images[index];
            this.images[index] = swap;
        }

        this.selectedIndex = ((short)index);

        return;
    }

    public static final void setClipRect(int left, int top, int right, int bottom) {
        // Takes corners, not a size; the field area from (8,77) to (168,177) gives a 160 by 100
        // clip.
        SpriteSheet.graphics.setClip(left, top, right - left, bottom - top);
    }

    public static final void resetClip() {
        // Full 176x220 screen.
        SpriteSheet.graphics.setClip(0, 0, 176, 220);
    }

    public final void drawBlockGroup(int x, int y, Block[] blocks, int start) {
        int i = 0;
        // Each block gives 0 when its flags are non-zero, else kind + 1, weighted 64, 16, 4 and 1;
        // kinds 0, 1, 0, 1 with flags 0 give 64 + 32 + 4 + 2 = 102, drawn as one tile, and a sum
        // of 0 draws nothing.
        int kind0 = blocks[start].flags != 0 ? 0 : 1 + blocks[start].kind;
        int kind1 = blocks[start + 1].flags != 0 ? 0 : 1 + blocks[(start + 1)].kind;
        int kind2 = blocks[(start + 2)].flags != 0 ? 0 : 1 + blocks[(start + 2)].kind;
        int kind3 = blocks[(start + 3)].flags != 0 ? 0 : 1 + blocks[(start + 3)].kind;
        if(kind0 * 64 + kind1 * 16 + kind2 * 4 + kind3 > 0) {
            this.drawTile(kind0 * 64 + kind1 * 16 + kind2 * 4 + kind3, x, y);
        }

        while(i < 4) {
            // Blocks with flags above 1 add their overlay sprite, and every block gets a black
            // outline, even an empty one.
            int sprite = blocks[(start + i)].flags <= 1 ? 0 : blocks[(start + i)].getSpriteIndex();
            if(sprite > 0) {
                this.drawTile(sprite, blocks[(start + i)].posX + x, blocks[(start + i)].posY + y);
            }

            // Draw a little square around them
            SpriteSheet.graphics.setColor(0);
            SpriteSheet.graphics.drawRect(blocks[(start + i)].posX + x - 1, blocks[(start + i)].posY + y - 1, 10, 10);
            ++i;
        }

        return;
    }

    public final void drawField(Block[] field) {
        int tile;
        int sprite;
        int index = 0;
        int rows = 10;
        int columns = 16;
        int cellSize = 10;
        int left = 8;
        int y = 77;

        int row = 0;
        // Walks a 16 by 10 grid row by row from (8,77) at 10 pixels per cell, with index running
        // through field in the same order.
        for(; row < rows; ++row) {
            int x = left;
            int column = 0;
            for(; column < columns; ++column) {
                // At each even row and column one tile covers a 2x2 square, read top-left,
                // top-right, bottom-right and bottom-left with weights 64, 16, 4 and 1.
                if(column % 2 == 0 && row % 2 == 0) {
                    tile = (field[index].flags != 0 ? 0 : 1 + field[index].kind) * 64 + (field[(index + 1)].flags != 0 ? 0 : 1 + field[(index + 1)].kind) * 16 + (field[(index + columns + 1)].flags != 0 ? 0 : 1 + field[(index + columns + 1)].kind) * 4 + (field[(index + columns)].flags != 0 ? 0 : 1 + field[(index + columns)].kind);
                    if(tile > 0) {
                        this.drawTile(tile, x, y);
                    }
                }

                sprite = field[index].flags <= 1 ? 0 : field[index].getSpriteIndex();
                if(sprite > 0) {
                    // Overlay sprites from 269 up on a cell with flags of 1024 or more first get
                    // an extra tile chosen by the kind of the cell below, when that cell has no
                    // sprite of its own.
                    if(sprite >= 269 && field[index].flags >= 1024 && field[(index + columns)].getSpriteIndex() == -1) {
                        tile = 0;
                        if(field[index].flags >= 2048) {
                            tile = 259 + field[(index + columns)].kind;
                        }
                        else if(field[index].flags >= 1024) {
                            tile = 262 + field[(index + columns)].kind;
                        }

                        if(tile > 0) {
                            this.drawTile(tile, x, y);
                        }
                    }

                    this.drawTile(sprite, x, y);
                }

                x += cellSize;
                ++index;
            }

            y += cellSize;
        }

        return;
    }

    public final void drawTile(int tile, int x, int y) {
        // Draws only the first tile entry of the frame, with its offsets but no transform; it
        // needs a valid frame and loaded images.
        int offset = this.frameOffsets[tile];
        int entry = this.frameTiles[offset];

        SpriteSheet.graphics.drawRegion(this.images[this.tileTable[entry * 5 + 4]], this.tileTable[entry * 5], this.tileTable[entry * 5 + 1],
        this.tileTable[entry * 5 + 2], this.tileTable[entry * 5 + 3], 0, x + this.frameTiles[(offset + 2)], y + this.frameTiles[(offset + 3)], 0);
    }
}
