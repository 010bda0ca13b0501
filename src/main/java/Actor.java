/**
 * A unit or an item on the board; the statics hold the hero.
 */
public class Actor {

    public static boolean isHidden;
    public static boolean isArmed;
    public static int power;

    public int kind;
    public int lane;
    public int x;
    public int hp;
    /**
     * Stays -1 until setWave stores a session value.
     */
    public int wave = -1;
    public int frame;

    public Actor(int kind, int lane, int x) {
        this.kind = kind;
        this.lane = lane;
        this.x = x;
        // Hit points grow with kind: kind 0 starts with 1, kind 2 with 3.
        this.hp = kind + 1;
    }

    public void setWave(int session) {
        wave = session;
    }

    public static int powerType() {
        // Returns power only while isArmed; otherwise it returns the fixed value 29.
        return isArmed ? power : 29;
    }

    public static boolean isReady() {
        return !isHidden;
    }

    public static int randomBelow(int n) {
        return GameCanvas.randomInt(n);
    }
}
