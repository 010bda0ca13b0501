/*
 * Builds one stage from the world's resource pack and runs it as lanes that actors walk along from
 * the right edge toward the hero at HERO_X. The constructor reads the pack in a fixed order:
 * tiles, sprite sheets, the shot sheet, then the level's wave block, which it hands to the static
 * Wave class. Each frame the caller applies the hero's move or shot (moveLane, pickLane, fire),
 * then update(), then paint(). Lives, points, stats and item flags live on the shared Game, and
 * hiding and arming live in Actor's static fields.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The stage: its lanes, the units and items walking in on them, and the hero
 * guarding their left end.
 */
public class Backdrop {

    private static final int HERO_X = 16;

    /**
     * One ground colour for each world, indexed by game.worldIndex.
     */
    private static final int[] groundColors = { 0xff2c5a22, 0xff6a5430, 0xff3c4458 };

    private Game game;
    private int lanes;
    private int laneHeight;
    private int heroLane;
    private int heroFrame;
    private int hideTimer;
    private int shotTimer;
    private int shotX;

    private Vector actors = new Vector();
    private int[] items = new int[4];

    private Image[] tiles = new Image[5];
    private SpriteSheet[] sprites = new SpriteSheet[12];
    private SpriteSheet shot;

    public Backdrop(Game game) {
        this.game = game;
        lanes = GameScreen.laneCounts[game.worldIndex];
        // Integer division, so any remainder of lineHeight is left below the last lane; for
        // example, 180 split over 3 lanes gives 60.
        laneHeight = game.lineHeight / lanes;
        // Actor's flags are static and outlive the previous stage, so each new board clears them.
        Actor.isHidden = false;
        Actor.isArmed = false;

        // The reads below must match the pack's order: five tiles, the sheets for entries 0-3 and
        // 8-11, the shot sheet, then the wave blocks.
        game.openResources(LevelTables.spriteFiles[game.worldIndex]);

        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = game.loadImage();
        }

        for (int i = 0; i < sprites.length; i++) {
            // Entries 4-7 get no sheet and consume nothing from the pack.
            if (i < 4 || i >= 8) {
                sprites[i] = game.loadSprite(LevelTables.frameWidths[i][0], LevelTables.frameHeights[i][0]);
            }
        }

        shot = game.loadSprite(LevelTables.frameWidths[3][1], LevelTables.frameHeights[3][1]);
        byte[] waves = null;

        // Wave blocks are read one per level up to levelIndex, and only the last is kept;
        // levelIndex 2 reads three blocks and uses the third.
        for (int i = 0; i <= game.levelIndex; i++) {
            waves = game.loadBytes();
        }

        game.closeResources();
        // Wave is given this board before it parses the chosen block.
        Wave.setBoard(this);
        Wave.load(waves);
    }

    private int laneY(int lane) {
        // Returns the baseline three quarters down the lane; lane 1 with laneHeight 60 gives 60 +
        // 45 = 105.
        return lane * laneHeight + laneHeight * 3 / 4;
    }

    private void drawTile(Graphics g, int tile, int x, int y) {
        g.drawImage(tiles[tile], x - LevelTables.tileOffsetsX[tile], y - LevelTables.tileOffsetsY[tile], Graphics.TOP | Graphics.LEFT);
    }

    private void drawSprite(Graphics g, SpriteSheet sheet, int entry, int anim, int frame, int x, int y) {
        // The frame wraps by the animation's frame count, so frame 9 of a four-frame animation
        // draws frame 1.
        sheet.drawFrame(g, x - LevelTables.frameOffsetsX[entry][anim], y - LevelTables.frameOffsetsY[entry][anim], frame % LevelTables.frameCounts[entry][anim]);
    }

    public void paint(Graphics g, int top, int bottom) {
        g.setColor(groundColors[game.worldIndex]);
        // Starts at -top and spans lineHeight + top + bottom, so the fill also covers the margins
        // above and below the lanes.
        g.fillRect(0, -top, game.width, game.lineHeight + top + bottom);

        for (int lane = 0; lane < lanes; lane++) {
            int y = laneY(lane);

            for (int x = 0; x < game.width; x += LevelTables.tileWidths[2]) {
                drawTile(g, 2, x, y);
            }

            drawTile(g, 0, HERO_X, y);
            drawTile(g, 4, game.width - 8, y);
            // The tile at the right end depends on whether Wave says the lane can spawn.
            drawTile(g, Wave.canSpawn(lane, false) ? 1 : 3, game.width - 8, y);
        }

        for (int i = actors.size(); --i >= 0; ) {
            Actor a = (Actor) actors.elementAt(i);
            // frame >> 1 advances the walk animation once every two updates.
            drawSprite(g, sprites[a.kind], a.kind, 0, a.frame >> 1, a.x, laneY(a.lane));
        }

        // While hidden, the hero blinks: bit 1 of hideTimer is set for two updates out of every
        // four.
        if (!Actor.isHidden || (hideTimer & 2) != 0) {
            drawSprite(g, sprites[3], 3, 0, heroFrame, HERO_X, laneY(heroLane));
        }

        if (shotTimer > 0) {
            // The shot shows for the two updates after fire(), at the target's x, or at the right
            // edge on a miss.
            drawSprite(g, shot, 3, 1, 0, shotX, laneY(heroLane));
        }
    }

    /**
     * Only one marker is drawn, beside the hero, in the lane of the first item found scanning from
     * the end of the list.
     */
    public void paintMarker(Graphics g, Image image) {
        for (int i = actors.size(); --i >= 0; ) {
            Actor a = (Actor) actors.elementAt(i);

            if (a.kind >= 8) {
                g.drawImage(image, HERO_X + 10, laneY(a.lane), Graphics.VCENTER | Graphics.LEFT);
                return;
            }
        }
    }

    public void update() {
        // Wave advances before the actors move, so actors it adds this frame take their first step
        // at once.
        Wave.update();
        heroFrame++;

        if (shotTimer > 0) {
            shotTimer--;
        }

        if (hideTimer > 0 && --hideTimer == 0) {
            Actor.isHidden = false;
        }

        // Recomputed every update: it ends true only if an item is still to the right of HERO_X
        // after moving.
        game.itemOnBoard = false;

        // The loop walks backward so that removeElementAt(i) does not skip the next actor.
        for (int i = actors.size(); --i >= 0; ) {
            Actor a = (Actor) actors.elementAt(i);
            // Items move 1 pixel per update, and units move 3 - kind: kind 0 moves 3, kind 2 moves
            // 1.
            a.x -= a.kind >= 8 ? 1 : 3 - a.kind;
            a.frame++;

            if (a.x > HERO_X) {
                game.itemOnBoard |= a.kind >= 8;
                continue;
            }

            // The actor has reached the hero's column and leaves the board.
            actors.removeElementAt(i);

            // An item that reaches the hero counts as missed, and a unit costs a life, hides and
            // disarms the hero for 20 updates.
            if (a.kind >= 8) {
                game.allItemsTaken = false;
            } else {
                Wave.onUnitGone(a.wave);
                game.lives--;
                game.noLifeLost = false;
                Actor.isHidden = true;
                Actor.isArmed = false;
                hideTimer = 20;

                if (game.vibrationOn) {
                    game.display.vibrate(300);
                }

                if (game.lives <= 0) {
                    Wave.stopRun();
                }
            }
        }

        // The count shown is capped at 5.
        game.enemyCount = Math.min(Wave.remaining(), 5);
    }

    public void moveLane(int direction) {
        // Clamps the lane to 0..lanes-1, so moves past either edge are ignored.
        heroLane = Math.max(0, Math.min(lanes - 1, heroLane + direction));
    }

    public void pickLane(int y) {
        // Turns a screen y into a lane and moves by the difference; with topMargin 30, laneHeight
        // 60 and y 100, that is lane 1, so from lane 2 the move is -1.
        moveLane((y - game.topMargin) / laneHeight - heroLane);
    }

    /**
     * Shoots the nearest unit or item in the hero's lane.
     */
    public void fire() {
        Actor target = null;

        for (int i = actors.size(); --i >= 0; ) {
            Actor a = (Actor) actors.elementAt(i);

            // The nearest target is the one with the smallest x in the hero's lane, whether unit
            // or item.
            if (a.lane == heroLane && (target == null || a.x < target.x)) {
                target = a;
            }
        }

        shotTimer = 2;
        shotX = target == null ? game.width : target.x;

        if (target == null) {
            return;
        }

        // Items are taken on the first hit: kind 11 gives a life, and kinds 8-10 arm the hero with
        // power 0-2.
        if (target.kind >= 8) {
            actors.removeElement(target);
            game.statValues[2]++;

            if (target.kind == 11) {
                game.lives++;
                game.statValues[7]++;
            } else {
                Actor.power = target.kind - 8;
                Actor.isArmed = true;
            }

            return;
        }

        // Being armed doubles the damage to 2.
        target.hp -= Actor.isArmed ? 2 : 1;

        if (target.hp <= 0) {
            actors.removeElement(target);
            Wave.onUnitGone(target.wave);
            // Points are 10 times (kind + 1): kind 0 gives 10, and kind 2 gives 30.
            game.points += 10 * (target.kind + 1);
            game.pendingPoints += 10 * (target.kind + 1);
            game.statValues[1]++;
        }
    }

    public Actor createActor(int kind, int lane) {
        // Starting at width plus the frame's x offset puts the sprite's left edge exactly at the
        // screen's right edge.
        Actor a = new Actor(kind, lane, game.width + LevelTables.frameOffsetsX[kind][0]);
        actors.addElement(a);
        return a;
    }

    /**
     * Counts only units (kind < 8) in the lane; items are ignored.
     */
    public int cost(int lane) {
        int units = 0;

        for (int i = actors.size(); --i >= 0; ) {
            Actor a = (Actor) actors.elementAt(i);

            if (a.lane == lane && a.kind < 8) {
                units++;
            }
        }

        return units;
    }

    /**
     * Takes this wave's items: power 0, 1, 2 and extra lives.
     */
    public void announce(int a, int b, int c, int d) {
        items[0] = a;
        items[1] = b;
        items[2] = c;
        items[3] = d;
        game.showMisc(2);
    }

    /**
     * Spawns one item of the first kind with a count left, so all power-0 items come before
     * power-1 ones; at least one count must be above zero.
     */
    public void onSpawn() {
        int i = 0;

        while (items[i] == 0) {
            i++;
        }

        items[i]--;
        createActor(8 + i, Actor.randomBelow(lanes));
    }
}
