/**
 * Moving enemy built on MapObject: the constructor scales reward and speed by GameWorld
 * percentages and copies three sprite rectangles into a centre point, a collision box and a
 * drawing box. Each chaseTarget call sets a velocity, straight toward an assigned slot for ranged
 * kinds or toward the lowest neighbouring GameScreen.distanceField value for the rest, then turns
 * the sprite to match. Positions carry ten fraction bits, so posX >> 10 is a pixel and a grid cell
 * spans 10 pixels.
 */
public final class Enemy extends MapObject
{
    long velX;
    long velY;
    int power;
    int unitIndex;
    int dropX;
    int dropY;
    int windupTicks;
    int centerX;
    int centerY;
    int cooldown;
    int cooldownMax;
    int fireDelay;
    int burstCount;
    int burstLeft;
    int reloadTicks;
    int lifeTicks;
    boolean active;
    boolean idle;
    int speedScale;
    int jitterX;
    int jitterY;
    int slot;
    int spare;
    boolean ranged;
    boolean boss;
    boolean defending;
    boolean evading;
    int age;
    int distance;
    int spawnTime;
    int slowTime;
    int slowPercent;
    int stunTime;
    int flashTime;
    int flashCount;
    int timedLeft;
    int tickDamage;
    int tickAccum;
    int damageTick;

    public Enemy(int type, int health, int reward, int speed, int power)
    {
        // Position starts at 0,0 with grid index -1; reward is scaled with integer division, so 50
        // at rewardPercent 120 gives 60 and 7 at 50 gives 3.
        super(type, health, 0, 0, reward * GameWorld.rewardPercent / 100, -1);
        // collectByType writes into the shared static SequenceWalker.rectOut, so each rectangle is
        // copied out before the next call overwrites it; indices 0 to 3 are used as x, y, width
        // and height.
        sprite.collectByType(2);
        centerX = SequenceWalker.rectOut[0] + SequenceWalker.rectOut[2] / 2;
        centerY = SequenceWalker.rectOut[1] + SequenceWalker.rectOut[3] / 2;
        sprite.collectByType(3);
        rectX = SequenceWalker.rectOut[0];
        rectY = SequenceWalker.rectOut[1];
        rectW = SequenceWalker.rectOut[2];
        rectH = SequenceWalker.rectOut[3];
        sprite.collectByType(4);
        // posX and posY are still 0 here, so each offset equals the rectangle's own coordinate.
        spriteOffsetX = SequenceWalker.rectOut[0] - (posX >> 10);
        spriteOffsetY = SequenceWalker.rectOut[1] - (posY >> 10);
        spriteW = SequenceWalker.rectOut[2];
        spriteH = SequenceWalker.rectOut[3];
        this.speed = speed * GameWorld.speedPercent / 100;
        this.power = power;
        speedScale = 100;
        jitterX = GameScreen.randomRange(-5, 5);
        jitterY = GameScreen.randomRange(-5, 5);
        if(type == 14 || type == 15 || type == 16 || type== 21)
        {
            ranged = true;
        }
        level = type;
        boss = type == 19 || type == 20 || type == 22;
    }

    public final void chaseTarget()
    {
    	Enemy enemy = this;
    	
        if (ranged)
        {
            // Ranged kinds head straight for the cell named by the slot's offsets; the +10 moves
            // into the padded grid, so an offset of 35 gives row 4 and a target pixel of 4*10-5 =
            // 35.
            currentCell = currentGridIndex();
            GameApp gameApp = GameApp.getInstance();
            int dstRow = (gameApp.yOffsets[slot] + 10) / 10;
            int dstCol = (gameApp.xOffsets[slot] + 10) / 10;
            nextCell = dstRow * GameScreen.distanceField[0].length + dstCol;
            // head for the centre of the target cell
            int dx = dstCol * 10 - 5 - (posX >> 10);
            int dy = dstRow * 10 - 5 - (posY >> 10);
            // Clamping the length to 1 avoids dividing by zero on the target; dx 30, dy 40, len
            // 50, speed 10 gives velocities 6 and 8. bestCost is not set on this branch.
            int len = Math.max(1, GameScreen.sqrt(dx * dx + dy * dy));
            velX = speed * dx / len;
            velY = speed * dy / len;
        }
        else
        {
            // Neighbours are tested up, down, left, right, skipping negative values and any side
            // past the grid edge; if none qualifies the unit stands still with nextCell -1 and
            // bestCost 999.
            enemy.currentCell = enemy.currentGridIndex();
            enemy.nextCell = -1;

            int min = 999;
            enemy.velX = 0L;
            enemy.velY = 0L;
            GameApp gameApp = GameApp.getInstance();
            if (enemy.currentCell >= GameScreen.distanceField[0].length)
            {
                int cell = enemy.currentCell - GameScreen.distanceField[0].length;
                int value = GameScreen.distanceField[cell / GameScreen.distanceField[0].length][cell % GameScreen.distanceField[0].length];
                if (value >= 0)
                {
                    // On a tie a later direction replaces an earlier one only when the spawn point
                    // lies past the map edge behind it: up when spawned below the map, down when
                    // above, left when to the right, right when to the left.
                    if ((value < min)  || ((gameApp.spawnY[enemy.unitIndex] >  GameWorld.mapRows * 10) && value == min))
                    {
                        enemy.nextCell = cell;
                        min = value;
                        enemy.velY = -enemy.speed;
                        enemy.velX = 0L;
                    }
                }
            }

            if ((enemy.currentCell / GameScreen.distanceField[0].length) != GameScreen.distanceField.length - 1)
            {
                int cell = enemy.currentCell + GameScreen.distanceField[0].length;
                int value = GameScreen.distanceField[cell / GameScreen.distanceField[0].length][cell % GameScreen.distanceField[0].length];
                if (value >= 0)
                {
                    if ((value < min)  || ((gameApp.spawnY[enemy.unitIndex] < 0) && value == min))
                    {
                        nextCell = cell;
                        min = value;
                        velY = enemy.speed;
                        enemy.velX = 0L;
                    }
                }
            }

            if ((enemy.currentCell % GameScreen.distanceField[0].length) != 0)
            {
                int cell = enemy.currentCell - 1;
                int value = GameScreen.distanceField[cell / GameScreen.distanceField[0].length][cell % GameScreen.distanceField[0].length];
                if (value >= 0)
                {
                    if ((value < min)|| ((gameApp.spawnX[enemy.unitIndex] > GameWorld.mapCols * 10 ) && value == min))
                    {
                        enemy.nextCell = cell;
                        min = value;
                        enemy.velX = -enemy.speed;
                        enemy.velY = 0L;
                    }
                }
            }

            if ((enemy.currentCell % GameScreen.distanceField[0].length) != GameScreen.distanceField[0].length - 1)
            {
                int cell = enemy.currentCell + 1;
                int value = GameScreen.distanceField[cell / GameScreen.distanceField[0].length][cell % GameScreen.distanceField[0].length];
                if (value >= 0)
                {
                    if ((value < min)  || ((gameApp.spawnX[enemy.unitIndex] < 0 ) && value == min))
                    {
                        enemy.nextCell = cell;
                        min = value;
                        enemy.velX = enemy.speed;
                        enemy.velY = 0L;
                    }
                }
            }
          
            enemy.bestCost = min;
        }

        // Kinds 19, 20 and 22, while the sprite shows frame 5 and is not at its end, only switch
        // flags: 0 unless moving left, then 2.
        if (((enemy.kind == 19) || (enemy.kind ==22) || (enemy.kind ==20)) && !enemy.sprite.isAtEnd()
                && enemy.sprite.frame == 5)
        {
            if (enemy.velX >= 0L)
            {
                if (enemy.sprite.flags != 0)
                {
                    enemy.sprite.applyFrame(5, false, 0);
                }
            }
            else
            {
                if (enemy.sprite.flags != 2)
                {
                    enemy.sprite.applyFrame(5, false, 2);
                }
            }
        }
        else if ((enemy.kind == 14 || enemy.kind ==15|| enemy.kind==16))
        {
            // Kinds 14 to 16 use frame 1 unless moving up, then 0, and flags 2 unless moving left,
            // then 0; calls happen only when frame or flags differ, so an unchanged heading leaves
            // the sequence running.
            if (enemy.velY >= 0L)
            {
                if (enemy.velX >= 0L)
                {
                    if (enemy.sprite.frame != 1 || enemy.sprite.flags != 2)
                    {
                        enemy.sprite.applyFrameAndReset(1, true, 2);
                    }
                }
                else
                {
                    if (enemy.sprite.frame != 1 || enemy.sprite.flags != 0)
                    {
                        enemy.sprite.applyFrameAndReset(1, true, 0);
                    }
                }
            }
            else
            {
                if (enemy.velX >= 0L)
                {
                    if (enemy.sprite.frame != 0 || enemy.sprite.flags != 2)
                    {
                        enemy.sprite.applyFrameAndReset(0, true, 2);
                    }
                }
                else
                {
                    if (enemy.sprite.frame != 0 || enemy.sprite.flags != 0)
                    {
                        enemy.sprite.applyFrameAndReset(0, true, 0);
                    }
                }
            }
        }
        else
        {
            // Every other case picks frames the same way, but flags depend on both axes: 0 for
            // down-right or up-left, 2 otherwise, zero speed counting as down or right.
            if (enemy.velY >= 0L)
            {
                if (enemy.velX >= 0L)
                {
                    if (enemy.sprite.frame != 1 || enemy.sprite.flags != 0)
                    {
                        enemy.sprite.applyFrameAndReset(1, true, 0);
                    }
                }
                else
                {
                    if (enemy.sprite.frame != 1 || enemy.sprite.flags != 2)
                    {
                        enemy.sprite.applyFrameAndReset(1, true, 2);
                    }
                }
            }
            else
            {
                if (enemy.velX >= 0L)
                {
                    if (enemy.sprite.frame != 0 || enemy.sprite.flags != 2)
                    {
                        enemy.sprite.applyFrameAndReset(0, true, 2);
                    }
                }
                else
                {
                    if (enemy.sprite.frame != 0 || enemy.sprite.flags != 0)
                    {
                        enemy.sprite.applyFrameAndReset(0, true, 0);
                    }
                }
            }
        }
    }

    public final boolean isOnScreen()
    {
        // Strict comparisons make a unit exactly on a camera edge count as off screen.
        if (posX >> 10 > GameWorld.cameraX
                && posY >> 10 > GameWorld.cameraY
                && posX >> 10 < GameWorld.cameraX + GameWorld.viewWidth
                && posY >> 10 < GameWorld.cameraY + GameWorld.viewHeight)
        {
            return true;
        }
        return false;
    }

    public final void resetMotion()
    {
        // Velocity and position are left as they are; only the active flag, automatic drawing and
        // health change.
        active = false;
        sprite.autoDraw = false;
        health = 0;
    }
}
