/**
 * Schedules unit waves. load parses a byte script into up to sixteen Wave records, and update,
 * called once per tick, steps through them: it picks a unit kind by weighted round-robin and a
 * target by one of four modes, then creates actors on the board. All scheduling state is static,
 * so setBoard must run first to allocate the records, then load, then update on each tick. Two
 * tallies track live units, one for the current wave and one for earlier waves; onUnitGone reduces
 * them, and an ended wave folds its tally into the earlier one. canSpawn and isFinished report
 * this state, while restart, holdLastWave and stopRun change how waves advance.
 */
public final class Wave {

    /**
     * Per-target flags set by markRemoved and cleared by load. Target ids index this 16-entry
     * table, and every spawn mode skips removed targets.
     */
    private static boolean[] removed = new boolean[16];

    private int[] kinds;
    private int[] weights;
    private int[] targets;
    /**
     * Running weights for the smooth weighted round-robin; reset seeds them, and each kind choice
     * updates them.
     */
    private int[] currentWeights;

    private int count;
    /**
     * Cap on current-wave live units, checked before a spawn; zero or less turns it off.
     */
    private int maxAlive;
    /**
     * Chooses the target strategy in update: 0 is a random live target, 1 is every live target, 2
     * cycles via cursor, and 3 takes the lowest board cost.
     */
    private int mode;
    /**
     * Ticks between spawns, stored as the script byte times three.
     */
    private int gap;
    /**
     * When positive, the wave waits until fewer than this many earlier-wave units are alive, and
     * reset starts it with a full gap of cooldown.
     */
    private int minLevel;
    private int powerA;
    private int powerB;
    private int powerC;
    private int extraLives;
    /**
     * Number of board.onSpawn calls still owed once all units are out; reset sets it to the sum of
     * the three power counts and extra lives.
     */
    private int itemsLeft;
    private int weightSum;
    private int remaining;
    /**
     * Per-wave countdown to the next spawn; canSpawn also compares it against 20.
     */
    private int cooldownTicks;
    private boolean spawning;
    private boolean dead;
    /**
     * Next target position for mode 2. While it is non-zero, the maxAlive cap is skipped and the
     * kind is not re-chosen, so a full sweep of targets uses one kind.
     */
    private int cursor;
    private int pickIndex;

    private static int waveCount;
    private static int waveIndex;
    private static int spawnedTotal;
    /**
     * Live units tagged with the current wave index; it is cleared only when a wave ends and its
     * count moves into spawnedTotal.
     */
    private static int spawnedThisTick;

    private static Backdrop board;
    private static Wave[] waves;

    /**
     * Ticks to wait after load before the first wave acts; it counts down only while
     * Actor.isReady().
     */
    private static int startDelay;
    /**
     * Global ticks, set to 6 when a wave spawns its last unit; while positive, forced canSpawn
     * calls succeed.
     */
    private static int cooldown;
    private static boolean holdLast;
    private static boolean noDelay;
    private static boolean running;

    /**
     * Called whenever a wave becomes current. The loop's update clause totals the weights after
     * each body seeds a running weight with GameCanvas.roll.
     */
    private void reset() {
        int n = this.kinds.length;
        this.currentWeights = new int[n];
        this.weightSum = 0;

        for (int i = n; --i >= 0; this.weightSum += this.weights[i]) {
            this.currentWeights[i] = GameCanvas.roll(this.weights[i]);
        }

        this.itemsLeft = this.powerA + this.powerB + this.powerC + this.extraLives;
        this.remaining = this.count;
        this.cooldownTicks = (this.minLevel > 0) ? this.gap : 0;

        this.cursor = 0;
        this.pickIndex = -1;
        this.spawning = false;
        this.dead = false;
    }

    /**
     * Tags the actor with the current wave index so onUnitGone can tell which tally to reduce, and
     * moves one unit from remaining into the live tally.
     */
    private void spawnUnit(int kind, int target) {
        Actor unit = board.createActor(kind, target);
        unit.setWave(waveIndex);
        this.remaining--;
        spawnedThisTick++;
    }

    public static void setBoard(Backdrop backdrop) {
        board = backdrop;
        waves = new Wave[16];

        for (int i = waves.length; --i >= 0; waves[i] = new Wave()) {
        }
    }

    public static boolean isStartDelayOver() {
        return startDelay <= 0;
    }

    public static boolean isFinished() {
        return waveIndex >= waveCount && (spawnedThisTick + spawnedTotal == 0);
    }

    /**
     * A forced call succeeds during the global cooldown. Past the last wave, only target 1 passes.
     * Otherwise the target must belong to the current spawning wave, and target 1 always passes in
     * the last wave.
     */
    public static boolean canSpawn(int target, boolean force) {
        if (force && cooldown > 0) {
            return true;
        }

        if (waveIndex >= waveCount) {
            if (target == 1) {
                return true;
            }

            return false;
        }

        if (waveIndex < 0) {
            return false;
        }

        Wave wave = waves[waveIndex];
        boolean last = waveIndex + 1 == waveCount;
        int i;
        int[] t;

        for (i = wave.targets.length, t = wave.targets; --i >= 0; ) {
            if (t[i] == target) {
                break;
            }
        }

        if (i < 0) {
            return false;
        }

        if (!wave.spawning) {
            return false;
        }

        if (last && target == 1) {
            return true;
        }

        // Unforced calls also need the per-wave cooldown below 20 ticks.
        return wave.remaining > 0 && (force || wave.cooldownTicks < 20);
    }

    /**
     * Fills records allocated by setBoard, in order. Each wave reads count, maxAlive, mode, gap/3,
     * minLevel, three power counts, extra lives, the pair byte length, the kind/weight pairs, a
     * target count and the targets. Java bytes are signed, so values above 127 read as negative.
     */
    public static void load(byte[] data) {
        waveCount = 0;
        // Index -1 makes the first update advance to wave 0 and reset it.
        waveIndex = -1;
        spawnedTotal = 0;
        spawnedThisTick = 0;
        startDelay = 8;

        int i = 0;

        while (i < data.length) {
            int pairCount;
            int j;
            Wave wave = waves[waveCount++];

            wave.count = data[i++];
            wave.maxAlive = data[i++];
            wave.mode = data[i++];
            wave.gap = data[i++] * 3;
            wave.minLevel = data[i++];
            wave.powerA = data[i++];
            wave.powerB = data[i++];
            wave.powerC = data[i++];
            wave.extraLives = data[i++];
            // This byte counts pair bytes, so 6 gives three kind/weight pairs.
            pairCount = data[i++] >> 1;

            int[] kinds = new int[pairCount];
            int[] weights = new int[pairCount];

            for (j = 0; j < pairCount; j++) {
                kinds[j] = data[i++];
                weights[j] = data[i++];
            }

            wave.kinds = kinds;
            wave.weights = weights;
            int[] targets = new int[data[i++]];

            for (j = 0; j < targets.length; j++) {
                targets[j] = data[i++];
            }

            wave.targets = targets;
        }

        running = true;
        holdLast = false;
        noDelay = false;

        for (i = removed.length; --i >= 0; removed[i] = false) {
        }
    }

    /**
     * The early returns in this method skip the advance step at the end, which runs only when
     * there is no current wave or it is dead.
     */
    public static void update() {
        if (cooldown > 0) {
            cooldown--;
        }

        Wave wave;

        if (waveIndex >= waveCount) {
            return;
        }

        if (waveIndex < 0) {
            wave = null;
        } else {
            wave = waves[waveIndex];

            if (!wave.dead && Actor.isReady()) {
                if (startDelay > 0) {
                    startDelay--;
                } else if (wave.spawning || wave.minLevel <= 0 || spawnedTotal < wave.minLevel) {
                    if (!wave.spawning) {
                        board.announce(wave.powerA, wave.powerB, wave.powerC, wave.extraLives);
                    }

                    wave.spawning = true;
                    int live = 0;

                    for (int i = wave.targets.length; --i >= 0; ) {
                        if (!removed[wave.targets[i]]) {
                            live++;
                        }
                    }

                    // The cap test counts one new unit for mode 0 and one per live target
                    // otherwise. With maxAlive 5, mode 1, three live targets and three
                    // current-wave units, 3 + 3 > 5 blocks the spawn.
                    if (wave.maxAlive <= 0 || wave.remaining <= 0 || wave.cursor != 0 || spawnedThisTick + (wave.mode == 0 ? 1 : live) <= wave.maxAlive) {
                        if (noDelay) {
                            wave.remaining = 0;
                            wave.cooldownTicks = 0;
                        }

                        if (wave.cooldownTicks > 0) {
                            wave.cooldownTicks--;
                        }

                        if (wave.cooldownTicks > 0) {
                            return;
                        }

                        // All units are out: the wave either ends, or makes one drop call on a
                        // tick when no units are alive and randomBelow(9) returns 0 (any value
                        // when not running).
                        if (wave.remaining <= 0) {
                            boolean holding = waveIndex + 1 == waveCount && holdLast;

                            if (holding || noDelay || wave.itemsLeft <= 0) {
                                wave.dead = true;
                            } else {
                                int pick = Actor.randomBelow(9);

                                if (spawnedTotal + spawnedThisTick != 0 || pick != 0 && running) {
                                    return;
                                }

                                board.onSpawn();

                                if (--wave.itemsLeft <= 0) {
                                    // After the last drop the wave waits 32 ticks before it can
                                    // end.
                                    wave.cooldownTicks = 32;
                                }
                            }
                        } else if (live == 0) {
                            // With every target removed, the unspawned units are dropped so the
                            // wave can finish.
                            wave.remaining = 0;
                        } else {
                            // Each kind's running weight grows by its weight, and the largest
                            // wins; ties go to the lower index, visited last. The winner then
                            // drops by the total. With weights 2 and 1 starting from 0 and 0, the
                            // picks run kind 0, kind 1, kind 0.
                            if (wave.cursor == 0) {
                                // smooth weighted round-robin over the spawn types
                                wave.pickIndex = -1;

                                for (int i = wave.kinds.length, best = 0; --i >= 0; ) {
                                    int value = wave.currentWeights[i] += wave.weights[i];

                                    if (wave.pickIndex < 0 || value >= best) {
                                        wave.pickIndex = i;
                                        best = value;
                                    }
                                }

                                wave.currentWeights[wave.pickIndex] -= wave.weightSum;
                            }

                            int i = wave.targets.length;
                            int strength = wave.kinds[wave.pickIndex];

                            switch (wave.mode) {
                                case 0: {
                                    // The loop skips removed targets and stops after roll live
                                    // ones, so roll 0 gives the first live target.
                                    int roll = GameCanvas.roll(live);
                                    int j;

                                    for (j = 0; removed[wave.targets[j]] || --roll >= 0; j++) {
                                    }

                                    wave.spawnUnit(strength, wave.targets[j]);
                                    break;
                                }

                                case 1: {
                                    // Visits targets from last to first and stops once the wave's
                                    // count runs out.
                                    for (int j = i; --j >= 0; ) {
                                        int target = wave.targets[j];

                                        if (!removed[target]) {
                                            wave.spawnUnit(strength, target);

                                            if (wave.remaining <= 0) {
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                }

                                case 2: {
                                    // A removed target costs a tick with no spawn and no cooldown
                                    // reset.
                                    int target = wave.targets[wave.cursor];

                                    wave.cursor++;

                                    if (wave.cursor >= i) {
                                        wave.cursor = 0;
                                    }

                                    if (!removed[target]) {
                                        wave.spawnUnit(strength, target);
                                    } else {
                                        return;
                                    }
                                    break;
                                }

                                case 3: {
                                    // Ties keep the higher-index target. live is positive here, so
                                    // a target is always found; pathIndex holds the target id, not
                                    // its position.
                                    int pathIndex = -1;
                                    int bestCost = 0;
                                    int j;

                                    for (j = wave.targets.length; --j >= 0; ) {
                                        int candidate = wave.targets[j];

                                        if (!removed[candidate]) {
                                            int cost = board.cost(candidate);

                                            if (pathIndex < 0 || cost < bestCost) {
                                                pathIndex = candidate;
                                                bestCost = cost;
                                            }
                                        }
                                    }

                                    wave.spawnUnit(strength, pathIndex);
                                    break;
                                }

                                default:
                                    break;
                            }

                            // The wave's last unit sets the global cooldown instead of a per-wave
                            // one.
                            if (wave.remaining == 0) {
                                cooldown = 6;
                            } else {
                                wave.cooldownTicks = wave.gap;

                                boolean slowFill = (wave.mode == 0) || (wave.mode == 3);

                                if (slowFill && live < i) {
                                    // Modes 0 and 3 lengthen the gap in proportion to removed
                                    // targets: gap 30 with one of four targets live gives 30 + 3 *
                                    // 30 / 4 = 52 ticks.
                                    wave.cooldownTicks += (i - live) * wave.gap / i;
                                }
                            }
                        }
                    }
                }
            }
        }

        // While running, this moves to the next wave unless the last one is held, then resets
        // whichever wave is current, so a held last wave repeats. The held case returns before the
        // tallies merge because its units keep the same index. When not running, the index parks
        // at -1.
        if (wave == null || wave.dead) {
            if (running) {
                boolean holding = waveIndex + 1 == waveCount && holdLast;

                if (!holding) {
                    waveIndex++;
                }

                if (waveIndex < waveCount) {
                    waves[waveIndex].reset();
                }

                if (holding) {
                    return;
                }
            } else {
                waveIndex = -1;
            }

            spawnedTotal += spawnedThisTick;
            spawnedThisTick = 0;
        }
    }

    /**
     * Does not change the live tallies.
     */
    public static void setCurrent(int index) {
        waveIndex = index;
        waves[index].reset();
    }

    public static void markRemoved(int id) {
        removed[id] = true;
    }

    /**
     * A unit tagged with the current index reduces the current-wave tally; any other index reduces
     * the earlier-waves tally.
     */
    public static void onUnitGone(int session) {
        if (session == waveIndex) {
            spawnedThisTick--;
        } else {
            spawnedTotal--;
        }
    }

    public static int remaining() {
        return spawnedThisTick + spawnedTotal;
    }

    /**
     * With noDelay set, a wave that reaches the spawn step drops its unspawned units and cooldown
     * and ends without drop calls.
     */
    public static void restart() {
        running = true;
        holdLast = false;
        noDelay = true;
    }

    public static void holdLastWave() {
        holdLast = true;
    }

    public static void stopRun() {
        running = false;
    }
}
