/*
 * Controls the falling 2x2 piece: its four blocks hold pixel offsets inside the piece, and column
 * and row place it on the field grid. moveLeft, moveRight, moveSteps, fastDrop and rotate move it,
 * and tickFall drops it one row each time the gathered time reaches fallInterval. Every move is
 * tested by tryMove or canMove against the column range and GameScreen.tileAt. A blocked downward
 * move locks the blocks into the field and asks GameScreen for the next piece, nudges the piece
 * sideways near the top, or ends the round. spawn resets position, timers and the drop delay, and
 * reads the timings that setFallTiming stored.
 */
import javax.microedition.lcdui.Graphics;

public final class ActivePiece {
    /**
     * Shared drawing target for renderAt; it must be assigned before any piece is drawn.
     */
    public static Graphics graphics;
    /**
     * Field cell that the block offsets are added to; row -2 is the spawn row above the field.
     */
    public int column;
    public int row;
    /**
     * Always four blocks, created once; spawn copies new content into them instead of replacing
     * the array.
     */
    public Block[] blocks;
    private int firstFallDelay;
    /**
     * Time gathered since the last drop, in the same units as fallInterval; spawn presets it so
     * the first drop waits firstFallDelay.
     */
    private int fallTimer;
    private int fallInterval;
    /**
     * Sprite-sheet cell of the pending move trail: 3 for a drop of two or more rows, 4 for right
     * and 5 for left; -1 means none.
     */
    private int trailCell;
    /**
     * Allowed columns: minColumn is inclusive and maxColumn exclusive.
     */
    private int minColumn;
    private int maxColumn;
    /**
     * Calls of moveSteps left before a held sideways move repeats; each sideways call decrements
     * it.
     */
    private int moveCooldown;
    /**
     * Scratch values reused by canMove, tryMove, lockPiece and updateColumnSpan; they carry no
     * meaning between calls.
     */
    private int probeColumn;
    private int probeRow;
    /**
     * Smallest and largest block column, filled only by updateColumnSpan.
     */
    private int spanMin;
    private int spanMax;
    /**
     * Set once a kind-9 piece has started dropping through GameScreen.tryDropColumn; while set,
     * tryMove treats every move as blocked.
     */
    private boolean landing;
    public boolean showTrail;
    /**
     * True when the fourth block is empty (kind 10); rotate then shifts each turned block by one
     * cell.
     */
    public boolean topEmpty;

    public ActivePiece() {
        this.blocks = new Block[4];
        int i;
        for(i = 0; i < 4; ++i) {
            this.blocks[i] = new Block();
        }
    }

    public final void setRange(int min, int max) {
        // Changes the column range and restarts the fall timer, without moving the piece or
        // checking that it still fits.
        this.fallTimer = 0;
        this.minColumn = min;
        this.maxColumn = max;
        return;
    }

    // update the active piece to a new region constraint
    public final void clampAndSettle(int min, int max) {
        this.minColumn = min;
        this.maxColumn = max;
        // Keeps column between minColumn - 1 and maxColumn - 1; with a range of 0 to 16, a column
        // of 20 becomes 15.
        if(this.column < this.minColumn - 1) {
            this.column = this.minColumn - 1;
        }

        if(this.column > this.maxColumn - 1) {
            this.column = this.maxColumn - 1;
        }

        // Settles where it fits: in place, then one column right, then one left; if none fits the
        // piece is locked where it stands.
        if(this.canMove(0, 0)) {
            return;
        }

        if(this.canMove(1, 0)) {
            ++this.column;
            return;
        }

        if(this.canMove(-1, 0)) {
            --this.column;
            return;
        }

        this.lockPiece();
        return;
    }

    public final void setPosition(int column, int row) {
        this.column = column;
        this.row = row;
        return;
    }

    public final void setFallTiming(int interval, int delay) {
        // Both timings are scaled by 100 to match how tickFall adds elapsedMs.
        this.fallInterval = interval * 100;
        this.firstFallDelay = delay * 100;
        return;
    }

    public final void rotate(boolean clockwise) {
        int i = 0;

        // Attempt rotation
        while(i < 4) {
            // Turns each block inside the 2x2 box; clockwise, a block at (0,0) goes to (10,0), and
            // with topEmpty it moves on to (20,0).
            this.blocks[i].rotate(clockwise);
            if(this.topEmpty) {
                if(clockwise) {
                    this.blocks[i].posX += 10;
                }
                else {
                    this.blocks[i].posY += 10;
                }
            }

            ++i;
        }

        // Check if the rotation has failed and compensate
        if(this.canMove(0, 0)) {
        }
        else if(this.canMove(1, 0)) {
            // Kick right
            ++this.column;
        }
        else if(this.canMove(-1, 0)) {
            // Kick left
            --this.column;
        }
        else {
            // Rotate it back into position
            i = 0;
            // Undo: each block turns the other way and gets the shift used for that direction,
            // which returns it to its start; (20,0) turns back to (0,-10) and the downward shift
            // gives (0,0).
            while(i < 4) {
                this.blocks[i].rotate(!clockwise);
                if(this.topEmpty) {
                    if(!clockwise) {
                        this.blocks[i].posX += 10;
                    }
                    else {
                        this.blocks[i].posY += 10;
                    }
                }

                ++i;
            }
        }

        return;
    }

    /**
     * Tests the offset without moving: false if any block would leave the column range or cover a
     * field cell whose tile is not empty (kind 10); blocks on negative rows pass the field test.
     */
    public final boolean canMove(int xOffset, int yOffset) {
        int i = 0;
        while(i < 4) {
            this.probeColumn = this.blocks[i].getColumn() + xOffset + this.column;
            this.probeRow = this.blocks[i].getRow() + yOffset + this.row;
            
            if(this.probeColumn < this.minColumn || this.probeColumn >= this.maxColumn) {
                return false;
            }

            if(this.probeRow >= 0 && GameScreen.tileAt(this.probeColumn, this.probeRow).kind != 10) {
                return false;
            }
            
            ++i;
        }

        return true;
    }

    public final int fastDrop(boolean force) {
        // On the spawn row a drop needs force; otherwise the piece drops by up to two rows and the
        // number of rows moved is returned.
        if(!force && this.row == -2) {
            return 0;
        }

        return this.moveSteps(0, 2);
    }

    public final void moveLeft() {
        this.tryMove(-1, 0);
        // The tap moves one column at once, then four calls of moveSteps return 0 as the cooldown
        // goes 3, 2, 1, 0, and the fifth call moves.
        this.moveCooldown = 4;
        return;
    }

    public final void moveRight() {
        this.tryMove(1, 0);
        this.moveCooldown = 4;
        return;
    }

    // moves the piece step by step and returns how many steps succeeded
    public final int moveSteps(int direction, int limit) {
        // Sideways: direction is a signed column count; direction -2 tries two steps of -1 and
        // returns -2, or -1 if the second step is blocked, or 0 if the first is.
        if(direction != 0) {
            --this.moveCooldown;
            // Still cooling down; once the cooldown is negative, every later call moves.
            if(this.moveCooldown >= 0) {
                return 0;
            }

            int step = 1;
            if(direction <= 0) {
                step = -1;
            }

            int moved = 0;
            while(moved != direction) {
                if(!this.tryMove(step, 0)) {
                    break;
                }

                // The trail is only set from the second step on, so a one-column move leaves none.
                if(moved != 0) {
                    if(step <= 0) {
                        this.trailCell = 5;
                    }
                    else {
                        this.trailCell = 4;
                    }
                }

                moved += step;
            }

            return moved;
        }
        else {
            // Downward: moves up to limit rows and returns how many succeeded; a blocked step can
            // still lock the piece or end the round inside tryMove.
            int moved = 0;
            while(moved < limit) {
                if(!this.tryMove(0, 1)) {
                    break;
                }

                if(moved != 0) {
                    this.trailCell = 3;
                }

                ++moved;
            }

            return moved;
        }
    }

    // moves by the offset; a blocked downward move lands the piece
    public final boolean tryMove(int xOffset, int yOffset) {
        // free drops to 0 when any target cell is occupied; belowTop counts blocks whose target
        // row is below row 0.
        int free = 1;
        int belowTop = 0;

        int i = 0;
        while(i < 4) {
            this.probeColumn = this.blocks[i].getColumn() + xOffset + this.column;
            // Leaving the column range fails at once with no side effects, even for a downward
            // move.
            if(this.probeColumn < this.minColumn || this.probeColumn >= this.maxColumn) {
                return false;
            }

            this.probeRow = this.blocks[i].getRow() + yOffset + this.row;
            if(this.probeRow > 0) {
                ++belowTop;
            }

            if(this.probeRow >= 0 && GameScreen.tileAt(this.probeColumn, this.probeRow).kind != 10) {
                free = 0;
            }

            ++i;
        }

        // A free move is applied unless a drop is already landing.
        if(free != 0 && !this.landing) {
            this.column += xOffset;
            this.row += yOffset;
            return true;
        }

        if(yOffset > 0) {
            // Kind-9 pieces hand the column to GameScreen.tryDropColumn; on success the piece
            // keeps going down, and the timer is set 2 short of the interval, so the next tickFall
            // with at least 2 elapsed moves it again.
            if(this.blocks[0].kind == 9) {
                if(GameScreen.tryDropColumn(this.column, this.row, this.row >= 7)) {
                    this.landing = true;
                    this.row += yOffset;
                    this.fallTimer = this.fallInterval - 2;
                }
            }
            else {
                // Blocked with any block below row 0: the piece locks.
                if(belowTop > 0) {
                    this.lockPiece();
                }
                else {
                    // Blocked while every block is at or above row 0: try one column right, else
                    // left, placing the piece at row -1 with no cooldown; if neither fits, the
                    // round ends.
                    if(this.canMove(xOffset + 1, yOffset)) {
                        this.column = this.column + 1;
                        this.moveCooldown = 0;
                        this.row = -1;
                    }
                    else if(this.canMove(xOffset - 1, yOffset)) {
                        this.column = this.column - 1;
                        this.moveCooldown = 0;
                        this.row = -1;
                    }
                    else {
                        GameScreen.endRound(false, this);
                        return false;
                    }

                    return true;
                }

                return false;
            }
        }
        else {
            // Blocked sideways or upward moves clear the trail and let GameScreen reset its plan
            // timer.
            this.trailCell = -1;
            GameScreen.resetPlanTimer(true, this);
            return false;
        }

        return false;
    }

    public final void tickFall() {
        // elapsedMs is a long, narrowed after adding; one row falls each time the interval is reached.
        this.fallTimer = (int)(this.fallTimer + GameScreen.elapsedMs);
        if(this.fallTimer >= this.fallInterval) {
            this.fallTimer = 0;
            this.moveSteps(0, 1);
        }

        return;
    }

    public final void spawn(int column, Block[] blocks) {
        int i;

        this.column = column;
        this.row = -2;
        this.moveCooldown = 4;
        // With null blocks the piece keeps its current blocks, and only position and timers reset.
        if(blocks != null) {
            i = 0;
            while(i < 4) {
                this.blocks[i].copyFrom(blocks[i]);
                ++i;
            }
        }

        this.topEmpty = this.blocks[3].kind == 10;
        // Starts the timer so the first drop comes after firstFallDelay.
        this.fallTimer = this.fallInterval - this.firstFallDelay;
        this.trailCell = -1;
        // The extra drop delay is only set in mode 0 while goalProgress equals
        // progressAtSweepStart and cursorIndex is below 9; division truncates toward zero, so
        // cursorIndex 0 gives 25 + (-3)/2 = 24 and cursorIndex 7 gives 27.
        if(GameScreen.currentMode == 0 && GameScreen.goalProgress == GameScreen.progressAtSweepStart && GameScreen.cursorIndex < 9) {
            GameScreen.spawnDropDelay = 25 + (GameScreen.cursorIndex - 3) / 2;
        }
        else {
            GameScreen.spawnDropDelay = 0;
        }

        // Cleared so the new piece moves freely.
        this.landing = false;

        return;
    }

    public final void lockPiece() {
        for(int i = 0; i < 4; ++i) {
            // Blocks still above the field are not written; the next piece is requested either
            // way.
            this.probeRow = this.blocks[i].getRow() + this.row;
            if(this.probeRow >= 0) {
                GameScreen.placeTile(this.blocks[i].getColumn() + this.column, this.probeRow, this.blocks[i]);
            }
        }

        GameScreen.spawnNextPiece(this);
    }

    public final void renderAt(SpriteSheet sheet, int x, int y, int target) {
        // Bit 32768 on the first block selects one 20x20 sprite instead of the four blocks.
        if((this.blocks[0].flags & 32768) == 0) {
            // The highlight only shows while the piece waits on the spawn row and target is
            // positive: 1 gives red and any other positive value blue.
            if(this.row == -2 && target > 0) {
                if(target == 1) {
                    // red
                    ActivePiece.graphics.setColor(16711680);
                }
                else {
                    // blue
                    ActivePiece.graphics.setColor(30975);
                }

                for(int i = 0; i < 4; i++) {
                    if(this.blocks[i].kind != 10) {
                        // The outline starts 2 pixels outside each 10-pixel block, and a 12-pixel
                        // fill is drawn over it afterwards.
                        ActivePiece.graphics.drawRect(x + this.blocks[i].posX - 2, y + this.blocks[i].posY - 2, 13, 13);
                    }
                }

                if(target == 1) {
                    // dark red
                    ActivePiece.graphics.setColor(6553600);
                }
                else {
                    // dark blue
                    ActivePiece.graphics.setColor(100);
                }

                for(int i = 0; i < 4; i++) {
                    if(this.blocks[i].kind != 10) {
                        ActivePiece.graphics.fillRect(x + this.blocks[i].posX - 1, y + this.blocks[i].posY - 1, 12, 12);
                    }
                }
            }

            int i = 0;
            while(i < 4) {
                this.blocks[i].draw(sheet, x, y);

                i++;
            }
        }
        else {
            if(this.row == -2 && target > 0) {

                if(target == 1) {
                    // red
                    ActivePiece.graphics.setColor(16711680);
                }
                else {
                    // blue
                    ActivePiece.graphics.setColor(30975);
                }
                ActivePiece.graphics.drawRect(x - 1, y - 1, 21, 21);

                if(target == 1) {
                    // dark red
                    ActivePiece.graphics.setColor(6553600);
                }
                else {
                    // dark blue
                    ActivePiece.graphics.setColor(100);
                }

                ActivePiece.graphics.fillRect(x, y, 20, 20);
            }

            GameScreen.sprites[47].drawFrame(295, x, y);
        }

        return;
    }

    public final void renderInField(SpriteSheet sheet, int target) {
        // Field origin is (8,77) with 10 pixels per cell; column 3, row -2 draws at (38,57).
        this.renderAt(sheet, 8 + this.column * 10, 77 + this.row * 10, target);
    }

    // Plays the pending movement animation once at the piece's position
    public final void playMoveTrail(SpriteSheet sheet) {
        // Nothing is drawn when trails are off or none is pending; after one trigger at step 0 the
        // trail is cleared, so it shows once.
        if(!this.showTrail || this.trailCell <= 0 || sheet == null) {
            return;
        }

        sheet.triggerCell(this.trailCell, 0, 8 + this.column * 10, 77 + this.row * 10, false);
        this.trailCell = -1;

        return;
    }

    public final void updateColumnSpan() {
        // Scans the four block columns for the smallest and largest; for blocks at offsets 10 and
        // 0 the span is 0 to 1.
        this.spanMin = this.spanMax = this.blocks[0].getColumn();

        int i = 1;
        while(i < 4) {
            this.probeColumn = this.blocks[i].getColumn();
            if(this.spanMin > this.probeColumn) {
                this.spanMin = this.probeColumn;
            }

            if(this.spanMax < this.probeColumn) {
                this.spanMax = this.probeColumn;
            }

            i++;
        }
    }
}
